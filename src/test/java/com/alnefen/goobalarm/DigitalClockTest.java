/*
 * Checks how alarm times are drawn in the 12 and 24 hour formats. One place is an AlarmClock list
 * row built by its own adapter; the other is the night clock's digital face, whose next-alarm
 * field shows the enabled alarm or is hidden. The format comes from the system TIME_12_24 setting,
 * written before each activity is built.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockTest {

	private static void setTimeFormat(String format) {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, format);
	}

	/** First list row (the seeded 08:30 alarm), made by AlarmClock's own adapter. */
	private static View firstRow() {
		Activity activity = Robolectric.buildActivity(AlarmClock.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.alarms_list);
		// Asking the adapter for position 0 with no recycled view makes it inflate and bind a
		// fresh row.
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void listRowShowsAlarmTimeIn12And24HourFormat() {
		setTimeFormat("12");
		View row = firstRow();
		// In 12 hour form the hour has no leading zero, and 8:30 is morning, so am is visible and
		// drawn more opaque than pm.
		assertEquals("8:30", text(row, R.id.timeDisplay));
		View am = row.findViewById(R.id.am);
		View pm = row.findViewById(R.id.pm);
		assertEquals(View.VISIBLE, am.getVisibility());
		assertTrue(am.getAlpha() > pm.getAlpha());

		setTimeFormat("24");
		row = firstRow();
		assertEquals("08:30", text(row, R.id.timeDisplay));
		assertEquals(View.GONE, row.findViewById(R.id.am).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pm).getVisibility());
	}

	private static TextView nightClockNextAlarm() {
		// Face 1 (the default face) is the digital digital_lcd_g_clock.
		Activity activity = Robolectric.buildActivity(NightAlarmClock.class).setup().get();
		// The idle lets any work the clock face posted run before its fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		View clock = activity.findViewById(R.id.clock);
		assertTrue(clock instanceof DigitalClock);
		return (TextView) clock.findViewById(R.id.nextAlarm);
	}

	@Test
	public void nightClockFaceShowsNextAlarmTime() {
		setTimeFormat("24");
		AlarmScheduler.enableAlarm(RuntimeEnvironment.getApplication(), 1, true);
		TextView next = nightClockNextAlarm();
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals("08:30", next.getText().toString());
	}

	@Test
	public void nightClockFaceShowsNoAlarmWhenNoneEnabled() {
		// No seeded alarm is enabled here, so the field is GONE.
		assertEquals(View.GONE, nightClockNextAlarm().getVisibility());
	}
}
