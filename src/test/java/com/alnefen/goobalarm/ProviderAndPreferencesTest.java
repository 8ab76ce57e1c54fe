/*
 * Tests the alarm content provider and the custom preference widgets in the settings and alarm
 * editor screens. The provider tests check the seeded rows, id-based updates and the URIs it
 * refuses. The preference tests drive the widgets as a user would: click() taps a row, right()
 * moves a seek bar one key step, and press() answers a dialog. Edits in SetAlarm are saved by
 * onBackPressed, so the tests read the provider only after calling it. The last test renders the
 * analog night-clock face to a bitmap to look for the alarm-hour overlay, which needs native
 * graphics.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ProviderAndPreferencesTest {
	/**
	 * The provider answers through this resolver, and each test starts from the two seeded rows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void wait2s() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // WifiPreference polls every 2 s
	}

	/** Taps a row of the preference list, as the user does. */
	private static void click(PreferenceActivity a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		// The row is found by comparing identity with the root adapter's items. The screen's own
		// item click opens the preference as a tap would. If no row matches, nothing happens.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) screen.onItemClick(null, null, i, i);
		idle();
	}

	/** One key step to the right, as the user moves the bar. */
	private static void right(SeekBarPreference p) {
		// The key event moves the bar by its key increment. The listeners on the seekBar field
		// react as they do to a drag.
		p.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
	}

	private static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		// The idle runs the work the button's listener posts.
		idle();
	}

	private SetAlarm editFirstAlarm() {
		// The alarm_id extra of 1 opens the editor on seeded alarm 1.
		return Robolectric.buildActivity(SetAlarm.class, new Intent(app, SetAlarm.class).putExtra("alarm_id", 1)).setup().get();
	}

	/**
	 * Passes only if the call throws IllegalArgumentException or UnsupportedOperationException.
	 * The AssertionError from fail() is not caught, so a call that succeeds fails the test.
	 */
	private static void rejected(Runnable call) {
		try {
			call.run();
			fail();
		} catch (IllegalArgumentException | UnsupportedOperationException expected) {
		}
	}

	@Test
	public void providerSeedsInsertsUpdatesAndDeletesRows() {
		Cursor c = resolver.query(Alarm.Columns.CONTENT_URI, null, null, null, null);
		// A fresh provider holds exactly the two seeded alarms.
		assertEquals(2, c.getCount());
		c.close();
		assertTrue(AlarmScheduler.getAlarm(resolver, 1).serialize().startsWith("1|8|30|31|0|0|")); // 08:30 Mon-Fri, off
		assertTrue(AlarmScheduler.getAlarm(resolver, 2).serialize().startsWith("2|9|0|96|0|0|")); // 09:00 Sat-Sun

		ContentValues v = new ContentValues();
		v.put("hour", 7);
		Uri row = resolver.insert(Alarm.Columns.CONTENT_URI, v);
		// An insert on the collection returns the item URI with the new id, 3.
		assertEquals(Uri.parse("content://com.alnefen.goobalarm/alarm/3"), row);
		// Columns the insert left out take their defaults, so minutes and days are 0.
		assertTrue(AlarmScheduler.getAlarm(resolver, 3).serialize().startsWith("3|7|0|0|0|0|"));
		v.put("minutes", 15);
		assertEquals(1, resolver.update(row, v, "_id=1", null)); // the item's id wins over a selection
		assertEquals(15, AlarmScheduler.getAlarm(resolver, 3).minutes);
		assertEquals(1, resolver.delete(row, null, null));
		assertNull(AlarmScheduler.getAlarm(resolver, 3));
		assertEquals(30, AlarmScheduler.getAlarm(resolver, 1).minutes); // neither touched row 1

		// "alarms" is not a path the provider matches.
		Uri unknown = Uri.parse("content://com.alnefen.goobalarm/alarms"), all = Alarm.Columns.CONTENT_URI;
		rejected(() -> resolver.query(unknown, null, null, null, null));
		// An item path whose id is not a number is refused.
		rejected(() -> resolver.query(Uri.withAppendedPath(all, "x"), null, null, null, null));
		// Insert is accepted only on the collection, and update only on an item.
		rejected(() -> resolver.insert(ContentUris.withAppendedId(all, 1), v));
		rejected(() -> resolver.update(all, v, null, null));
		rejected(() -> resolver.delete(unknown, null, null));
	}

	@Test
	public void alarmVolumeFollowsTheBarLiveComesBackOnCancelStaysOnOk() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Volume 3 with no flags is the level the bar must open at and return to.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AlarmVolumePreference volume = (AlarmVolumePreference) settings.findPreference("alarm_volume");

		click(settings, "alarm_volume");
		assertEquals(3, volume.seekBar.getProgress());
		right(volume);
		int moved = volume.seekBar.getProgress();
		assertTrue(moved > 3);
		assertEquals(moved, audio.getStreamVolume(AudioManager.STREAM_ALARM)); // live, before any button
		press(volume.getDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Cancel puts the stream back to the level it had when the dialog opened.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		click(settings, "alarm_volume");
		// The dialog is reopened and the bar moved again, so OK is tested on a fresh move.
		right(volume);
		press(volume.getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(moved, audio.getStreamVolume(AudioManager.STREAM_ALARM)); // OK keeps it
	}

	@Test
	public void seekBarOpensAtItsValueShowsTheSuffixAndStoresTheMove() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SeekBarPreference mute = (SeekBarPreference) settings.findPreference("mute_pickup_period");
		click(settings, "mute_pickup_period");
		assertEquals("30 s", mute.valueView.getText().toString()); // the default; max 120
		right(mute);
		int moved = mute.seekBar.getProgress();
		// The value label follows the bar with the " s" suffix.
		assertEquals(moved + " s", mute.valueView.getText().toString());
		press(mute.getDialog(), AlertDialog.BUTTON_POSITIVE);
		// OK stores the moved value in the default preferences under the key. The -1 default fails
		// the check if nothing was written.
		assertEquals(moved, PreferenceManager.getDefaultSharedPreferences(app).getInt("mute_pickup_period", -1));
	}

	@Test
	public void wifiStrengthColoursTheLiveSignalAgainstTheBarAndWarnsFromSeventy() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A network id and an address make the shadow report an active connection, which the
		// reading needs.
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(info).setRssi(-40); // 60 %
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		SetAlarm edit = editFirstAlarm();
		WifiPreference strength = (WifiPreference) edit.findPreference("wifi_strength");

		click(edit, "wifi_strength"); // threshold 50 from the row
		// Waits one poll so the live reading appears in the label.
		wait2s();
		assertEquals(app.getString(R.string.wifi_strength_level) + " 60", strength.strengthView.getText().toString());
		// The background colour while 60 is at or above the threshold of 50 counts as good.
		int good = ((ColorDrawable) strength.strengthView.getBackground()).getColor();
		// Four key steps of 5 each move the threshold from 50 to 70.
		for (int i = 0; i < 4; i++) right(strength); // 50 -> 70
		// At 70 the warning text appears.
		assertEquals(app.getString(R.string.wifi_warning_level), strength.warningView.getText().toString());
		wait2s();
		assertNotEquals(good, ((ColorDrawable) strength.strengthView.getBackground()).getColor()); // 60 < 70
		// OK keeps 70, and going back saves it into row 1's wifiStrength.
		press(strength.getDialog(), AlertDialog.BUTTON_POSITIVE);
		edit.onBackPressed();
		assertEquals(70, AlarmScheduler.getAlarm(resolver, 1).wifiStrength);
	}

	@Test
	public void repeatDialogStoresOnOkAndForgetsCancelledTicks() {
		SetAlarm edit = editFirstAlarm();
		RepeatPreference repeat = (RepeatPreference) edit.findPreference("repeat");
		click(edit, "repeat");
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		days.getListView().performItemClick(null, 0, 0); // Monday off
		// Cancel drops the Monday tick, so the summary still shows the stored Monday to Friday.
		press(days, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Mon, Tue, Wed, Thu, Fri", repeat.getSummary());

		click(edit, "repeat");
		days = (AlertDialog) ShadowDialog.getLatestDialog();
		days.getListView().performItemClick(null, 6, 6); // Sunday on
		press(days, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Mon, Tue, Wed, Thu, Fri, Sun", repeat.getSummary());
		edit.onBackPressed();
		// 0x5F is 95: 31 for Monday to Friday plus 64 for Sunday.
		assertEquals(0x5F, AlarmScheduler.getAlarm(resolver, 1).daysOfWeek.getDays());
	}

	/** Answers the ringtone picker that AlarmPreference opens. */
	private static void pick(SetAlarm edit, Uri picked) {
		// Tapping the alarm row starts the ringtone picker for a result. receiveResult hands the
		// answer back to the editor, and a null URI stands for silence.
		click(edit, "alarm");
		ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.intent.getAction());
		shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
	}

	@Test
	public void pickedRingtoneOrSilenceIsSavedWithTheAlarm() {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		SetAlarm edit = editFirstAlarm();
		pick(edit, tone);
		edit.onBackPressed();
		// Going back saves the picked URI as the alarm's alert.
		assertEquals(tone, AlarmScheduler.getAlarm(resolver, 1).alert);

		edit = editFirstAlarm();
		pick(edit, null);
		// Picking silence shows the silent summary and saves silent as true with no alert URI.
		assertEquals(app.getString(R.string.silent_alarm_summary), edit.findPreference("alarm").getSummary());
		edit.onBackPressed();
		Alarm saved = AlarmScheduler.getAlarm(resolver, 1);
		assertTrue(saved.silent);
		assertNull(saved.alert);
	}

	/** Draws the night clock's analog face: is the overlay near this clock angle, 30 px out? */
	private boolean overlayAt(double degrees) {
		// Face 0 is the analog face, so the night clock built next draws it.
		app.getSharedPreferences("AlarmClock", 0).edit().putInt("face", 0).commit();
		Activity night = Robolectric.buildActivity(NightAlarmClock.class).setup().get();
		idle();
		View clock = night.findViewById(R.id.clock);
		// The clock view is drawn into a bitmap of its laid-out size, so its pixels can be
		// sampled.
		Bitmap b = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
		clock.draw(new Canvas(b));
		double r = Math.toRadians(degrees);
		// Angles run clockwise from 12 o'clock, and y grows downward: 0° is 30 px straight up, and
		// 90° is 30 px to the right of the centre.
		int x = (int) Math.round(clock.getWidth() / 2 + 30 * Math.sin(r));
		int y = (int) Math.round(clock.getHeight() / 2 - 30 * Math.cos(r));
		boolean red = false; // hand_alarm_hour.png is red, the dial and hands are grey
		// A 3×3 block around the point is sampled to allow for rounding. A pixel counts as red
		// when its red value exceeds its green value by more than 100.
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				red |= Color.red(b.getPixel(x + i, y + j)) - Color.green(b.getPixel(x + i, y + j)) > 100;
		return red;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void analogFaceDrawsTheAlarmHourOnlyWhileAnAlarmIsSet() {
		AlarmScheduler.setAlarm(app, 1, true, 15, 30, new Alarm.DaysOfWeek(0x7F), false, "", "silent", 50, 10,
				new Alarm.DismissType(1), "", null, 0, 10);
		assertTrue(overlayAt(105)); // 15:30 -> 3.5 h -> 105 degrees
		// Only the alarm-hour angle is red: 90°, which is 3:00, shows no overlay.
		assertFalse(overlayAt(90));
		AlarmScheduler.enableAlarm(app, 1, false);
		assertFalse(overlayAt(0)); // no alarm: no overlay, not even at its start angle
	}
}
