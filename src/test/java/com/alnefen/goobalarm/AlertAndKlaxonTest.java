/*
 * Exercises the ringing stage: the full-screen alert's dismiss rules, the key handling that
 * dismisses or snoozes, and AlarmKlaxon's sound, crescendo, pickup mute, call handling and
 * ten-minute timeout. The dismiss rules poll the wifi signal and hide or show the dismiss button.
 * Time moves only when a test advances the paused main looper, so periodic signal checks and
 * klaxon timers run exactly as the clock is stepped. Alarms are in-memory copies of provider alarm
 * 1 or 2, with dismiss flags and wifi thresholds set, passed by extra to the activity or service
 * under test.
 */
package com.alnefen.goobalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 11, 12 and 18: the alert screen, the klaxon and the forced-close add-on broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AlertAndKlaxonTest {
	private static final String EXTRA = "com.alnefen.goobalarm.intent.extra.alarm_goob";
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 60000 ms length and no preparation delay, so the klaxon's
		// player can reach STARTED without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
	}

	@After
	public void tearDown() {
		WakeLockManager.releaseCpuWakeLock();
	}

	/**
	 * Copies alarm 1 so that it dismisses by the network home, with 80 as the strength to reach
	 * and 20 as the weakness to fall to; the walk tests' hint text quotes these two numbers.
	 */
	private Alarm alarm(int dismissFlags) {
		Alarm alarm = AlarmScheduler.getAlarm(app.getContentResolver(), 1);
		alarm.dismissType = new Alarm.DismissType(dismissFlags);
		alarm.wifiSSID = "home";
		alarm.wifiStrength = 80;
		alarm.wifiWeakness = 20;
		return alarm;
	}

	private AlarmAlertFullScreen alert(Class<? extends AlarmAlertFullScreen> cls, Intent intent) {
		// setClass overrides any component already in the intent, so the snooze notification's
		// intent can be reopened as AlarmAlert.
		return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
	}

	private static void seconds(int n) {
		// Advances the paused main looper's clock and runs each delayed message that falls due;
		// this is how the alert's signal checks and the klaxon's timers are stepped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	private static String hint(AlarmAlertFullScreen a) {
		return ((TextView) a.findViewById(R.id.alertButtonText)).getText().toString();
	}

	private AlarmKlaxon ring(Alarm alarm) {
		AlarmKlaxon k = Robolectric.buildService(AlarmKlaxon.class, new Intent("com.alnefen.goobalarm.ALARM_ALERT").putExtra(EXTRA, alarm))
				.create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return k;
	}

	private Intent last() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Returns the most recent broadcast and throws IndexOutOfBoundsException if nothing has
		// been sent.
		return sent.get(sent.size() - 1);
	}

	/** Walk to the connected router: below wifiStrength no dismiss, at it a volume key (setting 2) dismisses. */
	@Test
	public void walkToRouterThenVolumeKeyDismisses() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
		// Connected to home at -40: the hint shows 60 against the target 80, and at -20 the
		// reading reaches 80. The asserted readings therefore track 100 plus the RSSI.
		shadowOf(info).setRssi(-40);
		shadowOf(wifi).setConnectionInfo(info);
		AlarmAlertFullScreen a = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, alarm(0x02)));
		View dismiss = a.findViewById(R.id.dismiss);

		// Six seconds of looper time pass so the signal has been read before the button and hint
		// are checked.
		seconds(6);
		assertEquals(View.INVISIBLE, dismiss.getVisibility());
		assertEquals(a.getString(R.string.alertButton_command_to, 60, 80), hint(a));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(a.isFinishing());

		shadowOf(info).setRssi(-20);
		seconds(1);
		assertEquals(View.VISIBLE, dismiss.getVisibility());
		// The key-down alone does nothing; only the release dismisses, which then stops
		// AlarmKlaxon and returns to AlarmClock.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(a.isFinishing());
		assertEquals(AlarmKlaxon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(AlarmClock.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Walk away: the scan is read only with the location permission; at wifiWeakness the button dismisses. */
	@Test
	public void walkFromRouterReadsTheScanWithLocationPermission() {
		ScanResult home = new ScanResult();
		home.SSID = "home";
		// A level of -70 reads as 30 against a weakness of 20; dropping to -80 brings the reading
		// to 20, which meets it and shows the button.
		home.level = -70;
		shadowOf(wifi).setScanResults(Arrays.asList(home));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AlarmAlertFullScreen a = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, alarm(0x04)));
		seconds(6);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.dismiss).getVisibility());
		assertEquals(a.getString(R.string.alertButton_command_from, 30, 20), hint(a));

		home.level = -80;
		seconds(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.dismiss).getVisibility());
		a.findViewById(R.id.dismiss).performClick();
		assertTrue(a.isFinishing());
	}

	/** Network not found: 0 % once lost over 10 s; walk-from is then met, walk-to gets a dismiss after 21 zeros. */
	@Test
	public void networkNotFoundFallsBackToDismiss() {
		// The walk-from flags run first and the walk-to flags second on the same looper clock,
		// each with a new activity and no connection or scan results set.
		for (int flags : new int[] { 0x04, 0x02 }) {
			AlarmAlertFullScreen a = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, alarm(flags)));
			seconds(7);
			View dismiss = a.findViewById(R.id.dismiss);
			assertEquals(View.INVISIBLE, dismiss.getVisibility());
			a.wifiLostTime = System.currentTimeMillis() - 11000; // getWifiSignal reads the real clock
			// With 0x04 one more second is enough. With 0x02, twenty seconds still leave the
			// button hidden and the twenty-first shows it, which the next step checks for both.
			seconds(flags == 0x04 ? 1 : 20);
			assertEquals(flags == 0x04, dismiss.getVisibility() == View.VISIBLE);
			seconds(1);
			assertEquals(View.VISIBLE, dismiss.getVisibility());
		}
	}

	/** Camera key with setting 1 snoozes (notification, toast); the notification opens AlarmAlert, whose dismiss clears it. */
	@Test
	public void cameraKeySnoozesAndTheSnoozeNotificationCancelsIt() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("volume_button_setting", "1").commit();
		AlarmAlertFullScreen a = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, alarm(0x09)));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		assertTrue(a.isFinishing());
		// The toast quotes a 10 minute snooze, and snooze_id now holds alarm 1. The ongoing
		// notification is posted with the package name as tag and alarm id 1 as id.
		assertEquals(a.getString(R.string.alarm_alert_snooze_set, 10), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.getSharedPreferences("AlarmClock", 0).getInt("snooze_id", -1));
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification("com.alnefen.goobalarm", 1);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The notification's PendingIntent is unwrapped and its intent relaunched as AlarmAlert.
		// Dismissing there must reset snooze_id to its -1 default and cancel that same
		// notification.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlarmAlertFullScreen b = alert(AlarmAlert.class, open);
		b.findViewById(R.id.dismiss).performClick();
		assertEquals(-1, app.getSharedPreferences("AlarmClock", 0).getInt("snooze_id", -1));
		assertNull(shadowOf(nm).getNotification("com.alnefen.goobalarm", 1));
	}

	/** Sound with crescendo and vibration; picking the phone up mutes both for mute_pickup_period; a call stops it. */
	@Test
	public void klaxonRingsMutesOnPickupAndStopsForACall() {
		SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the klaxon starts, so it is there to be listened
		// to from the first ring.
		shadowOf(sensors).addSensor(accelerometer);
		List<MediaPlayer> players = new ArrayList<>();
		// Collects each MediaPlayer as it is made; the first one is the alarm sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Alarm alarm = alarm(0x01);
		alarm.vibrate = true;
		// With crescendo 60 the volume starts at 0 and is full once 60 seconds have passed: it is
		// 0.1 at 40 s and 1 at 61 s in total.
		alarm.crescendo = 60;
		AlarmKlaxon k = ring(alarm);
		MediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		seconds(40);
		assertEquals(0.1f, shadowOf(player).getLeftVolume(), 1e-4f); // 40 steps of 0.5 make level 20: 10^-1
		seconds(21);
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

		for (int i = 0; i < 12; i++) {
			// Seven flat readings with gravity all on z, then five tilted ones, are read as a
			// pickup; the toast quotes a 30 second mute.
			float[] values = i < 7 ? new float[] { 0, 0, 9.8f } : new float[] { 4, 4, 2 };
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		}
		assertEquals(app.getString(R.string.mute_toast, 30), ShadowToast.getTextOfLatestToast());
		seconds(1);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		seconds(28);
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

		// An incoming ring ends the alarm: the klaxon stops itself and sends alarm_killed_goob as
		// its last broadcast.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(k).isStoppedBySelf());
		assertEquals("com.alnefen.goobalarm.alarm_killed_goob", last().getAction());
	}

	/** In a call the in-call tone stays low; a start with no alarm stops the klaxon instead of crashing it. */
	@Test
	public void klaxonStaysLowDuringACallAndStopsWithoutAnAlarm() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The phone is off hook before the klaxon starts, and crescendo 0 leaves no ramp, so after
		// five seconds the player sits at 0.125 rather than full.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Alarm alarm = alarm(0x01);
		alarm.crescendo = 0;
		ring(alarm);
		seconds(5);
		assertEquals(0.125f, shadowOf(players.get(0)).getLeftVolume(), 0f);

		// A second start with id 2 carries no alarm extra, and the klaxon must stop itself.
		AlarmKlaxon k = Robolectric.buildService(AlarmKlaxon.class, new Intent("com.alnefen.goobalarm.ALARM_ALERT"))
				.create().startCommand(0, 2).get();
		assertTrue(shadowOf(k).isStoppedBySelf());
	}

	/** After 10 minutes the klaxon stops, the alert of that alarm (only) closes, AlarmReceiver posts the silenced notice. */
	@Test
	public void tenMinuteKillerClosesTheAlertWithAKilledNotification() {
		Alarm alarm = alarm(0x02);
		AlarmKlaxon k = ring(alarm);
		AlarmAlertFullScreen mine = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, alarm));
		// Alarm 2 never rang through the klaxon, so its alert must survive the timeout.
		Alarm other = AlarmScheduler.getAlarm(app.getContentResolver(), 2);
		other.dismissType = new Alarm.DismissType(0x01);
		AlarmAlertFullScreen theirs = alert(AlarmAlertFullScreen.class, new Intent().putExtra(EXTRA, other));
		// 599 seconds is one short of ten minutes; the next second crosses it.
		seconds(599);
		assertFalse(shadowOf(k).isStoppedBySelf());
		assertFalse(mine.isFinishing());

		seconds(1);
		assertTrue(shadowOf(k).isStoppedBySelf());
		assertTrue(mine.isFinishing());
		assertFalse(theirs.isFinishing());
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
				.getNotification("com.alnefen.goobalarm", 1);
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Alarm silenced after"));
	}

	/** alarm_block_force_close: play sends the add-on set-up; with the timeout off the killer only arms two clean-ups. */
	@Test
	public void forcedCloseSetupAtPlayAndCleanupAlarmsWhenTheTimeoutIsOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_block_force_close", true)
				.putBoolean("alarm_timeout_key", false).commit();
		Alarm alarm = alarm(0x01);
		// An arbitrary marker time that must come back as the setup broadcast's time extra.
		alarm.alarmTime = 1234567L;
		AlarmKlaxon k = ring(alarm);
		Intent setup = last();
		assertEquals("com.alnefen.goobalarm.goobaddons.FORCE_CLOSE_SETUP_ACTION", setup.getAction());
		assertEquals(1234567L, setup.getLongExtra("time", 0));

		seconds(600);
		assertFalse(shadowOf(k).isStoppedBySelf());
		List<ScheduledAlarm> cleanups = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		// Exactly two system alarms exist, so ringing scheduled nothing else; both start
		// ForcedCloseCleanupService, three minutes (180000 ms) apart.
		assertEquals(2, cleanups.size());
		for (ScheduledAlarm s : cleanups) {
			assertEquals(ForcedCloseCleanupService.class.getName(), shadowOf(s.operation).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(180000, Math.abs(cleanups.get(0).triggerAtTime - cleanups.get(1).triggerAtTime));
	}
}
