/*
 * Covers three paths that run through more than one named call. The first is a repeating alarm
 * scheduled by AlarmScheduler.setAlarm and fired into NextAlarmService. The second is the snooze
 * counter kept on AlarmApplication against the snooze_maximum preference. The third is the
 * compatibility action bar drawn by ActionBarHelperBase below SDK 11, which needs SDK_INT faked
 * and the activity theme swapped in the shadow package manager before the activity is built.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that hung on calls under a second name: the ring path, the snooze limit, the Base action bar. */
@RunWith(RobolectricTestRunner.class)
public class JoinedNamesTest {
	private static final String EXTRA = "com.alnefen.goobalarm.intent.extra.alarm_goob";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Released after each test because the ringing paths reach the static WakeLockManager.
		WakeLockManager.releaseCpuWakeLock();
	}

	/** A repeating alarm stores time 0; its computed fire time must ride in the system alarm's parcel. */
	@Test
	public void repeatingAlarmReachesNextAlarmServiceWithItsFireTime() {
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 2);
		int id = (int) ContentUris.parseId(AlarmScheduler.insertDefaultAlarm(app.getContentResolver()));
		// Set two minutes ahead with day mask 0x7F so that it repeats; setAlarm returns the fire
		// time it computed.
		long fireTime = AlarmScheduler.setAlarm(app, id, true, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE),
				new Alarm.DaysOfWeek(0x7F), false, "", null, 80, 20, new Alarm.DismissType(1), null, null, 0, 0);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ScheduledAlarm alert = null;
		// Keeps the last scheduled alarm whose intent is ALARM_ALERT.
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if ("com.alnefen.goobalarm.ALARM_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alert = a;
			}
		}
		assertEquals(fireTime, alert.triggerAtTime);

		alarms.fireAlarm(alert);
		// Idling delivers the fired broadcast, and the receiver starts NextAlarmService with the
		// alarm parcelled under EXTRA.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NextAlarmService.class.getName(), started.getComponent().getClassName());
		Alarm rung = started.getParcelableExtra(EXTRA);
		assertEquals(id, rung.id);
		assertEquals(fireTime, rung.alarmTime);
	}

	/** Snoozing counts up; at snooze_maximum the next alert shows no snooze button. */
	@Test
	public void snoozeButtonGoesOnceSnoozeCountReachesMaximum() {
		// With a maximum of 1, a single snooze uses up the allowance.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("snooze_maximum", "1").commit();
		Alarm alarm = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		alarm.dismissType = new Alarm.DismissType(0x09); // dismiss button and snooze
		Intent intent = new Intent(app, AlarmAlertFullScreen.class).putExtra(EXTRA, alarm);

		AlarmAlertFullScreen first = Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup().get();
		View snooze = first.findViewById(R.id.snooze);
		assertEquals(View.VISIBLE, snooze.getVisibility());
		snooze.performClick();
		assertTrue(first.isFinishing());
		assertEquals(1, ((AlarmApplication) app).getSnoozeCounter());

		// The same intent is reused, so only the snooze counter on AlarmApplication differs
		// between the two alerts; the button may be GONE or INVISIBLE.
		AlarmAlertFullScreen second = Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup().get();
		assertNotEquals(View.VISIBLE, second.findViewById(R.id.snooze).getVisibility());
	}

	/**
	 * Starts an activity as below SDK 11: the helper is made while SDK_INT reads 10, and the
	 * activity gets the pre-11 theme (values/, a title bar with no platform action bar).
	 */
	private <T extends Activity> T launchBelowSdk11(Class<T> cls, Intent intent) throws Exception {
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, cls), 0);
		// Theme_Light is stored as the activity's theme in the package manager, so the built
		// activity uses it; the change stays for later launches in the same test.
		info.theme = android.R.style.Theme_Light;
		shadowOf(pm).addOrUpdateActivity(info);
		int sdk = Build.VERSION.SDK_INT;
		ActivityController<T> controller;
		// SDK_INT reads 10 only while buildActivity constructs the activity. The finally restores
		// the real value even if construction throws, so setup and later code see the true SDK.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			controller = Robolectric.buildActivity(cls, intent);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		return controller.setup().get();
	}

	/** Below SDK 11 the app draws its own bar: home, title and the menu's action items, via SimpleMenu. */
	@Test
	public void baseActionBarDrawsTitleAndActionItemsBelowSdk11() throws Exception {
		AlarmClock clock = launchBelowSdk11(AlarmClock.class, null);
		// Because it was built while SDK_INT read 10, the activity's delegate is the base helper,
		// which draws the bar into actionbar_compat.
		assertTrue(clock.delegate instanceof ActionBarHelperBase);
		ViewGroup bar = (ViewGroup) clock.findViewById(R.id.actionbar_compat);
		assertEquals(3, bar.getChildCount()); // home, title, add alarm (showAsAction ifRoom)
		assertEquals(clock.getString(R.string.menu_add_alarm), bar.getChildAt(2).getContentDescription());
		clock.setTitle("Alarms");
		assertEquals("Alarms", ((TextView) clock.findViewById(R.id.actionbar_compat_title)).getText().toString());
		bar.getChildAt(2).performClick();
		assertEquals(SetAlarm.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());

		// The options menu inflates in order into a SimpleMenu; the bar's item is hidden there.
		SimpleMenu menu = new SimpleMenu(clock);
		// Item order follows the menu resource, with add alarm first and help last; only the item
		// the bar draws is hidden.
		assertTrue(clock.onCreateOptionsMenu(menu));
		assertEquals(R.id.menu_add_alarm, menu.getItem(0).getItemId());
		assertFalse(menu.getItem(0).isVisible());
		assertEquals(clock.getString(R.string.menu_help), menu.getItem(menu.size() - 1).getTitle());
		assertTrue(menu.getItem(menu.size() - 1).isVisible());

		// A preference screen takes the same path (its window feature comes before its content).
		SetAlarm edit = launchBelowSdk11(SetAlarm.class, new Intent().putExtra("alarm_id", 1));
		assertTrue(edit.findViewById(R.id.actionbar_compat_title) instanceof TextView);
	}
}
