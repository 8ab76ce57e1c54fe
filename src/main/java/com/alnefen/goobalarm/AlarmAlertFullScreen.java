/*
 * Shows a full-screen alarm alert over the lock screen and decides when the user may snooze or
 * dismiss it. A task on the main-thread handler runs once a second. It reads the wifi signal for
 * the alarm's SSID through getWifiSignal and tracks when the signal was lost and how many zero
 * readings came in a row. It shows the dismiss button once the signal reaches the alarm's
 * thresholds, or through fallbacks for a missing network or a missing Pebble. onCreate,
 * onNewIntent and onResume reset these counters and restart the task; onPause, onStop, snooze and
 * a user dismiss cancel it. Dismissing may switch wifi back off and then shows an interstitial ad
 * or opens AlarmClock before finishing; snoozing schedules the snooze, posts an ongoing
 * notification and increments the snooze counter held by AlarmApplication.
 */
package com.alnefen.goobalarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Full screen alarm alert with the alarm time and the dismiss and snooze
 * buttons. Dismissing or snoozing stops the AlarmKlaxon service.
 */
public class AlarmAlertFullScreen extends Activity {
	private long startMillis = 0;
	/**
	 * Used only to defer inflateClock until setupViews and onCreate have returned.
	 */
	private final Handler postHandler = new Handler();
	/**
	 * Created while the activity is constructed on the main thread, so updateTimeTask runs there
	 * and may touch views directly.
	 */
	private Handler handler = new Handler();
	private Boolean closeAlarmAlertDialog = new Boolean(true);

	/**
	 * Long.MAX_VALUE means no loss recorded; otherwise it holds the time of the first reading
	 * without a signal, which getWifiSignal measures its 10-second window from.
	 */
	protected long wifiLostTime = Long.MAX_VALUE;
	/**
	 * Consecutive ticks that read exactly 0; any null or non-zero reading resets it, and more than
	 * 20 enables the no-wifi dismiss fallback.
	 */
	protected long zeroSignalCount = 0;
	/**
	 * Set once a non-zero signal is seen, which rules out the no-wifi fallback until the next
	 * reset.
	 */
	protected boolean wifiFound = false;

	// seconds since the alert started
	protected long elapsedSeconds = 0;
	/**
	 * While true, dismiss skips restoring wifi and finishing.
	 */
	protected boolean viewingAd = false;
	/**
	 * Read after 15 seconds; if still false and not in test mode, the dismiss button is shown as a
	 * fallback.
	 */
	protected boolean pebbleConnected = false;

	// true once the interstitial ad has been shown
	protected boolean interstitialShown = false;

	// what the volume and camera keys do: 1 snooze, 2 dismiss
	private int volumeButtonSetting;

	protected Button dismissButton = null;
	protected Button snoozeButton = null;
	protected TextView alertButtonText = null;
	/**
	 * These two flags gate the hardware keys in dispatchKeyEvent and are kept in step with the
	 * button visibility.
	 */
	protected boolean snoozeEnabled = false;
	protected boolean dismissEnabled = false;
	/**
	 * Once set, the tick stops rewriting the prompt text so the dismiss message stays; only
	 * onResume clears it.
	 */
	protected boolean dismissShown = false;
	/**
	 * Stays -1 until setupViews reads the face from AlarmApplication; inflateClock turns any
	 * out-of-range value into 0.
	 */
	protected int clockStyle = -1;
	protected AdView adView = null;
	protected InterstitialAd interstitialAd = null;

	protected static int signalLevel;
	// last wifi signal percentage (0-100)
	protected static int lastSignalPercent;

	/**
	 * Adds 100 to the RSSI and clamps the result to 0..100, so -67 gives 33, -120 gives 0 and 5
	 * gives 100.
	 */
	private static int toSignalPercent(int rssi) {
		int percent = rssi + 100; // -100 -> 0, -50->50, 0->100, 100->200
		if (percent < 0)
			percent = 0;
		if (percent > 100)
			return 100;
		return percent;
	}

