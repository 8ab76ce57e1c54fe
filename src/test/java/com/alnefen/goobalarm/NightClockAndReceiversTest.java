/*
 * Tests the night clock activity, the settings changes that reschedule the morning clock, and the
 * broadcast receivers for package, power, snooze and morning-clock events. Scheduled alarms are
 * matched by the action of the intent saved in their pending intent, since the shadow alarm
 * manager only records what was set. broadcast() sends an intent, drains the main looper so
 * manifest receivers run, then returns the next started activity. morningClock() marshals alarm 1
 * with a chosen time into the raw byte extra that the morning-clock broadcast carries. The wake
 * lock is released after each test because WakeLockManager holds it in static state, which would
 * otherwise outlive the test.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NightClockAndReceiversTest {
	/**
	 * Extra key on night clock intents. It is true when the morning clock opens the night clock,
	 * which then keeps the screen on for hours. It is false for power and normal launches, which
	 * follow the duration setting.
	 */
	private static final String NIGHT = "com.alnefen.goobalarm.START_NIGHT_CLOCK";
	private Application app;
	/**
	 * Records the alarms set on the application's AlarmManager, so scheduling can be checked
	 * without real timers.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@After
	public void tearDown() {
		WakeLockManager.releaseNightclockWakeLock();
	}

	/**
	 * Returns the trigger time of the first recorded alarm whose pending intent carries the given
	 * action, or null if none does. Alarms set with a listener have no operation and are skipped.
	 */
	private Long trigger(String action) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a.getTriggerAtMs();
		return null;
	}

	/**
	 * A broadcast reaches the receivers only once the main looper is idled. The started activity
	 * is read afterwards, so it is whatever the receiver launched, or null.
	 */
	private Intent broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The alarm is written into a Parcel and marshalled to bytes, the raw form carried in the
	 * morning clock extra. Only alarmTime differs from the stored row.
	 */
	private Intent morningClock(long alarmTime) {
		Alarm alarm = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		alarm.alarmTime = alarmTime;
		Parcel parcel = Parcel.obtain();
		alarm.writeToParcel(parcel, 0);
		return broadcast(new Intent("com.alnefen.goobalarm.START_MORNING_CLOCK")
				.putExtra("com.alnefen.goobalarm.intent.extra.alarm_raw_goob", parcel.marshall()));
	}

	private Intent powerConnected(String activation) {
		// commit() writes the setting before returning, so the receiver reads the new activation
		// hour.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("power_clock_activation", activation).commit();
		return broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
	}

	/** Picks a value in a list setting's dialog (the dialog's own posted dismiss never runs here). */
	private static void choose(SettingsActivity activity, String key, String value) {
		// The row is found by comparing identity against the list adapter's items. Clicking it
		// opens the ListPreference's choice dialog.
		ListPreference pref = (ListPreference) activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The value's index in the preference's entries selects it, which stores the value and
		// fires the change listeners. The idle then runs the work they post.
		dialog.getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean keepsScreenOn(Activity activity) {
		// The window flag is read bit by bit, since other flags share the same field.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void settingsChangesShowTheirLabelAndRescheduleTheMorningClock() {
		ContentValues everyDay = new ContentValues();
		// Sets the hour two hours ahead, wrapping past midnight: at 23 the hour becomes 1.
		// daysofweek 0x7f sets all seven day bits.
		everyDay.put("hour", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24);
		everyDay.put("daysofweek", 0x7f);
		app.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1), everyDay, null, null);
		AlarmScheduler.enableAlarm(app, 1, true);
		// Enabling the alarm schedules its alert, but no morning-clock alarm is scheduled until
		// its duration is chosen.
		assertNull(trigger("com.alnefen.goobalarm.START_MORNING_CLOCK"));
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		choose(activity, "snooze_maximum", "3");
		// The summary shows the chosen value with its unit.
		assertEquals("3 times", activity.findPreference("snooze_maximum").getSummary());
		choose(activity, "morning_clock_duration", "15");
		// Changing the morning clock duration starts the INIT_ALARM service. Running that command
		// schedules the morning clock that many minutes before the alert.
		Intent init = shadowOf(app).getNextStartedService();
		assertEquals("com.alnefen.goobalarm.INIT_ALARM", init.getAction());
		Robolectric.buildService(NextAlarmService.class, init).create().startCommand(0, 1);
		// With 15 minutes, an alert at 10:00 puts the morning clock at 09:45, that is 15 × 60000
		// ms earlier.
		assertEquals(trigger("com.alnefen.goobalarm.ALARM_ALERT") - 15 * 60000,
				(long) trigger("com.alnefen.goobalarm.START_MORNING_CLOCK"));
	}

	@Test
	public void packageChangesOfThisPackageOnlyReschedule() {
		// Robolectric registers manifest receivers by action alone, so an intent with package data
		// is never delivered to them: the receiver is called as the system would call it.
		new AlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		// A change to another package starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		new AlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alnefen.goobalarm")));
		// An added or replaced package of this app starts INIT_ALARM to reschedule.
		assertEquals("com.alnefen.goobalarm.INIT_ALARM", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void nightClockDimsShowsItsDurationShiftsAndStops() {
		// A brightness of 40 is expected as a window brightness of 0.4, and the duration is 5
		// minutes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("night_clock_brightness", 40)
				.putString("night_clock_duration", "5").commit();
		ActivityController<NightAlarmClock> clock = Robolectric.buildActivity(NightAlarmClock.class, new Intent().putExtra(NIGHT, false)).setup();
		Activity activity = clock.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Checking the toast here pins down that the duration message shows at start.
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("Night clock stays on: 5 minutes", ShadowToast.getTextOfLatestToast());
		View face = activity.findViewById(R.id.night_layout);
		// The face starts without any padding shift.
		assertEquals(0, face.getPaddingLeft() + face.getPaddingBottom());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// After three minutes the face has been moved by left and bottom padding.
		assertTrue(face.getPaddingLeft() > 0 && face.getPaddingBottom() > 0);
		assertTrue(keepsScreenOn(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Five minutes in, the keep-screen-on flag is cleared. A new launch intent sets it again,
		// with the timer implied to restart.
		assertFalse(keepsScreenOn(activity));
		clock.newIntent(new Intent().putExtra(NIGHT, false)); // launched again: on again
		assertTrue(keepsScreenOn(activity));

		// Tapping anywhere on the base layout returns to the alarm list and finishes the night
		// clock.
		activity.findViewById(R.id.base_night_layout).performClick();
		assertEquals(AlarmClock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nightClockSetToNeverStopStaysOnAndBackReturnsToTheList() {
		// A duration of "0" means never stop: the toast says so, and the screen stays on after
		// three hours.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("night_clock_duration", "0").commit();
		Activity activity = Robolectric.buildActivity(NightAlarmClock.class).setup().get();
		assertEquals("Night clock stays on: Never stop", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		assertTrue(keepsScreenOn(activity));

		// Back does not just close the screen; it starts the alarm list explicitly and finishes.
		activity.onBackPressed();
		assertEquals(AlarmClock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nightClockHandsOverToAnAlarmThatRangInTheLastTenMinutes() {
		AlarmApplication application = (AlarmApplication) app;
		Alarm alarm = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		// An alarm that rang five minutes ago is within the ten-minute window, so the night clock
		// opens the full-screen alert for alarm 1.
		alarm.alarmTime = System.currentTimeMillis() - 5 * 60000;
		application.setCurrentAlarm(alarm);
		Robolectric.buildActivity(NightAlarmClock.class).setup();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
		assertEquals(1, ((Alarm) alert.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob")).id);

		// At eleven minutes the alarm is stale: nothing is started, and the application's current
		// alarm is cleared.
		alarm.alarmTime = System.currentTimeMillis() - 11 * 60000;
		application.setCurrentAlarm(alarm);
		Robolectric.buildActivity(NightAlarmClock.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(application.getCurrentAlarm());
	}

	@Test
	public void cancelSnoozeClearsThePendingSnoozeAndItsAlarm() {
		long snoozeTime = System.currentTimeMillis() + 5 * 60000;
		// Setting a snooze schedules an ALARM_ALERT at exactly the snooze time.
		AlarmScheduler.setSnooze(app, 1, snoozeTime);
		assertEquals(snoozeTime, (long) trigger("com.alnefen.goobalarm.ALARM_ALERT"));

		// The cancel broadcast removes the stored snooze_id and the pending alert together.
		app.sendBroadcast(new Intent("com.alnefen.goobalarm.cancel_snooze_goob"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getSharedPreferences("AlarmClock", 0).contains("snooze_id"));
		assertNull(trigger("com.alnefen.goobalarm.ALARM_ALERT"));
	}

	@Test
	public void morningClockOpensANightClockThatStaysOnButNotForAStaleAlarm() {
		// An alarm time 31 minutes in the past is stale, so nothing is started.
		assertNull(morningClock(System.currentTimeMillis() - 31 * 60000));
		// An alarm ten minutes ahead opens the night clock with the start-night-clock extra true.
		Intent started = morningClock(System.currentTimeMillis() + 10 * 60000);
		assertEquals(NightAlarmClock.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(NIGHT, false));

		Activity activity = Robolectric.buildActivity(NightAlarmClock.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		// Launched that way, the screen is still kept on three hours later, whatever the duration
		// setting.
		assertTrue(keepsScreenOn(activity));
	}

	@Test
	public void powerConnectedOpensTheNightClockInsideTheConfiguredHours() {
		// Windows start an hour after or before now, so a turning hour cannot change the answer.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// An activation of "-1" turns the power-connected start off.
		assertNull(powerConnected("-1"));
		// A window starting next hour excludes now: at 14:xx, "15" starts nothing.
		assertNull(powerConnected(Integer.toString((hour + 1) % 24)));
		// (hour + 23) % 24 is the previous hour, so at 14:xx it is "13" and at 00:xx it is "23".
		// Now falls inside, and the night clock opens with the extra false.
		Intent started = powerConnected(Integer.toString((hour + 23) % 24));
		assertEquals(NightAlarmClock.class.getName(), started.getComponent().getClassName());
		assertFalse(started.getBooleanExtra(NIGHT, true));
		// An activation of "24" also opens the night clock.
		assertNotNull(powerConnected("24"));
	}
}
