/*
 * Drives the alarm pipeline end to end under Robolectric. A system alarm set by AlarmScheduler is
 * fired through the shadow AlarmManager, and idling the main looper delivers its broadcast. The
 * service that broadcast starts is then run by hand, so its effects on the provider, preferences,
 * scheduled alarms and started components can be checked. Order matters: fireAlert yields the
 * intent that run then consumes. AsyncTasks run inline and the CPU wake lock is released after
 * each test, and several tests rely on the provider's seeded alarm 1.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
	private static final String EXTRA = "com.alnefen.goobalarm.intent.extra.alarm_goob";
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// Runs every AsyncTask on the calling thread, so work a service hands to a task is done
		// once the helper's looper idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// WakeLockManager is reached through static calls, so a lock taken while an alarm rang
		// would otherwise still be held in the next test.
		WakeLockManager.releaseCpuWakeLock();
	}

	/**
	 * Returns the first scheduled system alarm whose PendingIntent carries the given action, or
	 * null when none does; alarms with no PendingIntent are skipped before shadowOf is applied to
	 * them.
	 */
	private ScheduledAlarm scheduled(String action) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** The system alarm AlarmScheduler set goes off; returns the service AlarmReceiver started. */
	private Intent fireAlert() {
		alarms.fireAlarm(scheduled("com.alnefen.goobalarm.ALARM_ALERT"));
		// Idling delivers the fired broadcast to its receiver, and that receiver is what starts
		// the service read next.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private Service run(Class<? extends Service> cls, Intent intent) {
		// Start id 1 with no flags; the idle afterwards lets work the service posted to the main
		// thread finish, so stopSelf and started components can be asserted.
		Service s = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	@Test
	public void dueOneShotAlarmRingsAndIsDisabled() {
		// The newly inserted default alarm is the one-shot case, and it is expected to be disabled
		// once it has rung.
		int id = (int) ContentUris.parseId(AlarmScheduler.insertDefaultAlarm(app.getContentResolver()));
		AlarmScheduler.enableAlarm(app, id, true);

		Intent next = fireAlert();
		assertEquals("com.alnefen.goobalarm.NEXT_ALARM", next.getAction());
		Service service = run(NextAlarmService.class, next);

		Intent klaxon = shadowOf(app).getNextStartedService();
		assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
		assertEquals("com.alnefen.goobalarm.ALARM_ALERT", klaxon.getAction());
		assertEquals(id, ((Alarm) klaxon.getParcelableExtra(EXTRA)).id);
		// The alert activity is started from a service context, which is why
		// FLAG_ACTIVITY_NEW_TASK must be set on it.
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
		assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(id, ((Alarm) alert.getParcelableExtra(EXTRA)).id);
		assertFalse(AlarmScheduler.getAlarm(app.getContentResolver(), id).enabled);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void dueRepeatingAlarmSetsTheNextOne() {
		// Seeded alarm 1 repeats, so ringing it must schedule another ALARM_ALERT and leave it
		// enabled.
		AlarmScheduler.enableAlarm(app, 1, true);
		run(NextAlarmService.class, fireAlert());

		assertNotNull(scheduled("com.alnefen.goobalarm.ALARM_ALERT"));
		assertTrue(AlarmScheduler.getAlarm(app.getContentResolver(), 1).enabled);
	}

	@Test
	public void rungSnoozeIsClearedAndNotRearmed() {
		AlarmScheduler.enableAlarm(app, 1, true);
		long snoozeTime = System.currentTimeMillis() + 60000;
		// A snooze one minute ahead is stored before the regular alert fires. Ringing must clear
		// snooze_id, which is read back with -1 as default, and must schedule a time other than
		// the snooze.
		AlarmScheduler.setSnooze(app, 1, snoozeTime);
		run(NextAlarmService.class, fireAlert());

		assertEquals(-1, app.getSharedPreferences("AlarmClock", 0).getInt("snooze_id", -1));
		assertNotEquals(snoozeTime, scheduled("com.alnefen.goobalarm.ALARM_ALERT").getTriggerAtMs());
	}

	@Test
	public void staleAlarmStartsNothing() {
		Alarm alarm = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		// The alarm is moved 31 minutes into the past and sent as raw parcel bytes under a second
		// extra key; the receiver must start no service for it.
		alarm.alarmTime = System.currentTimeMillis() - 31 * 60 * 1000;
		Parcel parcel = Parcel.obtain();
		alarm.writeToParcel(parcel, 0);
		app.sendBroadcast(new Intent("com.alnefen.goobalarm.ALARM_ALERT")
				.putExtra("com.alnefen.goobalarm.intent.extra.alarm_raw_goob", parcel.marshall()));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootReschedulesAndInitsAgainAMinuteLater() {
		ContentValues enabled = new ContentValues();
		enabled.put("enabled", 1);
		// Alarm 1 is enabled directly in the provider, and a second alarm an hour overdue is
		// inserted, so the boot pass meets both an alarm to schedule and one to disable.
		app.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1), enabled, null, null);
		ContentValues expired = new ContentValues();
		expired.put("enabled", 1);
		expired.put("alarmtime", System.currentTimeMillis() - 3600000);
		int expiredId = (int) ContentUris.parseId(app.getContentResolver().insert(Alarm.Columns.CONTENT_URI, expired));
		long now = System.currentTimeMillis();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent init = shadowOf(app).getNextStartedService();
		assertEquals("com.alnefen.goobalarm.INIT_BOOT_ALARM", init.getAction());
		run(NextAlarmService.class, init);

		assertNotNull(scheduled("com.alnefen.goobalarm.ALARM_ALERT"));
		assertFalse(AlarmScheduler.getAlarm(app.getContentResolver(), expiredId).enabled);
		long again = scheduled("com.alnefen.goobalarm.INIT_BOOT_ALARM").getTriggerAtMs();
		// The boot init is re-armed one minute on, and five seconds of slack cover the time the
		// test itself takes.
		assertTrue(again >= now + 60000 && again < now + 65000);
	}

	@Test
	public void wifiIsTurnedOnBeforeTheAlarmAndOffAtDismiss() {
		WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
		// Wifi starts off so StartWifiService can be seen turning it on; the dismiss click on the
		// full-screen alert must turn it off again.
		wifi.setWifiEnabled(false);
		run(StartWifiService.class, new Intent("com.alnefen.goobalarm.START_WIFI").setClass(app, StartWifiService.class));
		assertTrue(wifi.isWifiEnabled());

		Intent alert = new Intent(app, AlarmAlertFullScreen.class)
				.putExtra(EXTRA, AlarmScheduler.getAlarm(app.getContentResolver(), 1));
		AlarmAlertFullScreen activity = Robolectric.buildActivity(AlarmAlertFullScreen.class, alert).setup().get();
		activity.findViewById(R.id.dismiss).performClick();

		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void forcedCloseCleanupBroadcastsAndStops() {
		// The action name is used as given; the service must broadcast the add-on delete action
		// and then stop itself.
		Service service = run(ForcedCloseCleanupService.class,
				new Intent("addDeleteForceClose1").setClass(app, ForcedCloseCleanupService.class));

		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> "com.alnefen.goobalarm.goobaddons.FORCE_CLOSE_DELETE_ACTION".equals(i.getAction())));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
