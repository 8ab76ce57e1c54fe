/*
 * Handles alarm broadcasts in three ways: a killed alarm gets a silenced notification, a
 * cancel-snooze action clears the snooze through AlarmScheduler, and any other intent is taken as
 * a firing alarm carried as raw parcel bytes. A firing alarm is decoded, dropped if more than
 * thirty minutes late, and otherwise handed to NextAlarmService after a CPU wake lock is acquired.
 */
package com.alnefen.goobalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class  AlarmReceiver extends BroadcastReceiver {
    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showKilledNotification(Context context, Alarm alarm, int minutes) {
        NotificationManager nm = getNotificationManager(context);

        if (alarm == null) {
            AlarmLog.log("Cannot update notification for killer callback");
            return;
        }

        // The request code is the alarm id, so each alarm gets its own PendingIntent rather than
        // reusing another alarm's.
        Intent viewAlarm = new Intent(context, SetAlarm.class);
        viewAlarm.putExtra("alarm_id", alarm.id);
        PendingIntent intent =
                PendingIntent.getActivity(context, alarm.id, viewAlarm, 0);

        String label = alarm.getLabel(context);

        Notification n = AlarmScheduler.buildNotification(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?  R.drawable.stat_notify_alarm_grey : R.drawable.stat_notify_alarm, label, alarm.alarmTime, context,
                context.getString(R.string.alarm_alert_alert_silenced, minutes),
                intent, true);

        // Auto-cancel removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Remove the alarm's notification
        try {
            // cancel(id) removes only an untagged notification with this id; the replacement below
            // is posted under a tag and is a separate notification.
            nm.cancel(alarm.id);
        } catch (Exception ex) {
            AlarmLog.logError("AlarmReceiver cancel notification ", ex);
        }
        nm.notify("com.alnefen.goobalarm", alarm.id, n);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if ("com.alnefen.goobalarm.alarm_killed_goob".equals(intent.getAction())) {
            Alarm alarm = intent.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob");
            // Defaults to -1 when the extra is absent, and is passed unchanged into the
            // notification text.
            int minutes = intent.getIntExtra("com.alnefen.goobalarm.alarm_killed_timeout_goob", -1);
            showKilledNotification(context, alarm, minutes);
            AlarmScheduler.updateStatusBarIcon(context, AlarmScheduler.getNextAlarm(context));
            return;
        } else if ("com.alnefen.goobalarm.cancel_snooze_goob".equals(intent.getAction())) {
            AlarmLog.log("AlarmReceiver::Alarms.CANCEL_SNOOZE S ");
            AlarmScheduler.setSnooze(context, -1, -1L);
            AlarmLog.log("AlarmReceiver::Alarms.CANCEL_SNOOZE E");
            return;
        }

        // The alarm arrives as raw bytes, not a Parcelable extra; it is rebuilt by unmarshalling
        // into a fresh Parcel and rewinding to position 0 before Alarm.CREATOR reads it.
        byte[] data = intent.getByteArrayExtra("com.alnefen.goobalarm.intent.extra.alarm_raw_goob");

        Alarm alarm = null;
        if (data != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
            // The Parcel goes back to the pool once the Alarm has been read out.
            in.recycle();
        }
        if (alarm == null) {
            AlarmLog.log("AlarmReceiver failed to parse the alarm from the intent");
            return;
        }

        long nowGoob = System.currentTimeMillis();
        SimpleDateFormat df =
                new SimpleDateFormat("HH:mm:ss.SSS aaa");
        AlarmLog.log("AlarmReceiver.onReceive() id " + alarm.id
                + " setFor " + df.format(new Date(alarm.alarmTime)));

        // Thirty minutes is 1,800,000 ms; e.g. an alarm set for 08:00 that arrives after 08:30 is
        // discarded without waking anything.
        long thirtyMinutesGoob = 30 * 60 * 1000;
        if (nowGoob > alarm.alarmTime + thirtyMinutesGoob) {
            AlarmLog.log("AlarmReceiver ignoring stale alarm");
            return;
        }

        // The wake lock is taken before the service is started, since onReceive returns right
        // after startService.
        WakeLockManager.acquireCpuWakeLock(context);

        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogs);

        Intent i = new Intent("com.alnefen.goobalarm.NEXT_ALARM");
        i.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
        i.setClass(context, NextAlarmService.class);
        context.startService(i);
    }
}
