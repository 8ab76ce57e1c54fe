/*
 * Turns horizontal flings into onSwipeLeft and onSwipeRight calls, which subclasses override.
 * onTouch feeds each event to a GestureDetector whose listener decides whether the motion counts
 * as a swipe.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// SwipeTouchListener - use for detecting horizontal swipes

public class SwipeTouchListener implements View.OnTouchListener
{
	private final GestureDetector gestureDetector;

	public SwipeTouchListener(Context context)
	{
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}

	public void onSwipeLeft()
	{
	}

	public void onSwipeRight()
	{
	}

	public boolean onTouch( View view, MotionEvent motionEvent)
	{
		return gestureDetector.onTouchEvent( motionEvent);
	}
	
	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown( MotionEvent e )
		{
			// Returning true claims the gesture, so GestureDetector keeps tracking it and can
			// report the fling.
			return true;
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			boolean result = false;

			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();

			// Horizontal travel must beat vertical travel, exceed 100 px, and come with more than
			// 100 px/s of horizontal velocity. Example: dx=150, dy=40, vx=800 gives a right swipe,
			// while dx=90 gives nothing.
			if ( Math.abs( diffX ) > Math.abs( diffY ) && Math.abs( diffX ) > 100 && Math.abs( velocityX ) > 100 )
			{
				if ( diffX > 0 )
					onSwipeRight();
				else
					onSwipeLeft();

				result = true;
			}

			return result;
		}
	}
}
