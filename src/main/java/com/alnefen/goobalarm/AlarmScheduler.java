/*
 * Stores alarms as rows behind Alarm.Columns.CONTENT_URI and keeps the system AlarmManager, the
 * tray notification and the next-alarm text in step with those rows. Each editing call (setAlarm,
 * deleteAlarm, enableAlarm, setSnooze) first writes the row or the snooze keys and then calls
 * updateAlarmState. updateAlarmState either re-arms a stored snooze or scans the enabled rows
 * through getNextAlarm, and hands the soonest alarm to enableAlert. enableAlert arms the alert
 * broadcast carrying the marshalled Alarm, an optional earlier morning-clock broadcast, and a wifi
 * service start one minute before the alert. Snooze state lives in the private "AlarmClock"
 * preferences under snooze_id and snooze_time, while notification options come from the default
 * preferences.
 */
package com.alnefen.goobalarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class AlarmScheduler
{
	public static void init()
	{
	}

	/**
	 * Removes the alert, morning-clock and wifi-start PendingIntents, then clears the alarm
	 * notification and the next-alarm string. To match what enableAlert armed, each intent rebuilt
	 * here must have the same action and request code 0, and the wifi intent must also name the
	 * same service class.
	 */
	static void cancelAllAlerts(Context context)
	{
		AlarmLog.log( "Alarms::disableAlert" );

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			am.cancel(PendingIntent.getBroadcast( context, 0, new Intent("com.alnefen.goobalarm.ALARM_ALERT"), 0));
			am.cancel(PendingIntent.getBroadcast( context, 0, new Intent( "com.alnefen.goobalarm.START_MORNING_CLOCK" ), 0 ));
		}
		else
		{
			am.cancel(PendingIntent.getBroadcast( context, 0, new Intent( "com.alnefen.goobalarm.ALARM_ALERT" ), PendingIntent.FLAG_CANCEL_CURRENT ));
			am.cancel(PendingIntent.getBroadcast( context, 0, new Intent( "com.alnefen.goobalarm.START_MORNING_CLOCK" ), PendingIntent.FLAG_CANCEL_CURRENT ));
		}

		Intent intent = new Intent(context, StartWifiService.class);
		intent.setAction("com.alnefen.goobalarm.START_WIFI");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			am.cancel(PendingIntent.getService( context, 0, intent, 0 ));
		}
		else
		{
			am.cancel(PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT ));
		}

		updateStatusBarIcon( context, null );

		setNextAlarmFormatted( context, "" );
	}

	/**
	 * Uses the same tag and id under which updateStatusBarIcon posts its notification.
	 */
	static void cancelNotification(Context context)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		manager.cancel( "com.alnefen.goobalarm", 548755878 );
	}

	static boolean is24HourFormat(Context context)
	{
		return DateFormat.is24HourFormat( context );
	}

	/**
	 * Writes every field to row alarmId, refreshes the snooze, and reschedules. A one-shot alarm
	 * stores its absolute next time in alarmtime. A repeating alarm stores 0, which getNextAlarm
	 * reads as "recompute from hour, minutes and days". The returned value is the next fire time
	 * for both kinds, and it is returned even when enabled is false.
	 */
	public static long setAlarm( Context context, int alarmId, boolean enabled, int hour, int minutes,
										  Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String label, String alert,
										  int wifiStrengthMinimum, int wifiMinimumQuality, Alarm.DismissType dismissType,
										  String wifiSSID, String mediaFileName, int soundType, int crescendo )
	{
		// 8 is only a starting capacity; the map grows to hold the 15 values put below.
		ContentValues values = new ContentValues( 8 );
		ContentResolver resolver = context.getContentResolver();

		long longTime;

		if ( !daysOfWeek.isRepeating() )
		{
			Calendar c = computeAlarmCalendar( hour, minutes, daysOfWeek );
			longTime = c.getTimeInMillis();
		}
		else
		{
			longTime = 0;
		}

		AlarmLog.log( "**  setAlarm * idx " + alarmId + " hour " + hour + " minutes " + minutes + " enabled " +
				enabled + " time " + longTime );

		// indicate that alarm is enabled
		values.put( "enabled", enabled ? 1 : 0 );

		// Set the alarm
		values.put( "hour", hour );
		values.put( "minutes", minutes );
		values.put( "alarmtime", longTime );
		values.put( "daysofweek", daysOfWeek.getDays() );
		values.put( "vibrate", vibrate );
		values.put( "message", label );
		values.put( "alert", alert );
		values.put( "wifistrength", wifiStrengthMinimum );
		values.put( "wifiweakness", wifiMinimumQuality );
		values.put( "dismissType", dismissType.getFlags() );
		values.put( "wifiSSID", wifiSSID );
		values.put( "mediaFile", mediaFileName );
		values.put( "soundType", soundType );
		values.put( "crescendo", crescendo );

		resolver.update( ContentUris.withAppendedId( Alarm.Columns.CONTENT_URI, alarmId ), values, null, null );

		// Computed again because, for repeating alarms, longTime above is 0 and this is the only
		// real fire time.
		Calendar c = computeAlarmCalendar( hour, minutes, daysOfWeek );

		long timeInMillis = c.getTimeInMillis();

		if ( enabled )
		{
			// if this alarm fires before the next snooze, clear the snooze

			SharedPreferences prefs = context.getSharedPreferences( "AlarmClock", Context.MODE_PRIVATE );

			// A missing snooze reads as 0, so this test is false. Example: with the alarm at 07:00
			// and a snooze stored for 07:10, the snooze is dropped and the alarm wins.
			if ( timeInMillis < prefs.getLong( "snooze_time", 0 ) )
			{
				clearSnooze( context, prefs );
			}
		}

		updateAlarmState( context );

		return timeInMillis;
	}

	/**
	 * Clears a matching snooze before the row goes, so that updateAlarmState does not try to
	 * restore a snooze for a row that no longer exists.
	 */
	public static void deleteAlarm( Context context, int alarmId )
	{
		ContentResolver contentResolver = context.getContentResolver();

		/* If alarm is snoozing, clear it */
		cancelSnoozeIfMatches( context, alarmId );

		contentResolver.delete( ContentUris.withAppendedId( Alarm.Columns.CONTENT_URI, alarmId ), "", null );

		updateAlarmState( context );
	}

	static void cancelSnoozeIfMatches( Context context, int alarmId )
	{
		SharedPreferences prefs = context.getSharedPreferences( "AlarmClock", Context.MODE_PRIVATE );
		// -1 is the "no snooze" marker throughout this class.
		int snoozeId = prefs.getInt( "snooze_id", -1 );

		if ( snoozeId == -1 )
		{
			return;
		}

		if ( snoozeId == alarmId )
		{
			clearSnooze( context, prefs );
		}
	}

	/**
	 * Also cancels the snooze notification, which is posted under the snoozed alarm's id. commit()
	 * is synchronous, so the updateAlarmState that callers run next reads the cleared keys.
	 */
	private static void clearSnooze( Context context, SharedPreferences prefs )
	{
		int snoozeId = prefs.getInt( "snooze_id", -1 );

		if ( snoozeId != -1 )
		{
			NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

			manager.cancel( "com.alnefen.goobalarm", snoozeId );
		}

		SharedPreferences.Editor ed = prefs.edit();
		ed.remove( "snooze_id" );
		ed.remove( "snooze_time" );
		ed.commit();
	}

	/**
	 * Passing -1 for alarmId clears the snooze. Any other id stores it, and updateAlarmState then
	 * re-arms at snoozeTime through restoreSnooze, ahead of all regular alarms.
	 */
	static void setSnooze( Context context, int alarmId, long snoozeTime )
	{
		SharedPreferences prefs = context.getSharedPreferences( "AlarmClock", Context.MODE_PRIVATE );

		if ( alarmId == -1 )
		{
			clearSnooze( context, prefs );
		}
		else
		{
			// Set SNOOZE prefs

			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt( "snooze_id", alarmId );
			ed.putLong( "snooze_time", snoozeTime );
			ed.commit();
		}

		updateAlarmState( context );
	}

	public static void enableAlarm( final Context context, final int alarmId, boolean enabled )
	{
		setAlarmEnabledById( context, alarmId, enabled );

		updateAlarmState( context );
	}

	private static void setAlarmEnabledById( final Context context, final int alarmId, boolean enabled )
	{
		ContentResolver contentResolver = context.getContentResolver();

		Alarm alarm = getAlarm( contentResolver, alarmId );

		updateAlarmEnabled( context, alarm, enabled );
	}

	/**
	 * Changes only the enabled flag, plus alarmtime when enabling: a one-shot alarm gets a fresh
	 * time from now, and a repeating alarm gets 0. Disabling leaves alarmtime as it was. It does
	 * not reschedule, so callers must follow it with updateAlarmState.
	 */
	private static void updateAlarmEnabled( final Context context, final Alarm alarm, boolean enabled )
	{
		ContentResolver contentResolver = context.getContentResolver();

		ContentValues values = new ContentValues( 2 );

		values.put( "enabled", enabled ? 1 : 0 );

		long longTime = 0;

		// If we are enabling the alarm, calculate alarm time since the time
		// value in Alarm may be old.

		if ( enabled )
		{
			if ( !alarm.daysOfWeek.isRepeating() )
			{
				/*
				 * Enable a non-repeating alarm by updating its time based on
				 * the current time.
				 */

				Calendar c = AlarmScheduler.computeAlarmCalendar( alarm.hour, alarm.minutes, alarm.daysOfWeek );

				longTime = c.getTimeInMillis();
			}

			values.put( "alarmtime", longTime );
		}

		contentResolver.update( ContentUris.withAppendedId( Alarm.Columns.CONTENT_URI, alarm.id ), values, null, null );
	}

	/**
	 * Inserts a new alarm row with the default hour.
	 *
	 * @return The uri of the inserted row.
	 */
	public static Uri insertDefaultAlarm( ContentResolver resolver )
	{
		ContentValues values = new ContentValues();

		// Only the hour is given, so every other column takes the provider's default.
		values.put( "hour", 8 );

		return resolver.insert( Alarm.Columns.CONTENT_URI, values );
	}

	/**
	 * Scan all the alarms to find the next one that will fire. In case there
	 * are multiple with the same fire time, does NOT guarantee any specific one
	 * will be returned.
	 *
	 * @param context
	 * @return The instance of {@link Alarm} that will fire the soonest or null
	 *         if there are no set alarms.
	 */

	public static Alarm getNextAlarm( Context context )
	{
		// Each row with alarmTime 0 is repeating and gets its time recomputed. A row whose nonzero
		// time has passed is a one-shot that expired: it is disabled in the store and skipped. The
		// strict < keeps the first row seen when two rows have the same time.
		long minTime = Long.MAX_VALUE;
		long now = System.currentTimeMillis();

		Alarm alarm = null;

		final Cursor cursor = AlarmScheduler.queryEnabledAlarms( context.getContentResolver() );

		if ( cursor != null )
		{
			if ( cursor.moveToFirst() )
			{
				do
				{
					Alarm rowAlarm = new Alarm( cursor );

					if ( rowAlarm.alarmTime == 0 )
					{
						Calendar c = AlarmScheduler.computeAlarmCalendar( rowAlarm.hour, rowAlarm.minutes, rowAlarm.daysOfWeek );
						rowAlarm.alarmTime = c.getTimeInMillis();
					}
					else if ( rowAlarm.alarmTime < now )
					{
						// Expired non-repeating alarm, disable it

						updateAlarmEnabled( context, rowAlarm, false );

						// In a do-while, continue jumps to the moveToNext() condition, so the scan
						// still advances.
						continue;
					}

					if ( rowAlarm.alarmTime < minTime )
					{
						minTime = rowAlarm.alarmTime;

						alarm = rowAlarm;
					}
				}
				while ( cursor.moveToNext() );
			}

			cursor.close();
		}

		return alarm;
	}

	// Reschedules a pending snooze or the next enabled alarm

	public static void updateAlarmState( Context context )
	{
		// On Lollipop and later, everything is cancelled first and then re-armed below. Earlier
		// releases rely on FLAG_CANCEL_CURRENT in enableAlert to replace what is pending.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			cancelAllAlerts( context );
		}

		// A stored snooze wins outright, and regular alarms are not consulted. setAlarm therefore
		// clears the snooze when an enabled alarm would fire before it.
		if ( restoreSnooze( context ) )
		{
			return;
		}

		Alarm nextAlarm = getNextAlarm( context );

		if ( nextAlarm != null )
		{
			enableAlert( context, nextAlarm, nextAlarm.alarmTime );
		}
		else
		{
			cancelAllAlerts( context );
		}
	}

	/**
	 * Re-arms the snoozed alarm and returns true when a snooze is stored. Its alarmTime is
	 * overwritten with the snooze time, so the parcel and the notification carry the snooze time,
	 * not the row's own time.
	 */
	private static boolean restoreSnooze( Context context )
	{
		/* Restore snooze records */

		SharedPreferences prefs = context.getSharedPreferences( "AlarmClock", Context.MODE_PRIVATE );

		int snoozeAlarmId = prefs.getInt( "snooze_id", -1 );

		if ( snoozeAlarmId != -1 )
		{
			long alarmTime = prefs.getLong( "snooze_time", -1 );

			ContentResolver contentResolver = context.getContentResolver();

			Alarm alarm = getAlarm( contentResolver, snoozeAlarmId );

			alarm.alarmTime = alarmTime;

			enableAlert( context, alarm, alarmTime );

			return true;
		}

		return false;
	}

	/**
	 * Applies the same expiry rule as getNextAlarm without scheduling anything. Repeating rows
	 * (time 0) are never touched here.
	 */
	public static void disableExpiredAlerts( Context context )
	{
		Cursor c = queryEnabledAlarms( context.getContentResolver() );

		long now = System.currentTimeMillis();

		if ( c.moveToFirst() )
		{
			do
			{
				Alarm alarm = new Alarm( c );

				if ( alarm.alarmTime != 0 && alarm.alarmTime < now )
				{
					AlarmLog.log( "** DISABLE " + alarm.id + " now " + now + " set " + alarm.alarmTime );

					updateAlarmEnabled( context, alarm, false );
				}
			}
			while ( c.moveToNext() );
		}

		c.close();
	}

	private static void enableAlert( Context context, Alarm alarm, long atTimeInMillis )
	{
		AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		// This defaults to true. When it is off, setAlarmPlatform gets a null alarm, so on
		// Lollipop and later the alert uses setExact instead of setAlarmClock.
		boolean alarmNotify = prefs.getBoolean( "alarm_notification", true );

		AlarmLog.log( "Alarms::enableAlert ** setAlert id " + alarm.id + " atTime " + new Date( atTimeInMillis ) );

		Intent mainAlert = new Intent( "com.alnefen.goobalarm.ALARM_ALERT" );

		// The Alarm is written into a Parcel, rewound and marshalled to bytes under the
		// alarm_raw_goob extra. Receivers must unmarshall it with the same Alarm parcel layout.
		Parcel parcel = Parcel.obtain();

		alarm.writeToParcel( parcel, 0 );

		parcel.setDataPosition( 0 );

		mainAlert.putExtra( "com.alnefen.goobalarm.intent.extra.alarm_raw_goob", parcel.marshall() );

		// With a fixed action and request code 0, each call replaces the previous alert, so at
		// most one main alert is pending.
		PendingIntent sender = PendingIntent.getBroadcast( context, 0, mainAlert, PendingIntent.FLAG_CANCEL_CURRENT );

		setAlarmPlatform( am, AlarmManager.RTC_WAKEUP, atTimeInMillis, sender, context, alarmNotify ? alarm : null );

		// Setup nightlight alarm

		prefs = PreferenceManager.getDefaultSharedPreferences( context );

		int morningClockDelayMin;

		try {
			// The preference is stored as a string, and any parse failure falls back to 0, which
			// disables the morning clock. Example: "15" gives 15, so the trigger comes 15 × 60000
			// = 900000 ms before the alarm.
			morningClockDelayMin = Integer.parseInt(prefs.getString("morning_clock_duration", 0 + ""));
		} catch (Exception e) {
			AlarmLog.logError("Alarms enableAlert enable nightclock error", e);
			morningClockDelayMin = 0;
		}

		long morningClockTimeInMillis = atTimeInMillis - (morningClockDelayMin * 60000 );

			long now = new Date().getTime();

		// The morning clock is armed only if the delay is positive and more than a minute is left
		// before its start; otherwise any pending one is cancelled. Example: alarm at 07:00 with a
		// 30-minute delay starts at 06:30. At 06:20 it is scheduled, and at 06:29:30 it is not.
		if (morningClockDelayMin>0 && now < morningClockTimeInMillis-60000)
		{
			mainAlert = new Intent( "com.alnefen.goobalarm.START_MORNING_CLOCK" );

			parcel = Parcel.obtain();

			alarm.writeToParcel(parcel, 0);

			parcel.setDataPosition(0);

			mainAlert.putExtra("com.alnefen.goobalarm.intent.extra.alarm_raw_goob", parcel.marshall());

			sender = PendingIntent.getBroadcast(context, 0, mainAlert, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmLog.log("Alarms enableAlert enable nightclock " + morningClockDelayMin);

			setAlarmPlatform(am, AlarmManager.RTC_WAKEUP, morningClockTimeInMillis, sender, context, null);
		}
		else {

			AlarmLog.log("Alarms disable nightclock " + morningClockDelayMin);

			am.cancel( PendingIntent.getBroadcast( context, 0, new Intent( "com.alnefen.goobalarm.START_MORNING_CLOCK" ), PendingIntent.FLAG_CANCEL_CURRENT ));
		}

		// Fire a minute early to ensure everything is up when the alarm gets here...

		long wifiStartTimeInMillis = atTimeInMillis - 60000L;

		// cancelAllAlerts rebuilds this exact intent, with the same component and action, to
		// cancel it.
		Intent startWifiIntent = new Intent(context, StartWifiService.class);
		startWifiIntent.setAction("com.alnefen.goobalarm.START_WIFI");

		sender = PendingIntent.getService( context, 0, startWifiIntent, PendingIntent.FLAG_CANCEL_CURRENT );

		setAlarmPlatform(am, AlarmManager.RTC_WAKEUP, wifiStartTimeInMillis, sender, context, null);

		// Update the notification

		updateStatusBarIcon( context, alarm );

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(atTimeInMillis));

		// The shared next-alarm string shows the weekday as well as the time, unlike the
		// notification text.
		setNextAlarmFormatted( context, formatDayTime( context, c ) );
	}

	static void setNextAlarmFormatted( Context context, String timeString )
	{
		// On Lollipop and later the string goes to setNextAlarmLollipop; earlier releases write it
		// into Settings.System.NEXT_ALARM_FORMATTED.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			setNextAlarmLollipop( context, timeString );
		}
		else
		{
			Settings.System.putString( context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, timeString );
		}
	}

	/**
	 * Has two independent parts. Before Lollipop it broadcasts ALARM_CHANGED with alarmSet, and
	 * any exception there is only logged, so the tray step still runs. When
	 * alarm_notification_tray is on (default off), a non-null alarm posts an ongoing notification
	 * and a null alarm removes it. With that preference off, an existing notification is left
	 * alone.
	 */
	public static void updateStatusBarIcon( Context context, Alarm alarm )
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

			boolean alarmNotify = prefs.getBoolean( "alarm_notification", true );

			AlarmLog.log( "Alarms::setStatusBarIcon ALARM_NOTIFICATION " + alarmNotify + " alarmSet "
					+ ( alarm != null ) );

			if ( alarmNotify && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
			{
				Intent alarmChanged = new Intent( "android.intent.action.ALARM_CHANGED" );

				alarmChanged.putExtra( "alarmSet", alarm != null );

				context.sendBroadcast( alarmChanged );
			}
		}
		catch ( Exception ex )
		{
			AlarmLog.logError( "Alarms::setStatusBarIcon", ex );
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		boolean ntfAlarm = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "alarm_notification_tray", false );

		if ( ntfAlarm )
		{
			if ( alarm != null )
			{
				Intent notificationIntent = new Intent( context, AlarmClock.class );

				notificationIntent.putExtra( "alarm_id", alarm.id );

				// Using alarm.id as the request code gives each alarm its own PendingIntent, since
				// request codes take part in PendingIntent identity.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, alarm.id, notificationIntent, 0 );

				String label = alarm.getLabel(context);

				final Calendar c = Calendar.getInstance();
				c.setTimeInMillis(alarm.alarmTime);

				String alarmTimeString = AlarmScheduler.formatCalendarTime(context, c);

				String alarmNotifyText = context.getString(R.string.alarm_notify_snooze_text, alarmTimeString);

				// Below API 14 a grey icon variant is used.
				int notifyIconId = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.drawable.stat_notify_alarm_grey : R.drawable.stat_notify_alarm;

				Notification n = buildNotification( notifyIconId, label, alarm.alarmTime, context, alarmNotifyText, pendingIntent, true );

				// The old notification is cancelled before being posted again under the same tag
				// and id.
				notificationManager.cancel( "com.alnefen.goobalarm", 548755878 );

				notificationManager.notify( "com.alnefen.goobalarm", 548755878, n );
			}
			else
			{
				notificationManager.cancel( "com.alnefen.goobalarm", 548755878 );
			}
		}
	}

	/**
	 * Picks the scheduling call by SDK level: setAlarmClock or setExact from Lollipop on, setExact
	 * on KitKat, and plain set before that. From KitKat on, set may be delayed by the system,
	 * which is why exact calls are used there.
	 */
	private static void setAlarmPlatform(AlarmManager am, int type, long triggerAtTime, PendingIntent operation, Context context, Alarm alarm)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setAlarmLollipop(am, type, triggerAtTime, operation, context, alarm);
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			setExactKitKat(am, type, triggerAtTime, operation);
		}
		else
		{
			am.set(type, triggerAtTime, operation);

			AlarmLog.log( "SET ALARM OLD STYLE" );
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setExactKitKat(AlarmManager am, int type, long triggerAtTime, PendingIntent operation)
	{
		am.setExact( type, triggerAtTime, operation );

		AlarmLog.log("SET ALARM KITKAT STYLE");
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setAlarmLollipop(AlarmManager am, int type, long triggerAtTime, PendingIntent operation, Context context, Alarm alarm)
	{
		// Only the main alert passes a non-null alarm, so only it becomes a system alarm clock
		// whose show intent opens AlarmClock with alarm_id. The morning-clock and wifi triggers
		// always take the setExact branch.
		if (alarm != null && context != null)
		{
			Intent intent = new Intent( context, AlarmClock.class );
			intent.putExtra("alarm_id", alarm.id);

			PendingIntent pendingIntent = PendingIntent.getActivity( context, alarm.id, intent, 0 );

			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo( triggerAtTime, pendingIntent );

			am.setAlarmClock( alarmClockInfo, operation );

			AlarmLog.log("SET ALARM LOLLIPOP STYLE WITH AlarmManager.AlarmClockInfo");
		}
		else
		{
			am.setExact(type, triggerAtTime, operation);

			AlarmLog.log("SET ALARM LOLLIPOP STYLE");
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static void setNextAlarmLollipop( Context context, String timeString )
	{
	}

	/**
	 * From KitKat on this uses Notification.Builder. Older releases use the constructor path
	 * below, and ongoing maps to FLAG_NO_CLEAR there.
	 */
	public static Notification buildNotification( int iconResId, String title, long when, Context context,
												   String message, PendingIntent contentIntent, boolean ongoing )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			return buildNotificationKitKat( iconResId, title, when, context, message, contentIntent, ongoing );
		}

		AlarmLog.log( "Alarms::buildNotification OLD STYLE" );

		// Below API 19 the message and contentIntent go in through setLatestEventInfo, which also
		// gives the content view that older platforms require.
		Notification n = new Notification( iconResId, title, when );
		n.setLatestEventInfo( context, title, message, contentIntent );

		if ( ongoing )
		{
			n.flags |= Notification.FLAG_NO_CLEAR;
		}

		return n;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Notification buildNotificationKitKat( int iconResId, String title, long when, Context context,
																		  String message, PendingIntent contentIntent, boolean ongoing )
	{
		Notification.Builder builder;
		AlarmLog.log( "Alarms::buildNotificationKITKAT" );
		// The two builder chains differ only in setOngoing(true).
		if ( ongoing )
		{
			builder = new Notification.Builder( context).setContentTitle( title ).setContentText( message )
					.setSmallIcon( iconResId ).setWhen( when ).setContentIntent( contentIntent ).setOngoing( true );
		}
		else
		{
			builder = new Notification.Builder( context ).setContentTitle( title ).setContentText( message )
					.setSmallIcon( iconResId ).setWhen( when ).setContentIntent( contentIntent );
		}

		return builder.build();
	}

	/**
	 * Cursor to all alarms, ordered by hour and minutes
	 *
	 * @param contentResolver
	 *
	 * @return
	 */
	public static Cursor queryAlarms(ContentResolver contentResolver)
	{
		// Sorted by hour, then by minutes, both ascending; ASC binds only to minutes, and hour
		// sorts ascending by default.
		return contentResolver.query( Alarm.Columns.CONTENT_URI, Alarm.Columns.PROJECTION, null, null, "hour, minutes ASC" );
	}

	/**
	 * Cursor to current enabled alarms
	 *
	 * @param contentResolver
	 *
	 * @return
	 */
	private static Cursor queryEnabledAlarms(ContentResolver contentResolver)
	{
		// Matches the 1/0 values that setAlarm and updateAlarmEnabled write to enabled.
		return contentResolver.query( Alarm.Columns.CONTENT_URI, Alarm.Columns.PROJECTION, "enabled=1", null, null );
	}

	/**
	 * Loads a single alarm by id
	 *
	 * @param contentResolver
	 * @param alarmId
	 *            The id of the alarm row
	 *
	 * @return The alarm instance found, or null
	 */
	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId)
	{
		// Returns null when the cursor is null or the row does not exist; callers that dereference
		// the result need the row to exist.
		Cursor cursor = contentResolver.query( ContentUris.withAppendedId( Alarm.Columns.CONTENT_URI, alarmId ), Alarm.Columns.PROJECTION, null, null, null );

		Alarm alarm = null;

		if (cursor != null)
		{
			if ( cursor.moveToFirst() )
			{
				alarm = new Alarm( cursor );
			}

			cursor.close();
		}

		return alarm;
	}

	/**
	 * Makes the next alarm time from hour, minute and repeat days.
	 *
	 * @param hour
	 * @param minute
	 * @param daysOfWeek
	 *
	 * @return The calendar of the next alarm.
	 */
	static Calendar computeAlarmCalendar(int hour, int minute, Alarm.DaysOfWeek daysOfWeek)
	{
		// Start with now

		final Calendar calendar = Calendar.getInstance();

		// Today's target time is kept only if it is still ahead of now, and an equal minute counts
		// as passed. Example: at 08:15, hour 7 minute 30 gives tomorrow 07:30, and hour 8 minute
		// 15 also moves to tomorrow. getNextDayOffset then pushes the date forward to an allowed
		// weekday, and seconds and milliseconds are zeroed.
		calendar.setTimeInMillis(System.currentTimeMillis());

		int nowHour = calendar.get( Calendar.HOUR_OF_DAY );
		int nowMinute = calendar.get( Calendar.MINUTE );

		if ( hour<nowHour || (hour==nowHour && minute<=nowMinute ))
		{
			calendar.add( Calendar.DAY_OF_YEAR, 1 );
		}

		calendar.set( Calendar.HOUR_OF_DAY, hour );
		calendar.set( Calendar.MINUTE, minute );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );

		int addDays = daysOfWeek.getNextDayOffset( calendar );

		if ( addDays > 0 )
		{
			calendar.add( Calendar.DAY_OF_WEEK, addDays );
		}

		return calendar;
	}

	/**
	 * Formats the next alarm time for the given hour, minute and repeat days.
	 *
	 * @param context
	 * @param hour
	 * @param minute
	 * @param daysOfWeek
	 * @return
	 */
	static String formatAlarmTime(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek)
	{
		// Same time computation as scheduling, formatted as time only.
		Calendar c = computeAlarmCalendar( hour, minute, daysOfWeek );
		return formatCalendarTime(context, c);
	}

	private static String formatDayTime(Context context, Calendar calendar)
	{
		// Chooses a 24-hour or a 12-hour-with-AM/PM pattern, with the weekday in front. A null
		// calendar gives an empty string.
		String format = (is24HourFormat( context ) ? "E k:mm" : "E h:mm aa");

		return (calendar == null) ? "" : (String) DateFormat.format( format, calendar );
	}

	static String formatCalendarTime( Context context, Calendar c )
	{
		// Same as formatDayTime but without the weekday. A null calendar also gives "".
		String format = (is24HourFormat( context ) ? "kk:mm" : "h:mm aa");

		return (c == null) ? "" : (String) DateFormat.format( format, c );
	}
}
