/*
 * Handles three actions and always stops itself afterwards. A NEXT_ALARM start reads the parcelled
 * Alarm extra and passes it to ring. ring clears the matching snooze and reschedules, then starts
 * AlarmKlaxon and AlarmAlertFullScreen with the same alarm. Exceptions are logged and swallowed,
 * so stopSelf still runs.
 */
package com.alnefen.goobalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * INIT_ALARM and INIT_BOOT_ALARM bring the schedule up to date. NEXT_ALARM carries the alarm that
 * is due now: it is rescheduled, then the klaxon and the alert screen are started. The service
 * stops itself after each start.
 */
public class NextAlarmService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable. Callers can only start it.
		return null;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AlarmLog.log("NextAlarmService onDestroy");
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A null intent gives a null action, which matches no branch, so the service just stops.
		String action = intent == null ? null : intent.getAction();
		AlarmLog.log("NextAlarmService onStart S " + action);
		try
		{
			if ("com.alnefen.goobalarm.NEXT_ALARM".equals(action))
			{
				ring((Alarm) intent.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob"));
			}
			else if ("com.alnefen.goobalarm.INIT_ALARM".equals(action) || "com.alnefen.goobalarm.INIT_BOOT_ALARM".equals(action))
			{
				// Runs before updateAlarmState, so the state is computed after expired alerts are
				// disabled.
				AlarmScheduler.disableExpiredAlerts(this);
				AlarmScheduler.updateAlarmState(this);
			}
		}
		catch (Exception ex)
		{
			AlarmLog.logError("NextAlarmService ", ex);
		}
		// Runs on every path, including after an exception; once started, the klaxon and the alert
		// screen run on their own.
		stopSelf();
		AlarmLog.log("NextAlarmService onStart E");
	}

	/**
	 * The cpu wake lock AlarmReceiver took stays held: AlarmKlaxon keeps it and releases it when it
	 * stops. Without an alarm nothing will ring, so it is released here.
	 */
	private void ring(Alarm alarm)
	{
		if (alarm == null)
		{
			AlarmLog.logMessage("NextAlarmService no alarm in the intent");
			WakeLockManager.releaseCpuWakeLock();
			return;
		}
		try
		{
			// The snooze that rang is used up; left in place, updateAlarmState would set its past
			// time again.
			AlarmScheduler.cancelSnoozeIfMatches(this, alarm.id);
			// A one-shot alarm is turned off now that it has rung; a repeating alarm stays on and
			// only the schedule is recomputed.
			if (!alarm.daysOfWeek.isRepeating())
			{
				AlarmScheduler.enableAlarm(this, alarm.id, false);
			}
			else
			{
				AlarmScheduler.updateAlarmState(this);
			}
		}
		catch (Exception ex)
		{
			// A failed reschedule must not keep the alarm from ringing.
			AlarmLog.logError("NextAlarmService reschedule ", ex);
		}

		// AlarmAlertFullScreen stops the klaxon with this action.
		Intent klaxon = new Intent("com.alnefen.goobalarm.ALARM_ALERT");
		klaxon.setClass(this, AlarmKlaxon.class);
		klaxon.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
		startService(klaxon);

		Intent alert = new Intent(this, AlarmAlertFullScreen.class);
		// Starting an activity from a service context needs a new task.
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alert.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
		startActivity(alert);
	}
}
