/*
 * Runs as a foreground service that sounds and vibrates one alarm until it is stopped, replaced,
 * timed out or interrupted by a call. onStartCommand takes the alarm from the intent, or from the
 * application after a sticky restart. It then shows the ongoing notification and calls play, which
 * starts audio, vibration, a once-a-second ticker and a delayed killer message. The ticker ramps
 * the volume, holds the stream volume, applies the pickup mute that the accelerometer callback
 * triggers and reopens the full-screen window. play and onDestroy call stop to tear these down;
 * the killer and the phone listener end the service by broadcasting a kill and calling stopSelf.
 */
package com.alnefen.goobalarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages playing alarm and vibrating the device.
 */
public class AlarmKlaxon extends Service implements SensorEventListener {

    /**
     * Vibration pattern of 500 ms off, then 500 ms on; vibrate(pattern, 0) repeats it from index 0
     * until it is cancelled.
     */
    private static final long[] vibratePattern = new long[] { 500, 500 };

    /**
     * Set at the end of play and cleared by stop; stop releases the player and cancels the
     * vibrator only while it is set.
     */
    private boolean alarmRunning = false;
    /**
     * Ticker ticks since vibration was last started or cancelled; once it passes 15 the ticker
     * issues the pattern again.
     */
    private long vibrateTicks = 0;
    private Vibrator vibrator = null;
    private Alarm alarm;
    /**
     * Wall-clock time when play began; scheduleForceCloseAlarms counts a 300-second window from
     * it.
     */
    private long dismissStartMillis = 0;
    /**
     * Set at the end of play; broadcastAlarmKilled reports the running time measured from it.
     */
    private long alertStartMillis;
    private TelephonyManager telephonyManager;

    /**
     * Two service PendingIntents that share request code 0 but have different actions, so the
     * system keeps them apart; onCreate builds both, and play and scheduleForceCloseAlarms cancel
     * or set them as a pair.
     */
    PendingIntent forceCloseIntent1 = null;
    PendingIntent forceCloseIntent2 = null;

    /**
     * Rounded accelerometer reading taken as the resting position; null means it has not been
     * captured yet, and onCreate and onDestroy reset it.
     */
    private Integer baselineZ = null;
    private Integer baselineX = null;
    private Integer baselineY = null;

    /**
     * -1 means the pickup mute has not fired; a shake sets it to 1 and the ticker adds one per
     * second, muting sound and vibration while it lies strictly between 0 and mutePickupPeriod.
     * Only onCreate and onDestroy set it back to -1, so the mute happens at most once per alarm
     * service.
     */
    private int muteState = -1;
    /**
     * Readings counted since registration; the first six are skipped, so the baseline comes from
     * the seventh.
     */
    private int sensorSamples = 0;
    /**
     * Call state read just after play; the ticker keeps in-call volume while it is not idle, and
     * the phone listener ignores a change to this same state.
     */
    private int callStateAtStart;
    /**
     * Units added to volumeLevel each tick: 30 divided by the crescendo length, or 0 for no
     * crescendo, in which case the ticker pins volumeLevel at 100.
     */
    private float volumeStep = 0;
    private float volumeLevel = 0;
    private int originalVolume = 0; // system original volume -- set on each play()

    private int mutePickupPeriod = 30; // seconds to stay muted after the device is picked up
    private int shakeCount = 0; // counts the number of transitions for the accelerometer
    private static String tag;

    private boolean killerPaused = false; //this gets set when timeout is cancelled

    // this lets me restore the dismiss window and reset its timeout
    private int dismissWindowTicks = 0;