	/**
	 * Get current wifi signal percentage (100% signal is right next to the
	 * wifi router).
	 * 
	 * @param c
	 * @param ssid
	 * @param wifiLostTime
	 * @return current wifi signal % (0 to 100), 0 if the signal has been
	 *         lost for more than 10 seconds, else null
	 */
	public static Integer getWifiSignal(Context c, String ssid, long wifiLostTime) {
		WifiManager wifi = null;
		if (c != null) {
			wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifi != null) {
			// With the wifi radio off this returns null at once, so a disabled radio never reaches
			// the scan or the zero timeout.
			if (!wifi.isWifiEnabled()) {
				return null;
			}
			WifiInfo info = wifi.getConnectionInfo();
			// A network id of -1 or an IP of 0 means no usable connection, so control falls
			// through to the scan results.
			if (info != null && info.getNetworkId() != -1 && info.getIpAddress() != 0) {
				// A null or empty SSID accepts whatever network is connected. From API 17 getSSID
				// returns the name in double quotes.
				if ((ssid == null || ssid.length() == 0) || ssid.equals(info.getSSID()) || ("\"" + ssid + "\"").equals(info.getSSID())) {
					int rssi = info.getRssi();
					return toSignalPercent(rssi);
				}
			}
		}
		// do not attempt if permissions have not been granted,
		if (ssid != null && wifi != null) {
			// Scan results are read only with fine location permission; without it WifiScanHelper
			// is told permission is required and no scan happens.
			if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (wifi.getScanResults() != null) {
					// startScan does not wait for a new scan, so the list read next may come from
					// an earlier scan.
					wifi.startScan();
					List<ScanResult> scanResults = wifi.getScanResults();
					if (scanResults != null) {
						for (ScanResult result : scanResults) {
							// Unlike the connected-network check, this compares the unquoted SSID
							// exactly and returns the first match.
							if (result.SSID.equals(ssid)) {
								int rssi = result.level;
								return toSignalPercent(rssi);
							}
						}
					}
				}
			} else {
				WifiScanHelper.getInstance().setPermissionRequired(true);
			}
		}
		// a signal lost for up to 10 seconds is not reported as zero yet
		if ((new Date().getTime() - wifiLostTime) > 10000) {
			// With wifiLostTime at Long.MAX_VALUE the difference is negative, so 0 comes only
			// after a loss was stamped; a loss stamped at 1000 ms and checked at 12000 ms gives
			// 11000 > 10000.
			return 0;
		}
		// Null means no reading yet; the tick treats it as neither found nor zero.
		return null;
	}

	/**
	 * Each tick reads the signal, updates the loss and zero counters, and then picks which button
	 * and prompt text to show.
	 */
	private Runnable updateTimeTask = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds += 1;
			// Re-posting before the work keeps the one-second cadence even when the rest of the
			// tick returns early; only removeCallbacks stops it.
			handler.postDelayed(this, 1000);

			Integer lastSignal = getWifiSignal(getApplicationContext(), alarm.wifiSSID, wifiLostTime);
			long now = new Date().getTime();
			// Only the first null stamps the time, so the 10-second window counts from the start
			// of the loss, not from the latest null.
			if (lastSignal == null && wifiLostTime == Long.MAX_VALUE) {
				wifiLostTime = now;
			}
			// A 0 comes either from a very weak real signal or from the loss timeout in
			// getWifiSignal; both count here.
			if (lastSignal != null && lastSignal.intValue() == 0) {
				zeroSignalCount++;
			} else {
				zeroSignalCount = 0;
			}
			if (lastSignal != null) {
				lastSignalPercent = lastSignal;
			}
			// A reading of 0 neither clears the loss stamp nor sets wifiFound, so once the timeout
			// has passed it keeps returning 0.
			if (lastSignal != null && lastSignal.intValue() != 0) {
				wifiLostTime = Long.MAX_VALUE;
				wifiFound = true;
			}
			if (alarm.dismissType.isPebble() && !dismissShown) {
				alertButtonText.setText(getString(R.string.dismiss_command_pebble));
				checkPebble();
				// Gives a fallback when no Pebble is connected by the 16th tick, except in test
				// mode.
				if (elapsedSeconds > 15 && (!pebbleConnected) && (!alarm.dismissType.isTestMode())) {
					dismissButton.setVisibility(View.VISIBLE);
					dismissEnabled = true;
					dismissShown = true;
					alertButtonText.setText(getString(R.string.alertButton_dismiss_nopebble));
				}
			}
			// Needs a reading and more than 5 ticks, so the button can never appear during the
			// first five seconds after a reset.
			if (lastSignal != null && alarm != null && elapsedSeconds > 5) {
				// wait 5 seconds before displaying buttons
				if (isDismissReady(alarm, lastSignal.intValue())) {
					dismissButton.setVisibility(View.VISIBLE);
					dismissEnabled = true;
					dismissShown = true;
					alertButtonText.setText(proVersion ? getString(R.string.alertButton_dismiss_pro) : getString(R.string.alertButton_dismiss));

				} else if (!wifiFound && zeroSignalCount > 20 && //
						alarm.dismissType.isRunToWifi() && !alarm.dismissType.isRunFromWifi()) {
					// Run-to-only alarms where no signal has been seen: zero readings start only
					// after the 10-second loss window, so with the network absent from the start
					// the button shows roughly 10 + 21 ticks in.
					dismissButton.setVisibility(View.VISIBLE);
					dismissEnabled = true;
					dismissShown = true;
					alertButtonText.setText(proVersion ? getString(R.string.alertButton_dismiss_nowifi) : //
							getString(R.string.alertButton_dismiss_nowifi));
				} else if (!dismissShown) {
					if (alarm.dismissType.isRunToWifi() && !alarm.dismissType.isRunFromWifi())
						alertButtonText.setText(getString(R.string.alertButton_command_to, lastSignal, alarm.wifiStrength));
					if (!alarm.dismissType.isRunToWifi() && alarm.dismissType.isRunFromWifi())
						alertButtonText.setText(getString(R.string.alertButton_command_from, lastSignal, alarm.wifiWeakness));
					if (alarm.dismissType.isRunToWifi() && alarm.dismissType.isRunFromWifi())
						alertButtonText.setText(getString(R.string.alertButton_command_to_from, lastSignal, alarm.wifiWeakness, alarm.wifiStrength));
				}
			}
			// Without an alarm the dismiss button is always shown; otherwise the title is
			// refreshed so a label-less alert shows the current minute.
			if (alarm == null)
				dismissButton.setVisibility(View.VISIBLE);
			else
				updateTimeDisplay();
			// after 10 seconds dismiss if there is no current alarm and no snooze
			if (elapsedSeconds == 10) {
				// The equality test means this runs once after each reset of elapsedSeconds, so it
				// can run again after every resume.
				AlarmApplication a = ((AlarmApplication) getApplication());
				if (a.getCurrentAlarm() == null && a.getSnoozeCounter() == 0) {
					AlarmLog.logMessage("AlarmAlertFullScreen::mUpdateTimeTask current alarm null dismiss!");
					// Passes true, so dismiss skips stopping the klaxon and cancelling this task.
					dismiss(true);
				}
			}
		}
	};

	// dismisses this alert when its alarm is killed
	private BroadcastReceiver alarmKilledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AlarmLog.log("AlarmAlertFullScreen::BroadcastReceiver onReceive");
			Alarm killedAlarm = intent.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob");
			if (killedAlarm != null) {
				// Kill broadcasts for other alarm ids are ignored; only the alarm on this screen
				// is dismissed.
				if (alarm.id == killedAlarm.id) {
					AlarmLog.log("AlarmAlertFullScreen::BroadcastReceiver dismiss(true);");
					dismiss(true);
				}
			}
		}
	};

	/**
	 * Set by dismiss; onResume then finishes instead of setting the alert up again.
	 */
	protected boolean alarmDismissed = false;

	/**
	 * killed=true means the alarm was stopped elsewhere, so stopping the service, cancelling the
	 * timer, clearing the snooze and refreshing the status bar icon are left out; the wifi, ad and
	 * snooze-counter steps apply either way.
	 */
	private void dismiss(boolean killed) {
		AlarmLog.log("dismiss " + killed + " viewingadd " + viewingAd);
		alarmDismissed = true;

		if (!killed) {
			Intent alarmKlaxon = new Intent("com.alnefen.goobalarm.ALARM_ALERT");
			alarmKlaxon.setClass(this, AlarmKlaxon.class);
			this.stopService(alarmKlaxon);

			handler.removeCallbacks(updateTimeTask);

			// When opened from the snooze notification, -1 is passed to AlarmScheduler.setSnooze
			// in place of the alarm id and time.
			if (snoozeDismiss) {
				AlarmScheduler.setSnooze(this, -1, -1);
			}

			AlarmScheduler.updateStatusBarIcon(this, AlarmScheduler.getNextAlarm(this));
		}

		if (viewingAd == false) {
			AlarmApplication a = ((AlarmApplication) getApplication());
			// Wifi is switched off only when this screen or the app switched it on;
			// blockForceClose leaves the radio on but still clears both flags.
			boolean wifiSwitchedOnByApp = wifiWasDisabled || a.isWifiEnabledByApp();
			if (wifiSwitchedOnByApp) {
				if (!blockForceClose) {
					try {
						// turn wifi off again if it was disabled
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
						if (wifiManager != null) {
							if (wifiManager.isWifiEnabled()) {
								wifiManager.setWifiEnabled(false);
							}
						}
					} catch (Exception e) {
						AlarmLog.logError("AlarmAlertFullScreen dismiss wifiManager.setWifiEnabled ", e);
					}
				}
				wifiWasDisabled = false;
				a.setWifiEnabledByApp(false);
			}
			// For the free version with a loaded ad the activity stays open; when it resumes,
			// onResume sees alarmDismissed and interstitialShown, opens AlarmClock and finishes.
			if (!a.isFullVersionActive() && interstitialAd != null && interstitialAd.isLoaded()) {
				showInterstitial();
			} else {
				if (!a.isFullVersionActive()) {
					openAlarmClock();
				}
				// Reached when the full version is active or no ad is loaded; the free version
				// opens AlarmClock first.
				finish();
			}
		}
		AlarmApplication a = ((AlarmApplication) getApplication());
		// Runs on every dismiss path, even killed or while an ad is viewed, so the next alarm
		// starts with its full snooze allowance.
		if (a.getSnoozeCounter() != 0) {
			a.setSnoozeCounter(0);
		}
	}

	/**
	 * true if the wifi signal meets the alarm's dismiss condition
	 */
	private static boolean isDismissReady(Alarm alarm, int signalPercent) {
		// Both bounds are inclusive and either one is enough. With wifiStrength 70 and
		// wifiWeakness 20, both flags set: 75 and 15 are ready, 50 is not.
		boolean dismissReady = false;
		if (alarm.dismissType.isRunToWifi() && signalPercent >= alarm.wifiStrength) {
			dismissReady = true;
		}
		if (alarm.dismissType.isRunFromWifi() && signalPercent <= alarm.wifiWeakness) {
			dismissReady = true;
		}
		return dismissReady;
	}

	private void updateTimeDisplay() {
		// Title order: the alarm's label, replaced by the test-mode text for test-mode
		// dismiss-button alarms, or else the current HH:mm.
		String titleText = null;
		if (alarm != null)
			titleText = alarm.getRawLabel();

		TextView tv = (TextView) findViewById(R.id.alertTitle);
		// Reads this.alarm directly, so it assumes an alarm is present even though the line above
		// checks for null.
		if (this.alarm.dismissType.isDismissButton() && this.alarm.dismissType.isTestMode())
			titleText = getString(R.string.testmode);
		if (titleText == null) {
			// clock styles 1, 2 and 4 hide the title and its divider
			if (this.clockStyle == 1 || this.clockStyle == 2 || this.clockStyle == 4) {
				ImageView dividerView = (ImageView) findViewById(R.id.alertDivider);
				if (dividerView != null) {
					dividerView.setVisibility(View.INVISIBLE);
				}
				if (tv != null) {
					tv.setVisibility(View.INVISIBLE);
				}
			}
			// show the current time instead
			titleText = "";
			try {
				// If formatting fails, the title is left empty.
				titleText = new SimpleDateFormat("HH:mm").format(new Long(new Date().getTime()));
			} catch (Exception e) {
			}
		}
		tv.setText(titleText);
	}

	/**
	 * Display the full screen alert with Alarm time, buttons
	 */
	private void setupViews() {
		// Set the layout for this activity.
		setContentView(LayoutInflater.from(this).inflate(R.layout.alarm_alert, null));

		AlarmApplication a = ((AlarmApplication) getApplication());

		// Read before the post below so inflateClock sees the chosen face.
		this.clockStyle = a.getFace();
		// Posting runs the inflation after the layout set above is in place and onCreate has
		// finished.
		postHandler.post(new Runnable() {
			public void run() {
				inflateClock();
			}
		});

		this.alertButtonText = (TextView) findViewById(R.id.alertButtonText);

		// Set the "snooze" button
		this.snoozeButton = (Button) findViewById(R.id.snooze);
		// Set for every alarm, since a later intent may bring one with snooze.
		this.snoozeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlarmAlertFullScreen.this.snooze();
			}
		});

		AlarmLog.log("AlarmAlertFullScreen mAlarm.dismissType.isSnoozeSelected() " + this.alarm.dismissType.isSnoozeSelected());

		if (this.alarm.dismissType.isSnoozeSelected()) {
			// A snooze_maximum of 0 means no limit. With a maximum of 3, a counter of 3 hides the
			// button and a counter of 1 sets the label's last word to 2.
			String snoozeMaximumText = PreferenceManager.getDefaultSharedPreferences(this).getString("snooze_maximum", "1");
			// A value that is not a number throws NumberFormatException here.
			int snoozeMaximum = new Integer(snoozeMaximumText);
			int snoozeCtr = a.getSnoozeCounter();
			if (snoozeCtr >= snoozeMaximum && snoozeMaximum != 0) {
				// SNOOZE LIMIT REACHED
				this.snoozeEnabled = false;
				this.snoozeButton.setVisibility(View.INVISIBLE);
			} else {
				this.snoozeButton.requestFocus();
				this.snoozeEnabled = true;
				if (snoozeMaximum != 0) {
					// replace the last word of the label with the snoozes left
					String text = this.snoozeButton.getText().toString();

					if (text != null) {
						int space = text.lastIndexOf(" ");
						// A label with no space is left unchanged.
						if (space != -1) {
							text = text.substring(0, space);
							this.snoozeButton.setText(text + " " + (snoozeMaximum - snoozeCtr));
						}
					}
				}
			}
		} else {
			this.snoozeEnabled = false;
			this.snoozeButton.setVisibility(View.INVISIBLE);
		}

		AlarmLog.log("AlarmAlertFullScreen mAlarm.dismissType.isDismissButton() " + this.alarm.dismissType.isDismissButton());

		// Set the "Dismiss" button
		this.dismissButton = (Button) findViewById(R.id.dismiss);
		this.dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss(false);
			}
		});

		// Non-button types start hidden. The prompt assignments overwrite each other in order, so
		// an alarm with both wifi flags shows the run-to text until the first tick replaces it.
		if (this.alarm.dismissType.isDismissButton()) {
			this.dismissButton.setVisibility(View.VISIBLE);
			this.dismissEnabled = true;
		} else {
			if (this.alarm.dismissType.isPebble())
				this.alertButtonText.setText(getString(R.string.dismiss_command_pebble));
			if (this.alarm.dismissType.isRunFromWifi())
				this.alertButtonText.setText("Move away from your Wifi router");
			if (this.alarm.dismissType.isRunToWifi())
				this.alertButtonText.setText("Go to your Wifi router");
			this.dismissEnabled = false;
			this.dismissButton.setVisibility(View.INVISIBLE);
		}

		// Fills the title at once instead of waiting a second for the first tick.
		updateTimeDisplay();
	}

	/**
	 * Do common snooze tasks
	 */
	private void snooze() {
		// Minutes from the snooze_duration preference, 10 by default; 10 minutes adds 600000 ms to
		// the current time.
		int snoozeMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("snooze_duration", "10"));
		final long snoozeTime = System.currentTimeMillis() + (1000 * 60 * snoozeMinutes);
		AlarmScheduler.setSnooze(this, this.alarm.id, snoozeTime);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

		String title = getString(R.string.alarm_notify_snooze_label, this.alarm.getLabel(this));

		// Tapping the notification opens AlarmAlert with the snoozeDismiss action, the same action
		// string that onCreate and onNewIntent test for.
		Intent cancelSnooze = new Intent(this, AlarmAlert.class);
		cancelSnooze.setAction("com.alnefen.goobalarm.snoozeDismiss");
		cancelSnooze.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", this.alarm);

		// The alarm id as request code with FLAG_UPDATE_CURRENT gives one pending intent per alarm
		// whose extras are replaced on each snooze.
		PendingIntent cancelSnoozePending = PendingIntent.getActivity(this, this.alarm.id, cancelSnooze, PendingIntent.FLAG_UPDATE_CURRENT);
		String notifyText = getString(R.string.alarm_notify_snooze_text, AlarmScheduler.formatCalendarTime(this, c));
		int icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.drawable.stat_notify_alarm_grey : R.drawable.stat_notify_alarm;

		Notification n = AlarmScheduler.buildNotification(icon, title, this.alarm.alarmTime, this, notifyText, cancelSnoozePending, true);
		// Ongoing and no-clear flags keep the snooze notice from being swiped away.
		n.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		n.defaults |= Notification.DEFAULT_LIGHTS;

		NotificationManager nm = getNotificationManager();
		String notificationTag = "com.alnefen.goobalarm";
		int alarmId = this.alarm.id;
		// Tag plus alarm id identify the notification, so cancelling first replaces any earlier
		// one for this alarm.
		nm.cancel(notificationTag, alarmId);
		nm.notify(notificationTag, alarmId, n);

		String snoozeMessage = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
		AlarmLog.log(snoozeMessage);

		// Notify the user that the alarm has been snoozed.
		Toast.makeText(this, snoozeMessage, Toast.LENGTH_LONG).show();
		// Stops the sound and the timer before counting the snooze; setupViews and onResume
		// compare the new count against snooze_maximum.
		Intent alarmKlaxon = new Intent("com.alnefen.goobalarm.ALARM_ALERT");
		alarmKlaxon.setClass(this, AlarmKlaxon.class);
		this.stopService(alarmKlaxon);
		handler.removeCallbacks(updateTimeTask);
		AlarmApplication a = ((AlarmApplication) getApplication());
		// Increment the number of times we have snoozed
		a.setSnoozeCounter(a.getSnoozeCounter() + 1);

		finish();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void blockHomeKey() {
		getWindow();
	}

	public void showInterstitial() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			// Read by onResume to decide whether to open AlarmClock after the ad closes.
			interstitialShown = true;
			interstitialAd.show();
		}
	}

	/**
	 * Inflates the clock of the current clock style into the clock view.
	 */
	protected void inflateClock() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Any face outside the clockLayouts table falls back to layout 0, so a stored index past
		// the end of the table still inflates a clock.
		if (this.clockStyle < 0 || this.clockStyle >= AlarmClock.clockLayouts.length) {
			this.clockStyle = 0;
		}

		ViewGroup vg = (ViewGroup) findViewById(R.id.clockView);
		inflater.inflate(AlarmClock.clockLayouts[this.clockStyle], vg);
		View widget = findViewById(R.id.clock);
		// Only a DigitalClock widget is switched to alert mode; other clock layouts are left as
		// inflated.
		if (widget instanceof DigitalClock) {
			((DigitalClock) widget).setAlertMode();
		}
	}

	protected void openAlarmClock() {
		Intent clockIntent = new Intent(this, AlarmClock.class);
		startActivity(clockIntent);
	}

	/*
	 * Volume, camera and focus keys snooze or dismiss the alarm, depending on
	 * the volume button setting.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// All four keys are consumed on both down and up, so they never reach the default volume
		// handling; actions fire only on up.
		int action = event.getAction();
		boolean hit = (action == KeyEvent.ACTION_UP);
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (hit) {
				switch (volumeButtonSetting) {
				// Setting 1 snoozes, 2 dismisses; any other value, or a disabled action, just
				// swallows the key.
				case 1:
					if (this.snoozeEnabled)
						snooze();
					break;
				case 2:
					if (this.dismissEnabled) {
						dismiss(false);
						return true;
					}
					break;
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	protected void stopPebble() {
	}

	protected void startPebble() {
		if (this.pebbleConnected == false) {
		} else {
			AlarmLog.logMessage("Start pebble");
		}
	}

	public void initPebble() {
	}

	public void checkPebble() {
		if (this.pebbleConnected == false) {
		}
	}

	@Override
	public void onAttachedToWindow() {
		// blockHomeKey is called only below API 14 when alarm_block_home_key is set; any failure
		// is logged.
		boolean blockHomeKey = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alarm_block_home_key", false);
		if (blockHomeKey) {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					blockHomeKey();
			} catch (Exception e) {
				AlarmLog.logError("home button", e);
			}
		}
		super.onAttachedToWindow();
	}

	/**
	 * The back button is ignored while the alarm is showing.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle bundle) {
		AlarmScheduler.init();
		super.onCreate(bundle);
		this.startDate = new Date();
		this.interstitialShown = false;
		this.wifiLostTime = Long.MAX_VALUE;
		this.elapsedSeconds = 0;
		this.zeroSignalCount = 0;
		this.viewingAd = false;
		this.wifiFound = false;
		this.alarmDismissed = false;

		// The log lines below read alarm.id and alarm.vibrate, so onCreate expects this extra to
		// be present.
		this.alarm = getIntent().getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob");

		// The intent could be either from snoozing or from alarm handling
		this.snoozeDismiss = "com.alnefen.goobalarm.snoozeDismiss".equals(getIntent().getAction());

		AlarmLog.log("AlarmAlertFullScreen::onCreate snoozeDismiss " + this.snoozeDismiss + " alarm " + this.alarm.id);
		AlarmLog.log("AlarmAlertFullScreen::onCreate vibrate " + this.alarm.vibrate + " id " + this);

		// Defaults to 2 (dismiss); a value that is not a number throws NumberFormatException.
		this.volumeButtonSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("volume_button_setting", "2"));
		this.blockForceClose = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alarm_block_force_close", false);

		// Must come before setContentView in setupViews, as the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Shows over the lock screen; the screen_off extra keeps the screen from being turned on
		// and held on.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		if (!getIntent().getBooleanExtra("screen_off", false)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			AlarmLog.logMessage("AlarmAlertFullScreen::Do not turn on the screen.");
		}
		try {
			WindowManager.LayoutParams wl = window.getAttributes();
			// A failure here is ignored.
			wl.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			window.setAttributes(wl);
		} catch (Exception e) {
		}

		// Needs this.alarm and the window flags already set; it also sets the dismiss and snooze
		// buttons that the tick uses.
		setupViews();

		// Register to get the alarm killed intent.
		registerReceiver(this.alarmKilledReceiver, new IntentFilter("com.alnefen.goobalarm.alarm_killed_goob"));
		// Removing first ensures at most one tick is queued.
		this.handler.removeCallbacks(this.updateTimeTask);
		this.handler.postDelayed(this.updateTimeTask, 1000);
		AlarmApplication a = ((AlarmApplication) getApplication());

		a.setDismissWindowPaused(false);
		// Read once here; the tick uses it to pick the dismiss text.
		this.proVersion = a.isFullVersionActive();
		if (!a.isFullVersionActive()) {
			// Free version only: the ad starts loading now so dismiss can show it if loading has
			// finished by then.
			this.interstitialAd = new InterstitialAd(this);
			this.interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest = new AdRequest.Builder().build();
			this.interstitialAd.loadAd(adRequest);
		}

		if (!a.isFullVersionActive()) {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adview_layout);

			AlarmLog.logMessage("AlarmAlertFullScreen::onCreate Adview layout is null");
		}

		if (this.alarm != null && this.alarm.dismissType.isPebble())
			initPebble();
	}

	@Override
	public void onDestroy() {
		AlarmLog.log("AlarmAlertFullScreen.onDestroy() " + this);

		if (this.adView != null) {
			this.adView.destroy();
			this.adView = null;
		}

		// Pairs with the registration in onCreate; each instance unregisters its own receiver.
		unregisterReceiver(this.alarmKilledReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Resets state and applies the new intent's alarm; prompts show 0% until the first tick
		// reads a real value.
		this.startDate = new Date();
		this.wifiLostTime = Long.MAX_VALUE;
		this.elapsedSeconds = 0;
		this.zeroSignalCount = 0;
		this.viewingAd = false;
		this.wifiFound = false;
		this.alarmDismissed = false;
		AlarmApplication a = ((AlarmApplication) getApplication());

		a.setDismissWindowPaused(false);

		AlarmLog.log("AlarmAlert.OnNewIntent() SHOULD NOT HAPPEN *****************");
		AlarmLog.log("AlarmAlert.OnNewIntent() SHOULD NOT HAPPEN *****************");
		AlarmLog.logMessage("AlarmAlert.OnNewIntent() SHOULD NOT HAPPEN *****************");
		AlarmLog.log("AlarmAlert.OnNewIntent() SHOULD NOT HAPPEN *****************");
		AlarmLog.log("AlarmAlert.OnNewIntent() SHOULD NOT HAPPEN *****************");

		this.alarm = intent.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob");

		// The intent could be either from snoozing or from alarm handling
		this.snoozeDismiss = "com.alnefen.goobalarm.snoozeDismiss".equals(intent.getAction());

		// With no alarm in the intent, the buttons and timer are left as they were.
		if (this.alarm != null) {
			AlarmLog.log("onCreate onReceive " + this.snoozeDismiss + " alarm " + this.alarm.id);

			updateTimeDisplay();

			if (this.alarm.dismissType.isDismissButton()) {
				this.dismissButton.setVisibility(View.VISIBLE);
				this.dismissEnabled = true;
			} else {
				if (this.alarm.dismissType.isPebble())
					this.alertButtonText.setText(getString(R.string.dismiss_command_pebble));
				if (this.alarm.dismissType.isRunToWifi() && !this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_to, 0, this.alarm.wifiStrength));
				if (!this.alarm.dismissType.isRunToWifi() && this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_from, 0, this.alarm.wifiWeakness));
				if (this.alarm.dismissType.isRunToWifi() && this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_to_from, 0, this.alarm.wifiWeakness, this.alarm.wifiStrength));

				this.dismissEnabled = false;
				this.dismissButton.setVisibility(View.INVISIBLE);
			}

			if (this.alarm.dismissType.isSnoozeSelected()) {
				this.snoozeButton.setVisibility(View.VISIBLE);
				this.snoozeEnabled = true;
			} else {
				this.snoozeButton.setVisibility(View.INVISIBLE);
				this.snoozeEnabled = false;
			}

			this.handler.removeCallbacks(this.updateTimeTask);
			this.handler.postDelayed(this.updateTimeTask, 1000);
		} else {
			AlarmLog.log("onCreate onReceive " + this.snoozeDismiss + " alarm ");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AlarmLog.log("AlarmAlertFullScreen.onPause() " + this);

		// stop the timer, onResume() restarts it
		this.handler.removeCallbacks(this.updateTimeTask);
		// Clearing these means the 5-second delay, the 10-second loss window and the zero count
		// all start over after resume.
		this.wifiLostTime = Long.MAX_VALUE;
		this.elapsedSeconds = 0;

		this.zeroSignalCount = 0;
		this.wifiFound = false;
		stopPebble();
		((AlarmApplication) getApplication()).setDismissWindowPaused(true);
	}

	@Override
	protected void onResume() {
		AlarmLog.log("onResume " + this);
		super.onResume();
		AlarmApplication app = (AlarmApplication) getApplication();
		// Reached after dismiss left the activity open for an ad; the alert is not set up again.
		if (this.alarmDismissed) {
			if (interstitialShown) {
				openAlarmClock();
			}
			// don't resume the alert if it has been dismissed
			finish();
		} else {
			app.setDismissWindowPaused(false);
			// if wifi is disabled turn it on for wifi detection
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Wifi is switched on for detection, and wifiWasDisabled lets dismiss switch it off
			// again. A later resume that finds wifi on keeps the flag.
			if (wifi != null) {
				if (!wifi.isWifiEnabled()) {
					wifi.setWifiEnabled(true);
					wifiWasDisabled = true;
				}
			} else {
				// With no WifiManager the flag is cleared, so dismiss does not switch wifi off.
				wifiWasDisabled = false;
			}
			AlarmLog.log("AlarmAlertFullScreen.onResume() " + this);
			this.wifiLostTime = Long.MAX_VALUE;
			this.elapsedSeconds = 0;
			this.zeroSignalCount = 0;
			this.viewingAd = false;
			this.wifiFound = false;
			this.handler.removeCallbacks(this.updateTimeTask);
			this.handler.postDelayed(this.updateTimeTask, 1000);
			// Clearing this and hiding the button again means wifi dismiss conditions must be met
			// again after every resume.
			this.dismissShown = false;
			AlarmScheduler.updateStatusBarIcon(this, null);

			if (this.alarm.dismissType.isDismissButton()) {
				this.dismissButton.setVisibility(View.VISIBLE);
				this.dismissEnabled = true;
			} else {
				if (this.alarm.dismissType.isPebble())
					this.alertButtonText.setText(getString(R.string.dismiss_command_pebble));
				if (this.alarm.dismissType.isRunToWifi() && !this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_to, 0, this.alarm.wifiStrength));
				if (!this.alarm.dismissType.isRunToWifi() && this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_from, 0, this.alarm.wifiWeakness));

				if (this.alarm.dismissType.isRunToWifi() && this.alarm.dismissType.isRunFromWifi())
					this.alertButtonText.setText(getString(R.string.alertButton_command_to_from, 0, this.alarm.wifiWeakness, this.alarm.wifiStrength));

				this.dismissEnabled = false;
				this.dismissButton.setVisibility(View.INVISIBLE);
			}

			// Same limit rule as setupViews. The label already ends with a count from an earlier
			// rewrite, so only that last word is replaced, e.g. "Snooze 2" becomes "Snooze 1".
			if (this.alarm.dismissType.isSnoozeSelected()) {
				String snoozeMaximumText = PreferenceManager.getDefaultSharedPreferences(this).getString("snooze_maximum", "1");
				int snoozeMaximum = new Integer(snoozeMaximumText);
				int snoozeCtr = app.getSnoozeCounter();
				if (snoozeCtr >= snoozeMaximum && snoozeMaximum != 0) {
					// SNOOZE LIMIT REACHED
					this.snoozeButton.setVisibility(View.INVISIBLE);
					this.snoozeEnabled = false;
				} else {
					this.snoozeButton.setVisibility(View.VISIBLE);
					this.snoozeEnabled = true;
					if (snoozeMaximum != 0) {
						// replace the last word of the label with the snoozes left
						String text = this.snoozeButton.getText().toString();

						if (text != null) {
							int space = text.lastIndexOf(" ");
							if (space != -1) {
								text = text.substring(0, space);
								this.snoozeButton.setText(text + " " + (snoozeMaximum - snoozeCtr));
							}
						}
					}
				}
			} else {
				this.snoozeButton.setVisibility(View.INVISIBLE);
				this.snoozeEnabled = false;
			}
		}
		if (this.alarm != null && this.alarm.dismissType.isPebble()) {
			startPebble();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Also cancels the tick here, in addition to onPause.
		this.handler.removeCallbacks(this.updateTimeTask);
		AlarmLog.log("AlarmAlertFullScreen.onStop() " + this);
	}

	/**
	 * Set in onResume and read in dismiss.
	 */
	protected boolean wifiWasDisabled = false;
	/**
	 * True when opened with the snoozeDismiss action; a user dismiss then passes -1 to
	 * AlarmScheduler.setSnooze.
	 */
	protected Boolean snoozeDismiss = false;
	/**
	 * Comes from the intent extra in onCreate and is replaced in onNewIntent.
	 */
	protected Alarm alarm = null;

	protected boolean proVersion = false;
	// when the alert was created
	private Date startDate;

	/**
	 * From alarm_block_force_close; when true, dismiss leaves wifi on even if this screen switched
	 * it on.
	 */
	private boolean blockForceClose;
}
