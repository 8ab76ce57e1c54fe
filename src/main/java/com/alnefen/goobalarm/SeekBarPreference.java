/*
 * An integer preference edited with a seek bar in a dialog that shows the current number with an
 * optional suffix. The constructor reads title, dialogMessage, text, defaultValue and max directly
 * from the android XML attributes. onCreateDialogView builds the message, the number and the bar,
 * loading the persisted value. onProgressChanged stores each move at once and notifies the change
 * listener. Subclasses can add views above the message through addCustomViews.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    protected String title;

    protected String dialogMessage;

    /**
     * Appended right after the number, so a value of 20 with the suffix "%" shows "20%".
     */
    protected String suffix;

    protected int defaultValue;

    /**
     * Upper bound of the bar, taken from android:max or 100 when the attribute is absent; the
     * lower bound is 0.
     */
    protected int maxValue;

    // Actual current value (what is stored into the preference store)
    protected int value = 0;

    // Layout widgets
    protected SeekBar seekBar;

    protected TextView valueView;

    protected TextView messageView;

    protected Context context;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        final String androidns = "http://schemas.android.com/apk/res/android";
        this.title = attrs.getAttributeValue(androidns, "title");
        // A string-resource reference arrives as "@" followed by the decimal id, so the rest is
        // parsed and looked up; a literal title fails to parse and is kept as written.
        // dialogMessage and text below are handled the same way.
        if (this.title != null && this.title.length() > 0) {
            try {
                this.title = context.getString(new Integer(this.title.substring(1)));
            } catch (NumberFormatException e) {
            }
        }

        this.dialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
        if (this.dialogMessage != null && this.dialogMessage.length() > 0) {
            try {
                this.dialogMessage = context.getString(new Integer(this.dialogMessage.substring(1)));
            } catch (NumberFormatException e) {
            }
        }

        this.suffix = attrs.getAttributeValue(androidns, "text");
        if (this.suffix != null && this.suffix.length() > 0) {
            try {
                this.suffix = context.getString(new Integer(this.suffix.substring(1)));
            } catch (NumberFormatException e) {
            }
        }
        // Used when nothing has been persisted yet; it is 0 when the attribute is missing.
        this.defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
        this.maxValue = attrs.getAttributeIntValue(androidns, "max", 100);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Also moves the bar when the dialog view exists; if the position changes, onProgressChanged
     * fires and persists the value.
     */
    public void setValue(int value) {
        this.value = value;
        if (this.seekBar != null)
            this.seekBar.setProgress(value);
    }

    /**
     * Hook for subclasses to add views at the top of the dialog.
     */
    protected void addCustomViews(LinearLayout l) {
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Applied again each time the dialog is bound, so a reopened dialog shows the current
        // value.
        seekBar.setMax(this.maxValue);
        seekBar.setProgress(this.value);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        addCustomViews(layout);

        this.messageView = new TextView(this.context);
        if (this.dialogMessage != null)
            this.messageView.setText(this.dialogMessage);
        layout.addView(this.messageView);

        this.valueView = new TextView(this.context);
        this.valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.valueView.setTextSize(32);
        layout.addView(this.valueView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        this.seekBar = new SeekBar(this.context);
        // The max is set before the listener: a new max reports the old progress (0), which would
        // overwrite the stored value.
        this.seekBar.setMax(this.maxValue);
        this.seekBar.setOnSeekBarChangeListener(this);
        layout.addView(this.seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The stored value takes precedence over the field; setProgress then fires
        // onProgressChanged whenever the value differs from the bar's 0, which fills in the number
        // text.
        if (shouldPersist())
            this.value = getPersistedInt(this.defaultValue);

        this.seekBar.setProgress(this.value);
        return layout;
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        String t = String.valueOf(value);
        // The store is written on every move, not when the dialog closes, and the return value of
        // the change listener is ignored.
        this.valueView.setText(this.suffix == null ? t : t.concat(this.suffix));
        if (shouldPersist())
            persistInt(value);
        this.value = value;
        callChangeListener(new Integer(value));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // With persistence off, restoring gives 0, not defaultValue.
        if (restore)
            this.value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            this.value = ((Integer) defaultValue).intValue();
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }

}
