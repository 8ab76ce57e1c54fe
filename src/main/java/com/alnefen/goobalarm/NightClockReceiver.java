/*
 * Starts NightAlarmClock from a broadcast in two cases: when the charger is connected inside the
 * hours set in the power_clock_activation preference, or for an alarm sent as marshalled Parcel
 * bytes that is no more than 30 minutes past its time. onReceive routes ACTION_POWER_CONNECTED to
 * the power path and every other action to the alarm path. Both paths take the night-clock wake
 * lock, close system dialogs and the window shade, and launch the activity in a new task with
 * START_NIGHT_CLOCK set to true for an alarm and false for power. Any exception is logged and the
 * broadcast is dropped.
 */
package com.alnefen.goobalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NightClockReceiver extends BroadcastReceiver {
    private void onReceiveMorningClock(Context context, Intent intent) {
        try {
            byte[] bytes = intent.getByteArrayExtra("com.alnefen.goobalarm.intent.extra.alarm_raw_goob");
            if (bytes != null) {
                // The bytes are loaded into a pooled Parcel and the read position is reset to 0,
                // because unmarshall leaves it at the end; the Parcel is recycled once the Alarm
                // has been built.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                Alarm alarm = Alarm.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                if (alarm != null) {
                    long now = System.currentTimeMillis();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS aaa");
                    AlarmLog.log("NightClockReceiver.onReceive() id " + alarm.id + " setFor "
                            + sdf.format(new Date(alarm.alarmTime)));

                    // An alarm more than 30 * 60 * 1000 = 1800000 ms past its time is skipped; for
                    // example, one set for 06:00 and received at 06:31 starts no clock.
                    if (now > alarm.alarmTime + 30 * 60 * 1000) {
                        // Ignore stale alarms
                        AlarmLog.log("NightClockReceiver ignoring stale alarm");
                    } else {
                        // NightAlarmClock releases this lock in onNewIntent, onResume or
                        // onDestroy; it keeps the device awake while the activity starts.
                        WakeLockManager.acquireNightclockWakeLock(context);
                        // Close dialogs and window shade
                        context.sendBroadcast(new Intent(
                                Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        Intent intent2 = new Intent(context,
                                NightAlarmClock.class);
                        // The alarm goes along as a Parcelable extra; with START_NIGHT_CLOCK true,
                        // NightAlarmClock arms no auto-stop timer and shows no duration toast.
                        intent2.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
                        intent2.putExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        context.startActivity(intent2);
                    }
                } //end if alarm
            } // end if byte[]
        } catch (Exception e) {
            AlarmLog
                    .logMessage("NightClockReceiver::onReceiveMorningClock "
                            + e.getLocalizedMessage());
        }
    }

    private void onReceivePowerConnected(Context context, Intent intent) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPreference = "-1";
            // A string preference: "-1", the default, turns the feature off, "24" allows any hour,
            // and any other value is the start hour of a seven-hour window; a value that is not a
            // number throws and is logged.
            String powerClockActivation = sharedPref.getString("power_clock_activation", defaultPreference);
            int powerActivation = Integer.parseInt(powerClockActivation);
            AlarmLog.log("NightClockReceiver::onReceive failed to parse the alarm from the intent " + powerActivation);
            long now = System.currentTimeMillis();
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(now);
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            Calendar preStartCal = Calendar.getInstance();
            Calendar preEndCal = Calendar.getInstance();

            // -1 --> "Disabled", 24 --> "Enabled All The Time", otherwise the start hour of a 7 hour window
            if (powerActivation != -1 && powerActivation != 24) {
                // For example, 22 gives a window from 22:00 today to 05:00 tomorrow, plus the same
                // window a day earlier, from 22:00 yesterday to 05:00 today, so a connection at
                // 03:00 still falls inside. For -1 and 24 these calendars stay at the current time
                // and only the log lines read them.
                startCal.setTimeInMillis(now);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.HOUR_OF_DAY, powerActivation);
                endCal.setTimeInMillis(startCal.getTimeInMillis());
                endCal.add(Calendar.HOUR_OF_DAY, 7);
                preStartCal.setTimeInMillis(startCal.getTimeInMillis());
                preEndCal.setTimeInMillis(endCal.getTimeInMillis());
                preStartCal.add(Calendar.DATE, -1);
                preEndCal.add(Calendar.DATE, -1);
            }
            AlarmLog.log("**********" + new Date(startCal.getTimeInMillis()) + " " + new Date(nowCal.getTimeInMillis()) + " " + new Date(endCal.getTimeInMillis()));
            AlarmLog.log("**********" + new Date(preStartCal.getTimeInMillis()) + " " + new Date(nowCal.getTimeInMillis()) + " " + new Date(preEndCal.getTimeInMillis()));

            // -1 never starts the clock and 24 always does; any other value needs now to lie
            // strictly inside one of the two windows.
            if (powerActivation != -1 && (powerActivation == 24
                    || nowCal.after(startCal) && nowCal.before(endCal)
                    || nowCal.after(preStartCal) && nowCal.before(preEndCal))) {
                WakeLockManager.acquireNightclockWakeLock(context);
                // Close dialogs and window shade
                context.sendBroadcast(new Intent(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Intent intent2 = new Intent(context,
                        NightAlarmClock.class);

                // false marks a power launch, so NightAlarmClock arms its auto-stop timer and
                // shows the duration toast.
                intent2.putExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", false);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent2);
            }
        } catch (Exception e) {
            AlarmLog
                    .logMessage("NightClockReceiver::onReceivePowerConnected "
                            + e.getLocalizedMessage());
        }
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 按照时间启动
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            onReceivePowerConnected(context, intent);
        } else {
            // Every action other than power-connected is handled as an alarm; without the raw
            // alarm extra nothing happens.
            onReceiveMorningClock(context, intent);
        }
    }
}