    /**
     * Both are read from preferences in onCreate; blockHomeKey enables the dismiss-window restore
     * in the ticker, and blockForceClose enables the AlarmManager cleanup alarms.
     */
    private boolean blockHomeKey = false;
    private boolean blockForceClose = false ;

    
    /**
     * Handles the delayed message 1000 that startKillerTimer posts with the alarm in obj;
     * cancelKiller removes it by the same code.
     */
    private Handler killerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1000) {
                return;
            }
            AlarmLog.logMessage("*********** Alarm killer triggered ***********");
            // If the preference cannot be read, the timeout stays enabled.
            boolean enabled = true;
            try {
                SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(AlarmKlaxon.this);
                enabled = prefs.getBoolean("alarm_timeout_key", true);
            } catch (Exception ex) {
                AlarmLog.logError("AlarmKlaxon timeout pref error", ex);
            }
            // With the timeout on, the alarm is reported killed and the service ends, and
            // onDestroy schedules the force-close alarms. With it off, the alarm keeps sounding,
            // the alarms are scheduled now, and killerPaused stops onDestroy from scheduling them
            // a second time.
            if (enabled) {
                Alarm alarm = (Alarm) msg.obj;
                broadcastAlarmKilled(alarm);
                stopSelf();
            } else {
                scheduleForceCloseAlarms();
                killerPaused = true;
            }
        }
    };
    
    /**
     * Bound to the looper of the thread that builds the service; it carries the volume ticker.
     */
    private Handler uiHandler = new Handler();
    
    // Adjusts volume and vibration once a second
    private Runnable volumeTicker = new Runnable() {
        public void run() {
            // Puts the alarm stream back to the level captured in play if something changed it; an
            // original level of 0 is never enforced.
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                if (actualVolume != originalVolume && originalVolume != 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
                }
            }
            // Example: a crescendo of 60 gives a step of 0.5, so volumeLevel passes 30 after about
            // 60 ticks.
            volumeLevel += volumeStep;
            if (volumeStep == 0) {
                volumeLevel = 100;
            }
            vibrateTicks++;
            // The mute counter only advances once a shake has started it.
            if (muteState != -1) {
                muteState++;
            }
            if (mediaPlayer != null) {
                if (muteState > 0 && muteState < mutePickupPeriod && mutePickupPeriod != 0) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                } else if (callStateAtStart != TelephonyManager.CALL_STATE_IDLE) {
                    // The in-call alarm keeps the low volume that play() gave it.
                    mediaPlayer.setVolume(0.125f, 0.125f);
                } else if (volumeLevel > 30.0) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    // Maps levels 0 to 30 onto a logarithmic curve: level 0 gives 10^-3 = 0.001,
                    // level 20 gives 0.1, and level 30 would give 1.0.
                    float vol = (float) (Math.pow(10.0, (-30.0 + volumeLevel) / 10.0));
                    mediaPlayer.setVolume(vol, vol);
                }
            }
            if (vibrator != null) {
                // While muted, a running vibration is cancelled and its counter held at 0;
                // otherwise the pattern restarts every 16 ticks, about every 16 seconds.
                if (muteState > 0 && muteState < mutePickupPeriod && mutePickupPeriod != 0) {
                    if (alarm != null && alarm.vibrate) {
                        vibrator.cancel();
                        vibrateTicks = 0;
                    }
                } else if (vibrateTicks > 15 && alarm != null && alarm.vibrate) {
                    vibrator.vibrate(vibratePattern, 0);
                    vibrateTicks = 0;
                }
            }
            if (blockHomeKey) {
                AlarmApplication app = (AlarmApplication) getApplication();
                AlarmLog.logMessage("AlarmKlaxon isDismissWindowPaused:" + app.isDismissWindowPaused());
                // While the window stays paused, the counter cycles -1, 0, 1, so the full-screen
                // window is restarted every third tick. Resuming the window resets it to 0.
                if (app.isDismissWindowPaused() && dismissWindowTicks > 0 && alarm != null) {
                    AlarmLog.logMessage("AlarmKlaxon startDismissWindow again!");
                    dismissWindowTicks = -1;
                    restoreDismissWindow(alarm);
                } else {
                    if (app.isDismissWindowPaused()) {
                        dismissWindowTicks++;
                    } else {
                        dismissWindowTicks = 0;
                    }
                }
            }
            
            // Reposts itself each second until stop or onDestroy removes the callback.
            uiHandler.postDelayed(this, 1000);
        }
    };

    private MediaPlayer mediaPlayer;


    /**
     * Accuracy changes are ignored; detection uses only the raw values.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event == null || event.values == null) {
                return;
            }
            // Only readings with at least three axes count.
            if (event.values.length > 2) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                if (sensorSamples > 5) {
                    if (baselineZ == null) {
                        baselineZ = Math.round(z);
                        baselineY = Math.round(y);
                        baselineX = Math.round(x);
                    } else {
                        // Sum of the rounded per-axis distances from the baseline: a baseline of
                        // (0, 0, 10) and a reading of (2, 1, 8) give r = 2 + 1 + 2 = 5, which is
                        // above the threshold of 3.
                        int r = Math.abs(Math.round(z) - baselineZ)
                                + Math.abs(Math.round(y) - baselineY)
                                + Math.abs(Math.round(x) - baselineX);
                        // shakeCount holds the current run of readings beyond the threshold; any
                        // quiet reading resets it, so five in a row trigger the mute.
                        if (r > 3 && muteState == -1) {
                            shakeCount++;
                        } else {
                            shakeCount = 0;
                        }
                        if (r > 3 && muteState == -1 && shakeCount > 4) {
                            Toast.makeText(AlarmKlaxon.this,
                                    getString(R.string.mute_toast, mutePickupPeriod),
                                    Toast.LENGTH_LONG).show();
                            // Starts the mute and unregisters the listener, so a later shake
                            // cannot trigger it again.
                            muteState = 1;
                            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                            if (sensorManager != null && accelerometer != null) {
                                sensorManager.unregisterListener(this);
                                accelerometer = null;
                                AlarmLog.log("AlarmKlaxon::onSensorChanged() sensorManager.unregisterListener");
                            }
                        }
                    }
                }
                sensorSamples++;
            }
        } catch (Exception oops) {
            // Any exception from a reading is logged so it does not leave the callback.
            AlarmLog.log("AlarmKlaxon::onSensorChanged " + oops.getLocalizedMessage());
        }
    }

    /**
     * Binding is not supported; the service is driven only by start commands.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        AlarmLog.logMessage("AlarmKlaxon::onCreate");
        dismissWindowTicks = 0;

        // Built once per service instance, so play and scheduleForceCloseAlarms set and cancel the
        // same pair.
        Intent addDeleteAlarms = new Intent(this, ForcedCloseCleanupService.class);
        addDeleteAlarms.setAction("addDeleteForceClose1");
        forceCloseIntent1 = PendingIntent.getService(this, 0, addDeleteAlarms, 0);
        addDeleteAlarms = new Intent(this, ForcedCloseCleanupService.class);
        addDeleteAlarms.setAction("addDeleteForceClose2");
        forceCloseIntent2 = PendingIntent.getService(this, 0, addDeleteAlarms, 0);

        /* Listen for incoming calls to kill the alarm. */
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // phoneListener gets call-state changes until onDestroy unregisters it.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The CPU wake lock is held from creation until the end of onDestroy.
        WakeLockManager.acquireCpuWakeLock(this);

        try {
            SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
            mutePickupPeriod = prefs.getInt("mute_pickup_period",30);
            // A pickup period of 0 or less turns the accelerometer mute off entirely.
            if (mutePickupPeriod > 0) {
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = findAccelerometer(sensorManager);
                // Without an accelerometer, muteState stays -1 and the pickup mute never happens.
                if (accelerometer != null) {
                    baselineZ = null;
                    muteState = -1;
                    sensorSamples = 0;
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            blockHomeKey = prefs.getBoolean("alarm_block_home_key",false);
            blockForceClose = prefs.getBoolean("alarm_block_force_close",false);

        } catch (Exception ex) {
            // Failures here are only logged; any field not reached keeps its initial value.
            AlarmLog.log(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        // stop releases audio and vibration and removes the killer message and ticker before the
        // listeners are detached.
        stop();
        // Stop listening for incoming calls.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        uiHandler.removeCallbacks(volumeTicker);
        // A paused killer already scheduled the force-close alarms, so they are not set again
        // here.
        if (! killerPaused) {
            scheduleForceCloseAlarms();
        }

        try {
            AlarmApplication app = (AlarmApplication) getApplication();
            // Clears the stored alarm, so a later restart with a null intent finds nothing and
            // stops.
            app.setCurrentAlarm(null);
            if (mutePickupPeriod > 0) {
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (sensorManager != null && accelerometer != null) {
                    sensorManager.unregisterListener(this);
                    accelerometer = null;
                    AlarmLog.log("AlarmKlaxon::onDestroy() sensorManager.unregisterListener");
                }
                sensorSamples = 0;
                muteState = -1;
                baselineZ = null;
            }
        } catch (Exception ex) {
            AlarmLog.log(ex.getLocalizedMessage());
        }
        // Released last, after all other teardown.
        WakeLockManager.releaseCpuWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AlarmLog.logMessage("AlarmKlaxon::onStartCommand " + intent + " flags " + flags + " startid " + startId);
        // Each start resets the dismiss-window counter.
        dismissWindowTicks = 0;

        Alarm intentAlarm = null;

        // A null intent means the system restarted the sticky service; the alarm that play saved
        // in the application is used instead.
        if (intent == null) {
            try {
                AlarmApplication app = (AlarmApplication) getApplication();
                intentAlarm = app.getCurrentAlarm();
                // If no alarm was stored, serialize throws into the catch and intentAlarm stays
                // null.
                AlarmLog.logMessage("AlarmKlaxon from previous alarm " + intentAlarm.serialize());
            } catch (Exception ex) {
                AlarmLog.logError("AlarmKlaxon::onStartCommand app", ex);
            }
        } else {
            intentAlarm = (Alarm) intent.getParcelableExtra("com.alnefen.goobalarm.intent.extra.alarm_goob");
            AlarmLog.logMessage("AlarmKlaxon from intent alarm " + (intentAlarm == null ? null : intentAlarm.serialize()));
        }

        // No alarm, tell system not to restart us.
        if (intentAlarm == null) {
            AlarmLog.logMessage("AlarmKlaxon failed to parse the alarm from the intent or previous alarm");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A new alarm replaces the one already sounding: the old one is reported killed, and play
        // then stops it.
        if (alarm != null) {
            // Fire a message and stop the alarm
            broadcastAlarmKilled(alarm);
        }
        alarm = intentAlarm;

        /* set the notification to be a foreground notification */
        showForegroundNotification(alarm);

        play(alarm);

        // Captured after play, which makes its own call-state check to choose the in-call sound.
        callStateAtStart = telephonyManager.getCallState();

        // START_STICKY asks the system to restart the service with a null intent if its process is
        // killed.
        return START_STICKY;
    }

    private void showForegroundNotification(Alarm alarm) {

        // Intent to launch AlarmAlert activity
        Intent cancelIntent = new Intent(this, AlarmAlert.class);
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cancelIntent.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
        // The alarm id is the request code, so each alarm gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        PendingIntent intent =
                PendingIntent.getActivity(this, alarm.id, cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String label = alarm.getLabel(this);

        int iconResource;
        // Devices older than Ice Cream Sandwich get the grey icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            iconResource = R.drawable.stat_notify_alarm_grey;
        } else {
            iconResource = R.drawable.stat_notify_alarm;
        }

        // Create a notification to launch the alarm screen
        Notification notification = AlarmScheduler.buildNotification(iconResource,
                label,
                alarm.alarmTime,
                this,
                this.getString(R.string.alarm_notify_text),
                intent,
                true);
        // The ongoing and no-clear flags keep the notification from being dismissed while the
        // alarm sounds.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        notification.defaults |= Notification.DEFAULT_LIGHTS;


        // Remove any notification with the same id before going to the foreground
        getNotificationManager(this).cancel(alarm.id);

        // Uses the same id that was just cancelled, so the foreground notification takes that
        // slot.
        startForeground(alarm.id, notification);
    }

    private void scheduleForceCloseAlarms() {
        // Seconds left of the 300-second window from play: 120 s elapsed leaves 180; 400 s elapsed
        // gives -100, which becomes 5.
        int secondsLeft = (int)(300L - ((new Date().getTime() - dismissStartMillis) / 1000));
        if (secondsLeft < 0) {
            secondsLeft = 5;
        }
        Calendar forceCloseTime = Calendar.getInstance();
        forceCloseTime.setTimeInMillis(new Date().getTime());
        forceCloseTime.add(Calendar.SECOND, secondsLeft);

        // Scheduled only when force-close blocking is on and onCreate has built both intents.
        if (blockForceClose && forceCloseIntent1 != null && forceCloseIntent2 != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The second alarm fires 180 s after the first.
            alarmManager.set(AlarmManager.RTC_WAKEUP, forceCloseTime.getTimeInMillis(), forceCloseIntent1);
            forceCloseTime.add(Calendar.SECOND, 180);
            alarmManager.set(AlarmManager.RTC_WAKEUP, forceCloseTime.getTimeInMillis(), forceCloseIntent2);
        }
    }

    private void broadcastAlarmKilled(Alarm alarm) {
        // Minutes since play finished, rounded: 90 seconds gives 1.5, which rounds to 2.
        int minutesRunning = (int) Math.round(((System.currentTimeMillis() - alertStartMillis) / 60000.0));
        Intent alarmIntent = new Intent("com.alnefen.goobalarm.alarm_killed_goob");
        alarmIntent.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
        alarmIntent.putExtra("com.alnefen.goobalarm.alarm_killed_timeout_goob", minutesRunning);
        sendBroadcast(alarmIntent);
    }

    private void cancelKiller() {
        killerHandler.removeMessages(1000); //values must match
    }

    /** Play the alarm alert. */
    private void play(Alarm alarm) {

        // Remember the alarm so it can be recovered if the service is restarted
        AlarmApplication app = (AlarmApplication) getApplication();
        app.setCurrentAlarm(alarm);

        volumeLevel = 0;
        volumeStep = 0;
        dismissStartMillis = new Date().getTime();
        // A crescendo of 0 leaves volumeStep at 0, which means full volume from the first tick.
        if (alarm.crescendo != 0) {
            volumeStep = (float) (30.0 / alarm.crescendo);
        }

        // Make sure we are stop before starting
        stop();

        // Captured after stop, so the ticker can restore this level every second.
        originalVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_ALARM);
        AlarmLog.logMessage("AlarmKlaxon.play() " + alarm.id + " alert " + alarm.alert);

        // A silent alarm skips audio but still vibrates, ticks and arms the killer.
        if (!alarm.silent) {
            Uri alert;
            // A chosen media file takes precedence over the alert URI.
            if (alarm.mediaFile != null) {
                alert = alarm.mediaFile;
            } else {
                alert = alarm.alert;
            }

            // Use the fallback ringtone.
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                AlarmLog.logMessage("Using default alarm: " + alert.toString());
            }

            mediaPlayer = new MediaPlayer();
            // On a playback error the player is released and the field set to null, so the ticker
            // and stop skip it.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AlarmLog.log("Error occurred while playing audio.");
                    mp.stop();
                    mp.release();
                    mediaPlayer = null;
                    return true;
                }
            });

            try {
                // Check if we are in a call. If we are, use the in-call alarm
                // resource at a low volume to not disrupt the call.
                if (telephonyManager.getCallState()
                        != TelephonyManager.CALL_STATE_IDLE) {
                    AlarmLog.logMessage("Using the in-call alarm");
                    mediaPlayer.setVolume(0.125f, 0.125f);
                    playRawResource(getResources(), mediaPlayer, R.raw.in_call_alarm);
                } else {
                    mediaPlayer.setDataSource(AlarmKlaxon.this, alert);
                }
                // Both sources go through the same start path, which leaves the player idle when
                // the alarm stream is at 0.
                startAlarmPlayback(mediaPlayer);
            } catch (Exception ex) {
                AlarmLog.logMessage("Using the fallback ringtone HERE");
                // Use the fallback ringtone.
                try {
                    // Must reset the media player to clear the error state.
                    mediaPlayer.reset();
                    // The fallback reuses the in-call resource at whatever volume the reset player
                    // has.
                    playRawResource(getResources(), mediaPlayer, R.raw.in_call_alarm);
                    startAlarmPlayback(mediaPlayer);
                } catch (Exception e) {
                    // At this point we just don't play anything.
                    AlarmLog.logError("Failed to play fallback ringtone", e);
                }
            }
        }

        /* Start or stop the vibrator */
        if (alarm.vibrate) {
            if (vibrator != null) {
                vibrator.vibrate(vibratePattern, 0);
                vibrateTicks = 0;
            }
        } else {
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrateTicks = 0;
        }

        // Any pending tick is removed before posting, so only one ticker chain runs.
        uiHandler.removeCallbacks(volumeTicker);
        uiHandler.postDelayed(volumeTicker, 1000);

        // Start the killer timer
        startKillerTimer(alarm);

        /* Reset the forced-close cleanup alarms */
        if (blockForceClose && forceCloseIntent1 != null && forceCloseIntent2 != null) {
            // Pending cleanup alarms are cancelled before ForcedCloseSetupTask runs with the new
            // alarm; a failure in either step is logged and does not stop play.
            try {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(forceCloseIntent1);
                alarmManager.cancel(forceCloseIntent2);
            } catch (Exception e) {
                AlarmLog.logError("addForceCloseError 1", e);
            }
            try {
                new ForcedCloseSetupTask(this).execute(alarm);
            } catch (Exception e) {
                AlarmLog.logError("addForceCloseError 2", e);
            }

        }
        // Marks the alarm as running, so the next stop releases the player and vibrator.
        alarmRunning = true;
        alertStartMillis = System.currentTimeMillis();

    }

    private void startAlarmPlayback(MediaPlayer player) throws IOException {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // With the alarm stream at 0 the player is neither prepared nor started, so no sound
        // plays.
        if (alarmVolume != 0 ) {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            // With a crescendo the player starts silent and the ticker raises its volume.
            if (volumeStep != 0) {
                player.setVolume(0, 0);
            }
            player.setLooping(true);
            player.prepare();
            player.start();
        }
    }

    private void playRawResource(Resources resources, MediaPlayer player, int resourceId) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(resourceId);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            // The descriptor is closed once the player has been given its offset and length.
            afd.close();
        }
    }

    /**
     * Starts the timer that silences the alarm if the user has not stopped
     * it manually.
     *
     * @param alarm Information about the alarm instance needed for logging
     */
    private void startKillerTimer(Alarm alarm) {
        // A fresh timer clears the paused state.
        killerPaused = false;

        // Kill service if it runs past 10 minutes
        killerHandler.sendMessageDelayed(killerHandler.obtainMessage(1000, alarm), 1 * 60 * 10000);
    }

    /* Restore the dismiss window to the screen */
    private void restoreDismissWindow(Alarm alarm) {
        try {
            Intent dismiss = new Intent(this, AlarmAlertFullScreen.class);
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP brings an
            // existing instance of the window to the top of its task instead of stacking another
            // one.
            dismiss.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dismiss.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", alarm);
            startActivity(dismiss);
        } catch (Exception ex) {
            // Failures are logged, so the ticker keeps running.
            AlarmLog.logError("restoreDismissWindow", ex);
        }
    }

    // ***** Sensor methods *****
    protected Sensor findAccelerometer(SensorManager mgr) {
        List<Sensor> accelSensors = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        final Sensor sensor;
        // Resets the shake run and returns the first accelerometer, or null when the device has
        // none.
        shakeCount = 0;
        if (accelSensors.size() > 0) {
            sensor = accelSensors.get(0);
        } else {
            sensor = null;
        }
        return sensor;
    }

    /**
     * Stops alarm audio and vibration and cancels the killer timer.
     */
    public void stop() {
        AlarmLog.log("AlarmKlaxon.stop()");
        // Player and vibrator are touched only while the alarm is running; the killer message and
        // ticker are removed on every call.
        if (alarmRunning) {
            alarmRunning = false;

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
        cancelKiller();
        uiHandler.removeCallbacks(volumeTicker);
    }

    private NotificationManager getNotificationManager(Context ctxt) {
        return ((NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The registered sensor, or null when none is registered; each unregister checks it and then
     * clears it.
     */
    private Sensor accelerometer = null;

    // Listener for incoming calls to kill the alarm.
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // The user might already be in a call when the alarm fires. Start listening for
            // cancel events when the state changes from the status when the alarm first 
            // fired.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != callStateAtStart) {
                AlarmLog.logMessage("AlarmKlaxon::PhoneStateListener " + state + ":" + phoneNumber);
                // A new ringing or off-hook state ends the alarm through the same
                // broadcast-and-stop path as the killer.
                broadcastAlarmKilled(alarm);
                stopSelf();
            }
        }
    };

}
