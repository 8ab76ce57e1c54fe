/*
 * Swipeable share panel: four stacked image views, of which one is visible at a time, plus a text
 * field holding the message for that image. onFinishInflate looks up the child views and attaches
 * a swipe listener; each swipe moves selectedIndex with wrap-around and calls updateSelection,
 * which shows the matching image and sets the text. Until the first swipe the views keep the state
 * they were inflated with.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ShareImage extends LinearLayout
{
	private Context context;
	private ImageView[] imageViews = null;
	private EditText textField = null;
	private int selectedIndex = 0;
	/**
	 * Must match the number of image views and text cases set up in onFinishInflate and
	 * updateSelection.
	 */
	private int imageCount = 4;

	public ShareImage(Context context)
	{
		super(context);
		this.context = context;
	}

	public ShareImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	/**
	 * Exceptions are swallowed here, so a missing view makes the update stop part way and leaves
	 * the earlier changes in place.
	 */
	protected void updateSelection()
	{
		try
		{
			for (int i = 0;i < imageCount; i++)
			{
				// INVISIBLE rather than GONE keeps each hidden image's space, so the layout does
				// not shift between selections.
				if (i == selectedIndex)
				{
					imageViews[i].setVisibility(View.VISIBLE);
				}
				else
				{
					imageViews[i].setVisibility(View.INVISIBLE);
				}
			}
			switch (selectedIndex)
			{
				case 0:
					textField.setText(context.getString(R.string.share_text_0));
					break;
				case 1:
					textField.setText(context.getString(R.string.share_text_1));
					break;
				case 2:
					textField.setText(context.getString(R.string.share_text_2));
					break;
				case 3:
					textField.setText(context.getString(R.string.share_text_3));
					break;
			}
			// Puts the cursor after the inserted text so typing appends to it.
			textField.setSelection(textField.getText().length());
		}
		catch (Exception ex)
		{			
		}
	}
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The lookups need the inflated children, so they run here and not in the constructors.
		imageViews = new ImageView[imageCount];
		imageViews[0] = (ImageView) findViewById(R.id.share_0);
		imageViews[1] = (ImageView) findViewById(R.id.share_1);
		imageViews[2] = (ImageView) findViewById(R.id.share_2);
		imageViews[3] = (ImageView) findViewById(R.id.share_3);
		textField = (EditText) findViewById(R.id.share_text);
		// Swiping cycles through the share images, wrapping around at both ends
		setOnTouchListener(new SwipeTouchListener(context) {
			 
            @Override
            public void onSwipeRight()
            {
            	selectedIndex--;
            	// Example: swiping right at index 0 gives -1, which wraps to 3, the last image.
            	if (selectedIndex == -1)
            	{
            		selectedIndex = imageCount - 1;
            	}
            	updateSelection();
            }
            @Override
            public void onSwipeLeft()
            {
            	selectedIndex++;            	
            	// Example: swiping left at index 3 gives 4, equal to imageCount, which wraps to 0.
            	if (selectedIndex == imageCount)
            	{
            		selectedIndex = 0;
            	}
            	updateSelection();
            }
 
        });
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
	}
}
