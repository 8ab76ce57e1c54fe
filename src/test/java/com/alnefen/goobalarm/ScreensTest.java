/*
 * Opens each activity and the share view with a fresh database, checking the views, defaults,
 * dialogs and first-screen state that each shows. open() builds an activity through resume with
 * the given intent and then drains the main looper, so posted work such as the first-run dialog
 * has run. text() reads the text of a TextView found by id under a parent view. The tests share no
 * state beyond the seeded alarms and the preferences that Robolectric resets between tests.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen opens from its start with the views its code looks up (the layouts, menus and
 * preference screen of res/).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * A null intent lets Robolectric make a default launch intent for the class.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherListsTheSeededAlarmsUnderTheClockFace() {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent is the one the launcher uses, so this checks that it
		// resolves to the alarm list.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = open(AlarmClock.class, launch);
		ListView list = (ListView) activity.findViewById(R.id.alarms_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is built without a recycled view, as the list would build it for the second alarm.
		View row = list.getAdapter().getView(1, null, list);
		// The row's button must not be focusable, so it does not take focus away from the row
		// itself.
		assertFalse(row.findViewById(R.id.alarmButton).isFocusable());
		assertEquals(View.VISIBLE, row.findViewById(R.id.daysOfWeek).getVisibility());
		ViewGroup face = (ViewGroup) activity.findViewById(R.id.clock_layout);
		assertNotNull(face.findViewById(R.id.clock));
		assertTrue(activity.findViewById(R.id.clock_layout).isClickable());
		// The free version asks about cookies on its first run; Accept ends that.
		android.app.AlertDialog cookie = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The dialog's message is read from android.R.id.message inside its decor view.
		assertEquals(app.getString(R.string.cookie_text), text(cookie.getWindow().getDecorView(), android.R.id.message));
		cookie.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the dialog stores isFirstRun as false, so later runs skip it.
		assertFalse(app.getSharedPreferences("AlarmClock", 0).getBoolean("isFirstRun", true));
	}

	@Test
	public void settingsHoldEveryKeyWithItsDefault() {
		SettingsActivity activity = open(SettingsActivity.class, null);
		// Each key must exist in the settings screen. A missing key names itself in the failure
		// message.
		for (String key : new String[] { "alarm_in_silent_mode", "snooze_duration", "snooze_maximum",
				"morning_clock_duration", "alarm_notification", "alarm_notification_tray", "alarm_clock_visible_key",
				"power_clock_activation", "night_clock_duration", "night_clock_brightness", "alarm_timeout_key",
				"mute_pickup_period", "alarm_block_home_key", "alarm_block_force_close", "volume_button_setting" })
			assertNotNull(key, activity.findPreference(key));
		assertEquals("10 minutes", activity.findPreference("snooze_duration").getSummary());
		// "-1" is the default, so power-connected starts are off until the setting is changed.
		assertEquals("-1", ((ListPreference) activity.findPreference("power_clock_activation")).getValue());
		SeekBarPreference brightness = (SeekBarPreference) activity.findPreference("night_clock_brightness");
		assertEquals("Night clock brightness", brightness.title);
		assertEquals(" %", brightness.suffix);
		// Brightness runs from 0 to 100 percent and defaults to 20.
		assertEquals(100, brightness.maxValue);
		assertEquals(20, brightness.defaultValue);
		assertTrue(activity.getPreferenceScreen().findPreference("alarm_volume") instanceof AlarmVolumePreference);
	}

	@Test
	public void clockPickerShowsEveryFaceAndAPreview() {
		Activity activity = open(ClockPicker.class, null);
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
		// The gallery offers one item per layout in AlarmClock.clockLayouts, and each item holds a
		// clock view.
		assertEquals(AlarmClock.clockLayouts.length, gallery.getAdapter().getCount());
		for (int i = 0; i < gallery.getAdapter().getCount(); i++)
			assertNotNull(gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.clock));
		ViewGroup preview = (ViewGroup) activity.findViewById(R.id.clock_layout);
		assertNotNull(preview.findViewById(R.id.clock));
		// Browsing swaps the preview: one face stays, the last one selected (position 4 is the analog face).
		for (int position : new int[] { 2, 0, 4 }) {
			// Each selection swaps the preview, and the idle lets the swap finish before the next
			// one.
			gallery.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, preview.getChildCount());
		assertTrue(preview.getChildAt(0) instanceof AnalogAlarmClock);
	}

	@Test
	public void proScreenShowsItsButtons() {
		Activity activity = open(ProActivity.class, null);
		Button reward = (Button) activity.findViewById(R.id.reward_button);
		// The reward button starts disabled, and the reward label is empty while no reward is
		// active.
		assertFalse(reward.isEnabled());
		assertTrue(reward.getText().length() > 0);
		assertTrue(text(activity.getWindow().getDecorView(), R.id.pro_button).length() > 0);
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.pro_current_reward));
	}

	@Test
	public void nightClockShowsAFaceInItsLayout() {
		Intent intent = new Intent().putExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", true);
		Activity activity = open(NightAlarmClock.class, intent);
		// The night layout holds the clock view, and the base layout must be clickable so that a
		// tap closes the screen.
		assertNotNull(activity.findViewById(R.id.night_layout).findViewById(R.id.clock));
		assertTrue(activity.findViewById(R.id.base_night_layout).isClickable());
	}

	@Test
	public void alertScreenShowsTheAlarmItWasStartedWith() {
		Application app = RuntimeEnvironment.getApplication();
		Cursor c = AlarmScheduler.queryAlarms(app.getContentResolver());
		c.moveToFirst();
		// The alarm is built from the first row of the provider query, as the alert screen
		// receives it.
		Alarm alarm = new Alarm(c);
		c.close();
		// The new-task flag matches a start from outside an activity, and the alarm travels as a
		// parcelable extra.
		Intent intent = new Intent(app, AlarmAlertFullScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
		Activity activity = open(AlarmAlertFullScreen.class, intent);
		View root = activity.getWindow().getDecorView();
		assertNotNull(activity.findViewById(R.id.clockView).findViewById(R.id.clock));
		assertTrue(text(root, R.id.alertTitle).length() > 0);
		assertNotNull(activity.findViewById(R.id.alertDivider));
		assertNotNull(activity.findViewById(R.id.alertButtonText));
		assertNotNull(activity.findViewById(R.id.snooze));
		// Both the snooze and dismiss controls are present, and dismiss is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dismiss).getVisibility());
	}

	@Test
	public void helpShowsTheHelpText() {
		Activity activity = open(HelpActivity.class, null);
		// The first child of the content frame is a view group whose first child shows the help
		// text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void shareImageSwipesToTheNextImageAndText() {
		Application app = RuntimeEnvironment.getApplication();
		// The share view is inflated on its own, without an activity.
		ShareImage share = (ShareImage) LayoutInflater.from(app).inflate(R.layout.share, null);
		long t = SystemClock.uptimeMillis();
		// A right-to-left swipe from x 400 to x 100 over 100 ms should advance one page.
		share.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		share.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
		share.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		// After the swipe, image 1 is shown, image 0 is hidden, and the text switches to
		// share_text_1.
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_1).getVisibility());
		assertEquals(View.INVISIBLE, share.findViewById(R.id.share_0).getVisibility());
		assertEquals(app.getString(R.string.share_text_1), text(share, R.id.share_text));
	}
}
