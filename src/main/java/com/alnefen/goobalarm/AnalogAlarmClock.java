/*
 * Each constructor reads the alarm hand drawable from XML attributes; onAlarmChanged stores the
 * alarm's fractional hour and enabled flag and requests a redraw, and onDraw rotates the canvas
 * about the view centre by that hour before drawing the hand centred there.
 */
package com.alnefen.goobalarm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.AnalogClock;

/**
 * Analog clock that overlays an alarm hand drawable rotated to the alarm hour. The overlay is
 * drawn only while the alarm is enabled.
 */
public class AnalogAlarmClock extends AnalogClock implements AlarmChangeListener {
    private Drawable alarmHandDrawable = null;
    private boolean enabled = false;

    private float alarmHour;

    public AnalogAlarmClock(Context context) {
        super(context);

        // Without attributes no alarm hand is loaded, so none is ever drawn.
        loadAlarmHand(context, null);
    }

    public AnalogAlarmClock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        loadAlarmHand(context, attributeSet);
    }

    public AnalogAlarmClock(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        loadAlarmHand(context, attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnalogAlarmClock(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);

        loadAlarmHand(context, attributeSet);
    }

    public void loadAlarmHand(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, AttrIds.Styleable.AnalogAlarmClock);
            // The result is null when the attribute is absent, and then nothing is overlaid.
            alarmHandDrawable = array.getDrawable(AttrIds.Styleable.AnalogAlarmClock_hand_alarmHour);
            array.recycle();
        }
    }

    @Override
    public void onAlarmChanged(boolean enabled, long timeInMillis) {
        // A time of 0 keeps the previous hour, so only the enabled flag changes; the hour is
        // fractional, e.g. 7:45 gives 7.75.
        if (timeInMillis != 0) {
            Time time = new Time();
            time.set(timeInMillis);
            alarmHour = time.hour + time.minute / 60.0f;
        }

        this.enabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;

        if (enabled && alarmHandDrawable != null) {
            // save and restore keep the rotation from affecting anything drawn afterwards.
            canvas.save();
            // Twelve hours make a full turn: 7.75 rotates 232.5 degrees, and 19.75 gives 592.5,
            // the same position.
            canvas.rotate(alarmHour / 12 * 360, centerX, centerY);

            Drawable drawable = alarmHandDrawable;
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            int halfW = w / 2;
            int halfH = h / 2;
            // Bounds are set on every draw, so the hand stays centred at its intrinsic size even
            // after the view is resized.
            drawable.setBounds(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
