/*
 * Robolectric tests of the alarm rules, run against the app's resources and shadowed system
 * services. They check when computeAlarmCalendar next rings and the repeat-day texts. They check
 * that an Alarm survives both its string form and a marshalled Parcel, and the dismiss-type bits
 * and their texts. They also check which alert AlarmScheduler leaves in the shadow AlarmManager as
 * snoozes are set, overtaken or deleted, and which activity the tray notification opens.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Now plus hours, at the start of its minute: far from now, so the minute turning can't matter. */
	private static Calendar nowPlusHours(int hours, int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Seconds are zeroed first, so the result falls on a whole minute: at 10:17:42, (2, 1)
		// gives 12:17:00 tomorrow.
		c.add(Calendar.DAY_OF_YEAR, days);
		return c;
	}

	/** Next ring for c's hour and minute on the given days, or on c's weekday when days is -1. */
	private static long next(Calendar c, int days) {
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (day + 5) % 7 maps Monday 2 to 0 and
		// Sunday 1 to 6; Wednesday 4 gives bit 2, which is mask 0x04.
		if (days < 0) days = 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7); // Monday is bit 0
		return AlarmScheduler.computeAlarmCalendar(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				new Alarm.DaysOfWeek(days)).getTimeInMillis();
	}

	@Test
	public void nextRingIsTodayLaterTomorrowOrTheNextRepeatDay() {
		// Two hours ahead rings later today; two hours back with no repeat days rings tomorrow at
		// that time.
		assertEquals(nowPlusHours(2, 0).getTimeInMillis(), next(nowPlusHours(2, 0), 0));
		assertEquals(nowPlusHours(-2, 1).getTimeInMillis(), next(nowPlusHours(-2, 0), 0));
		// Repeating on tomorrow's weekday rings tomorrow.
		assertEquals(nowPlusHours(2, 1).getTimeInMillis(), next(nowPlusHours(2, 1), -1));
		assertEquals(nowPlusHours(-2, 7).getTimeInMillis(), next(nowPlusHours(-2, 0), -1)); // passed today: next week
	}

	@Test
	public void daysTextNamesOneDayInFullSeveralShortAndTheWholeWeek() {
		// 0x7F sets all seven bits; the boolean decides whether an empty set reads "Never" or as
		// empty text, and 0x41 is Monday plus Sunday.
		assertEquals("Every day", new Alarm.DaysOfWeek(0x7F).getDaysText(app, false));
		assertEquals("Never", new Alarm.DaysOfWeek(0).getDaysText(app, true));
		assertEquals("", new Alarm.DaysOfWeek(0).getDaysText(app, false));
		assertEquals("Wednesday", new Alarm.DaysOfWeek(0x04).getDaysText(app, true));
		assertEquals("Mon, Sun", new Alarm.DaysOfWeek(0x41).getDaysText(app, true));
	}

	@Test
	public void alarmTravelsWholeAsParcelAndAsString() {
		// Both wires have sixteen fields separated by |; the second has empty fields that must
		// survive both round trips.
		for (String wire : new String[] { "5|6|45|21|1700000000000|1|1|Run|silent|77|12|11|home|file:///m.mp3|2|30",
				"6|23|5|0|0|0|0||content://media/internal/audio/media/7|40|5|4|||0|10" }) {
			Alarm alarm = new Alarm(wire);
			assertEquals(wire, alarm.serialize());
			Parcel p = Parcel.obtain();
			alarm.writeToParcel(p, 0);
			byte[] bytes = p.marshall(); // as AlarmScheduler hands it to the receiver
			p = Parcel.obtain();
			p.unmarshall(bytes, 0, bytes.length);
			// Rewinds before reading, because unmarshall leaves the position at the end.
			p.setDataPosition(0);
			Alarm back = Alarm.CREATOR.createFromParcel(p);
			assertEquals(wire, back.serialize());
			// The first wire's alert is silent, so silent must be true there and false for the
			// content URI.
			assertEquals(wire.contains("silent"), back.silent);
		}
	}

	@Test
	public void dismissTypeBitsAndTheirTexts() {
		assertEquals(app.getString(R.string.runfromwifi), Alarm.DismissType.getDismissLabels(app)[2]);
		Alarm.DismissType type = new Alarm.DismissType(0x03);
		assertTrue(type.isDismissButton() && type.isRunToWifi() && !type.isRunFromWifi());
		assertEquals(app.getString(R.string.dismiss_command_to) + " " + app.getString(R.string.unselectdismiss),
				type.getDismissText(app));
		type.setBit(Alarm.DismissType.BUTTON, false);
		type.setBit(Alarm.DismissType.RUNFROMWIFI, true);
		// From 0x03, clearing BUTTON leaves 0x02 and setting RUNFROMWIFI adds 0x04, which gives
		// 0x06.
		assertEquals(0x06, type.getFlags());
		// Run-to and run-from together fail isValid.
		assertFalse(type.isValid());
		assertEquals(app.getString(R.string.dismiss_command_to_from), type.getDismissText(app));
		Alarm.DismissType snooze = new Alarm.DismissType(0x19);
		assertTrue(snooze.isSnoozeSelected() && snooze.isTestMode() && !snooze.isWifiSelected());
	}

	private long alertAt() {
		// Trigger time of the first scheduled alarm whose intent has the ALARM_ALERT action, or -1
		// when there is none.
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if ("com.alnefen.goobalarm.ALARM_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a.getTriggerAtMs();
		return -1;
	}

	private long setOneShot(int id, int inHours) {
		Calendar at = nowPlusHours(inHours, 0);
		// A one-shot alarm with no repeat days at the hour and minute of now plus inHours; the
		// value setAlarm returns is compared with the scheduled trigger time.
		return AlarmScheduler.setAlarm(app, id, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
				new Alarm.DaysOfWeek(0), false, "", "silent", 50, 10, new Alarm.DismissType(1), "", null, 0, 10);
	}

	@Test
	public void schedulerRingsTheEarliestAndDropsSnoozesItOvertakesOrDeletes() {
		int early = (int) ContentUris.parseId(AlarmScheduler.insertDefaultAlarm(app.getContentResolver()));
		int late = (int) ContentUris.parseId(AlarmScheduler.insertDefaultAlarm(app.getContentResolver())); // read last
		long lateTime = setOneShot(late, 4);
		// late is the only alarm set so far, so the alert is set for its time.
		assertEquals(lateTime, alertAt());
		// Two hours before late, so early replaces late as the alert that is set.
		long earlyTime = setOneShot(early, 2);
		assertEquals(early, AlarmScheduler.getNextAlarm(app).id);
		assertEquals(earlyTime, alertAt());

		// The snooze is one minute after early's ring, and so before late.
		AlarmScheduler.setSnooze(app, late, earlyTime + 60000);
		assertEquals(earlyTime + 60000, alertAt()); // a pending snooze is all that is set
		setOneShot(early, 2); // rings before the snooze: the snooze goes
		assertEquals(earlyTime, alertAt());

		AlarmScheduler.setSnooze(app, early, earlyTime + 60000);
		// Deleting the snoozed alarm must clear the stored snooze id and fall back to late.
		AlarmScheduler.deleteAlarm(app, early);
		assertEquals(-1, app.getSharedPreferences("AlarmClock", 0).getInt("snooze_id", -1));
		assertEquals(lateTime, alertAt());
	}

	/** The tray notification of the next alarm opens the list, also below API 19. */
	@Test
	public void trayNotificationOpensTheListBelowApi19() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_notification_tray", true).commit();
		// SDK_INT is restored in finally, so later tests see the real level even if enableAlarm
		// throws.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try {
			AlarmScheduler.enableAlarm(app, 1, true);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Looks up the posted notification by its tag and id.
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
				.getNotification("com.alnefen.goobalarm", 548755878);
		assertEquals(AlarmClock.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
