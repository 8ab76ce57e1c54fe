/*
 * Robolectric tests that drive the alarm edit screen and the alarm list through their real
 * preference rows, dialogs and buttons. setUp fixes a target minute 3 h 10 min ahead. The first
 * two tests set alarm 1 to that minute, then look for it among the AlarmManager's scheduled alarms
 * and in the latest toast. The helpers click and ok run idle after acting, which drains the main
 * looper, so dialogs and posted work exist before the next step reads them.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {
	private Application app;
	private final Calendar ring = Calendar.getInstance();
	private static final String TOAST = "Alarm set for 3 hours, 10 minutes from now.";

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// The app reads the real clock: the test starts early in a minute, so the time 3 h 10 min
		// ahead is still exactly that far when the toast is made.
		while (System.currentTimeMillis() % 60000 > 50000) {
			Thread.sleep(500);
		}
		// Seconds and milliseconds are cleared because only hour and minute reach the alarm, so
		// the expected trigger falls on a whole minute: started at 09:41:20, ring is 12:51:00.
		ring.setTimeInMillis(System.currentTimeMillis() + 190 * 60000L);
		ring.set(Calendar.SECOND, 0);
		ring.set(Calendar.MILLISECOND, 0);
	}

	private SetAlarm open(int id) {
		Intent i = new Intent(app, SetAlarm.class).putExtra("alarm_id", id);
		// setup() runs create, start and resume, so the screen is live when it is returned.
		return Robolectric.buildActivity(SetAlarm.class, i).setup().get();
	}

	/** Taps a row of the preference list, as the user does. */
	private void click(SetAlarm a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the Preference object, and onItemClick gets that
			// row's position as a real tap would; a key with no row clicks nothing.
			if (rows.getItem(i) == screen.findPreference(key)) screen.onItemClick(null, null, i, i);
		}
		idle();
	}

	private void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editedAlarmIsSavedOnBackScheduledAndToasted() {
		SetAlarm a = open(1);
		click(a, "time");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE));
		ok(time);
		click(a, "label");
		EditTextPreference label = (EditTextPreference) a.findPreference("label");
		label.getEditText().setText("Gym");
		ok((AlertDialog) label.getDialog());
		click(a, "repeat");
		AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView days = repeat.getListView();
		days.performItemClick(null, 5, 5); // Saturday
		days.performItemClick(null, 6, 6); // Sunday
		ok(repeat);
		click(a, "enabled");

		// Storing, scheduling and the toast are all checked only after Back, so they must follow
		// from leaving the screen.
		a.onBackPressed();

		assertTrue(a.isFinishing());
		Alarm saved = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		assertTrue(saved.enabled);
		assertEquals(ring.get(Calendar.HOUR_OF_DAY), saved.hour);
		assertEquals(ring.get(Calendar.MINUTE), saved.minutes);
		assertEquals("Gym", saved.message);
		// 0x7F sets the seven low bits; the test expects that value once rows 5 and 6 above have
		// been ticked.
		assertEquals(0x7F, saved.daysOfWeek.getDays());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		boolean scheduled = false;
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
			// Several alarms may be scheduled; the OR keeps whether any one of them fires at
			// exactly the minute set in setUp.
			scheduled |= s.triggerAtTime == ring.getTimeInMillis();
		}
		assertTrue(scheduled);
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enablingInTheListToastsTheDelay() {
		ContentValues v = new ContentValues();
		v.put("hour", ring.get(Calendar.HOUR_OF_DAY));
		v.put("minutes", ring.get(Calendar.MINUTE));
		v.put("daysofweek", 0x7F);
		// Writes alarm 1's time and days straight into the provider, so only the list's button
		// click is under test.
		app.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1), v, null, null);
		AlarmClock list = Robolectric.buildActivity(AlarmClock.class).setup().get();
		idle();
		ListView alarms = (ListView) list.findViewById(R.id.alarms_list);
		for (int i = 0; i < alarms.getChildCount(); i++) {
			// Child i shows adapter position getFirstVisiblePosition() + i, so only rows on screen
			// are searched for item id 1.
			if (alarms.getItemIdAtPosition(alarms.getFirstVisiblePosition() + i) == 1) {
				alarms.getChildAt(i).findViewById(R.id.alarmButton).performClick();
			}
		}
		assertTrue(AlarmScheduler.getAlarm(app.getContentResolver(), 1).enabled);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(s -> s.triggerAtTime == ring.getTimeInMillis()));
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weaknessDialogShowsTheWeaknessLabel() {
		SetAlarm a = open(1);
		click(a, "wifi_weakness");
		WifiPreference weakness = (WifiPreference) a.findPreference("wifi_weakness");
		assertEquals(app.getString(R.string.wifi_weakness_level), weakness.strengthView.getText().toString());
	}

	@Test
	public void unknownAlarmClosesTheScreen() {
		assertTrue(open(99).isFinishing());
	}
}
