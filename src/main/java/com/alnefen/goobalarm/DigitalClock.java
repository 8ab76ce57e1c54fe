/*
 * Shows the time in hours and minutes with am/pm marks, and optionally a Wi-Fi signal and a
 * next-alarm line. Child views are looked up once inflation finishes. While the clock is attached
 * and live, a receiver for the minute tick, clock changes and time zone changes calls refresh, and
 * detaching unregisters it. refresh picks either now or the calendar given to setTime, formats it
 * in 12- or 24-hour style and updates only the child views that exist, so a layout may omit any of
 * them. onAlarmChanged keeps the last nonzero alarm time and redraws the next-alarm line from it.
 */
package com.alnefen.goobalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Digital clock of the list rows and of the digital faces. Live, it shows the current time and
 * follows each minute while attached; otherwise it shows the time given by setTime. While an
 * alarm is enabled the face also shows the alarm's time in its small nextAlarm text.
 */
public class DigitalClock extends LinearLayout implements AlarmChangeListener {
    /**
     * Opacity of the am/pm mark for the half of the day that is not current.
     */
    private static final float DIMMED_ALPHA = 0.3f;

    private TextView timeDisplay;
    private TextView amDisplay;
    private TextView pmDisplay;
    private TextView nextAlarmDisplay;
    private TextView wifiDisplay;
    /**
     * Network name handed to getWifiSignal; it stays null until setSsid is called.
     */
    private String ssid;

    /**
     * Time shown when the clock is not live; null until setTime is called.
     */
    private Calendar calendar;
    private boolean live = true;
    /**
     * Lets the receiver be registered at most once and unregistered only after it was registered,
     * since unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Last nonzero alarm time received; it is 0 until the first one arrives.
     */
    private long alarmTimeMillis = 0;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A clock made non-live after attaching stays registered, but ticks no longer redraw
            // it.
            if (live) {
                refresh();
            }
        }
    };

    public DigitalClock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        timeDisplay = (TextView) findViewById(R.id.timeDisplay);
        amDisplay = (TextView) findViewById(R.id.am);
        pmDisplay = (TextView) findViewById(R.id.pm);
        nextAlarmDisplay = (TextView) findViewById(R.id.nextAlarm);
        if (nextAlarmDisplay != null) {
            nextAlarmDisplay.setVisibility(View.GONE);
        }
        // Draws once as soon as the views are found, before any attach or tick.
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration happens only on attach, so live must already be true when the view is
        // attached for ticks to arrive.
        if (live && !receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(timeReceiver, filter);
            receiverRegistered = true;
        }
        // Redraws on attach because the minute may have changed while the view was detached.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (receiverRegistered) {
            getContext().unregisterReceiver(timeReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Only decides which time refresh shows and whether ticks redraw; it neither redraws nor
     * registers the receiver.
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * The reference is kept, and refresh reads it only while the clock is not live.
     */
    public void setTime(Calendar c) {
        calendar = c;
        refresh();
    }

    /**
     * A view outside this layout that refresh fills with the signal reading.
     */
    public void setWifiDisplay(TextView wifiDisplay) {
        this.wifiDisplay = wifiDisplay;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * The face of the alert screen: live, with its time in the alert colour.
     */
    public void setAlertMode() {
        live = true;
        if (timeDisplay != null) {
            timeDisplay.setTextColor(getResources().getColor(R.color.red));
        }
        refresh();
    }

    /**
     * Redraws the time, the am/pm marks and the wifi signal.
     */
    public void refresh() {
        // Live clocks ignore the stored calendar, and a non-live clock with no calendar set falls
        // back to now.
        Calendar c = (live || calendar == null) ? Calendar.getInstance() : calendar;
        boolean is24 = AlarmScheduler.is24HourFormat(getContext());

        if (timeDisplay != null) {
            // In 12-hour style, h drops the leading zero and wraps the hour, so 13:05 shows as
            // 1:05.
            timeDisplay.setText(DateFormat.format(is24 ? "kk:mm" : "h:mm", c));
        }
        // 12-hour marks the half of the day at full strength and dims the other; 24-hour hides both.
        boolean morning = c.get(Calendar.AM_PM) == Calendar.AM;
        if (amDisplay != null) {
            amDisplay.setVisibility(is24 ? View.GONE : View.VISIBLE);
            amDisplay.setAlpha(morning ? 1f : DIMMED_ALPHA);
        }
        if (pmDisplay != null) {
            pmDisplay.setVisibility(is24 ? View.GONE : View.VISIBLE);
            pmDisplay.setAlpha(morning ? DIMMED_ALPHA : 1f);
        }

        if (wifiDisplay != null) {
            // With no reading the text stays as it is.
            Integer signal = AlarmAlertFullScreen.getWifiSignal(getContext(), ssid, Long.MAX_VALUE);
            if (signal != null) {
                // For example, a reading of 63 shows as "wifi 63%".
                wifiDisplay.setText("wifi " + signal + "%");
            }
        }
    }

    @Override
    public void onAlarmChanged(boolean enabled, long timeInMillis) {
        // A time of 0 keeps the previous alarm time, and only the enabled flag changes.
        if (timeInMillis != 0) {
            alarmTimeMillis = timeInMillis;
        }
        // In a layout without a nextAlarm view, only the stored alarm time changes.
        if (nextAlarmDisplay != null) {
            if (enabled) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(alarmTimeMillis);
                nextAlarmDisplay.setText(AlarmScheduler.formatCalendarTime(getContext(), c));
                nextAlarmDisplay.setVisibility(View.VISIBLE);
            } else {
                nextAlarmDisplay.setVisibility(View.GONE);
            }
        }
    }
}
