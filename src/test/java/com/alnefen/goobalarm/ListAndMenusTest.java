/*
 * Exercises the alarm list screen and the screens it opens, using the two seeded alarms. It covers
 * the long-press menu on alarm 1, the options menu, the twelve-alarm limit, the clock face picker
 * and the reward on the pro screen. Each test opens activities through the helpers, which drain
 * the main looper so posted work is done before anything is asserted. started() consumes the next
 * recorded activity start, so each check sees only what the last action launched. Stored state is
 * read back from the content provider and from the "AlarmClock" shared preferences, not from the
 * views.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;


import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The alarm list's context and options menus, the clock face picker and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class ListAndMenusTest {
	/**
	 * The provider and preferences of this application hold the seeded alarms and stored settings
	 * that every test starts from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task waiting on the main looper, so work that the activities post, such as list
	 * refreshes and dialog handling, is finished before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() takes the activity through create, start and resume. visible() attaches its window
	 * so that clicks and context menus reach the views. The idle then lets work posted during
	 * start-up finish.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls).setup().visible();
		idle();
		return c;
	}

	/**
	 * For an explicit intent this returns the short class name, such as ".ProActivity". For an
	 * implicit one it returns the data string, such as a market link. It returns null when nothing
	 * was started, and each call consumes the intent it reads.
	 */
	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
	}

	/** Long-presses the first row (alarm 1, 08:30) and returns the context menu's dialog. */
	private static AlertDialog longPress(ListView list) {
		// showContextMenuForChild returns true only when a menu was built for the row. The menu is
		// shown as a dialog, so the latest dialog is taken to be it.
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The position and id are both the item index, which the menu dialog passes to its item
	 * handler. The idle runs whatever the choice posts.
	 */
	private static void pick(AlertDialog menu, int item) {
		menu.getListView().performItemClick(null, item, item);
		idle();
	}

	/**
	 * Reads alarm 1 back from the provider, so the answer is the stored state, whatever the list
	 * row shows.
	 */
	private boolean enabled() {
		return AlarmScheduler.getAlarm(app.getContentResolver(), 1).enabled;
	}

	@Test
	public void longPressShowsTimeAndLabelTogglesAndDeletesAfterConfirm() {
		// Writes the label straight into row 1 before the list opens, so the menu header has a
		// label to show.
		ContentValues v = new ContentValues();
		v.put("message", "Gym");
		app.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1), v, null, null);
		ListView list = (ListView) open(AlarmClock.class).get().findViewById(R.id.alarms_list);
		AlertDialog menu = longPress(list);
		assertTrue(((TextView) menu.findViewById(R.id.header_time)).getText().toString().contains("8:30"));
		assertEquals("Gym", ((TextView) menu.findViewById(R.id.header_label)).getText().toString());
		// Seeded alarm 1 is off, so the first item offers to enable it. The item text is rebuilt
		// on every long press and follows the stored state.
		assertEquals("Enable alarm", menu.getListView().getAdapter().getItem(0).toString());
		pick(menu, 0);
		assertTrue(enabled());
		menu = longPress(list);
		assertEquals("Disable alarm", menu.getListView().getAdapter().getItem(0).toString());
		pick(menu, 0);
		assertFalse(enabled());

		// Item 1 deletes, but only through a confirmation dialog. The negative button leaves both
		// rows in place.
		pick(longPress(list), 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.delete_alarm_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		pick(longPress(list), 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button removes row 1 from the provider, and the list drops from two rows to
		// one.
		assertNull(AlarmScheduler.getAlarm(app.getContentResolver(), 1));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		AlarmClock a = open(AlarmClock.class).get();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_add_alarm).isVisible());
		assertTrue(menu.findItem(R.id.menu_upgrade).isVisible());
		// Items are selected by calling the handler directly with the menu's own item objects.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_add_alarm));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
		// Building SetAlarm from the add intent must not finish it at once, so the intent has to
		// carry what the editor needs.
		assertFalse(Robolectric.buildActivity(SetAlarm.class, edit).setup().get().isFinishing());
		// The list now counts three rows, because starting the editor from the add intent left a
		// third alarm in the provider.
		assertEquals(3, ((ListView) a.findViewById(R.id.alarms_list)).getAdapter().getCount());
		// The two arrays run in parallel: selecting items[i] must start screens[i].
		int[] items = { R.id.menu_upgrade, R.id.menu_skin, R.id.menu_settings, R.id.menu_help };
		String[] screens = { ".ProActivity", ".ClockPicker", ".SettingsActivity", ".HelpActivity" };
		for (int i = 0; i < items.length; i++) {
			a.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i], started(a));
		}

		// Without a market the add-on link is only logged.
		shadowOf(app).checkActivities(true);
		// With activity checks on, an intent that no activity resolves is refused. The handler
		// logs this instead of crashing, and nothing is recorded as started.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_calendar_addon));
		assertNull(started(a));
		assertFalse(a.isFinishing());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoobAlarm");
		assertTrue(logs.get(logs.size() - 1).msg.startsWith("AlarmClock::onOptionsItemSelected"));
		shadowOf(app).checkActivities(false);
		// With checks off, the implicit intent is recorded: its data is the add-on's market link,
		// and the list finishes afterwards.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_calendar_addon));
		assertEquals("market://details?id=com.alnefen.goobalarm.goobaddons", started(a));
		assertTrue(a.isFinishing());

		// The night item starts the night clock with the start-night-clock extra set to true.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_night));
		Intent night = shadowOf(a).getNextStartedActivity();
		assertEquals(NightAlarmClock.class.getName(), night.getComponent().getClassName());
		assertTrue(night.getBooleanExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", false));
	}

	@Test
	public void addAlarmStopsAtTwelve() {
		// Two alarms are seeded, and the ten inserts (i runs from 2 to 11) bring the total to
		// twelve.
		for (int i = 2; i < 12; i++)
			AlarmScheduler.insertDefaultAlarm(app.getContentResolver());
		AlarmClock a = open(AlarmClock.class).get();
		Menu menu = shadowOf(a).getOptionsMenu();
		// At twelve alarms the add item is hidden. Selecting it anyway starts nothing and adds no
		// row.
		assertFalse(menu.findItem(R.id.menu_add_alarm).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.menu_add_alarm));
		assertNull(started(a));
		assertEquals(12, ((ListView) a.findViewById(R.id.alarms_list)).getAdapter().getCount());
	}

	@Test
	public void pickedFaceIsStoredAndShownInTheList() {
		ActivityController<AlarmClock> list = open(AlarmClock.class);
		// Before any face is picked, the list shows the digital clock.
		assertTrue(list.get().findViewById(R.id.clock) instanceof DigitalClock);
		ClockPicker picker = open(ClockPicker.class).get();
		Gallery gallery = (Gallery) picker.findViewById(R.id.gallery);
		gallery.performItemClick(null, 4, 4); // the analog face, stored as face 0
		assertTrue(picker.isFinishing());
		// The -1 default means a missing "face" key fails the check instead of matching face 0.
		assertEquals(0, app.getSharedPreferences("AlarmClock", 0).getInt("face", -1));
		// The pause and resume make the list rebuild its clock from the stored face, which is now
		// the analog clock.
		list.pause().resume();
		idle();
		assertTrue(list.get().findViewById(R.id.clock) instanceof AnalogAlarmClock);
	}

	@Test
	public void fullFaceOpensProUntilARewardExtendsTheTrial() {
		ActivityController<AlarmClock> list = open(AlarmClock.class);
		ViewGroup ads = (ViewGroup) list.get().findViewById(R.id.adview_layout);
		// Before any reward, the ad container holds one child.
		assertEquals(1, ads.getChildCount());
		ClockPicker picker = open(ClockPicker.class).get();
		((Gallery) picker.findViewById(R.id.gallery)).performItemClick(null, 0, 0); // face 4
		// Face 4 needs the full version: the picker opens the pro screen and stays open, and the
		// application keeps face 1.
		assertEquals(".ProActivity", started(picker));
		assertFalse(picker.isFinishing());
		assertEquals(1, ((AlarmApplication) app).getFace());

		ProActivity pro = open(ProActivity.class).get();
		assertFalse(pro.findViewById(R.id.reward_button).isEnabled());
		// The reward callback is called directly with null. It finishes the pro screen and stores
		// a full-version limit in the preferences.
		pro.onRewarded(null);
		assertTrue(pro.isFinishing());
		long limit = app.getSharedPreferences("AlarmClock", 0).getLong("FULLVERSIONLIMIT", 0);
		// Hours are counted by integer division by 3600000 ms, so a limit just under 72 hours
		// ahead counts as 71. The 70 to 73 range allows for this and for the time the test takes.
		long hours = (limit - System.currentTimeMillis()) / 3600000L;
		assertTrue(hours >= 70 && hours <= 73);
		// The label formats the limit as a medium date with a short time in the default locale,
		// matching the text the screen shows.
		String until = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(limit));
		assertEquals("Full version until " + until,
				((TextView) pro.findViewById(R.id.pro_current_reward)).getText().toString());
		// The face that was refused before is now applied as 4.
		assertEquals(4, ((AlarmApplication) app).getFace());
		list.pause().resume();
		// After a resume under the trial, the ad container is empty.
		assertEquals(0, ads.getChildCount());
		picker = open(ClockPicker.class).get();
		((Gallery) picker.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		// Picking face 4 again now just finishes the picker and starts nothing.
		assertTrue(picker.isFinishing());
		assertNull(started(picker));
	}

	@Test
	public void proButtonOpensTheMarketLink() {
		ProActivity pro = open(ProActivity.class).get();
		// While checks are on, the market intent cannot resolve, so the pro screen stays open.
		shadowOf(app).checkActivities(true);
		pro.findViewById(R.id.pro_button).performClick();
		assertFalse(pro.isFinishing());
		shadowOf(app).checkActivities(false);
		pro.findViewById(R.id.pro_button).performClick();
		// With checks off, the button starts the market link for the key package, and the pro
		// screen finishes.
		assertEquals("market://details?id=com.alnefen.goobalarm.key", started(pro));
		assertTrue(pro.isFinishing());
	}
}
