/*
 * Shows a dimmed, full-screen clock face that stays on over the lock screen and goes back to
 * AlarmClock on a tap or the back key. onCreate sets the window flags and brightness, reads the
 * next alarm and sends the launch intent through onNewIntent, which may arm an auto-stop timer and
 * show a toast. onResume takes the face index from AlarmApplication, inflates that face through a
 * posted runnable and starts a three-minute burn-in shift, which onPause cancels. The finishing
 * flag is shared by the exit paths and inflateClock, so a posted inflate does nothing once the
 * activity is leaving. If an alarm went off less than ten minutes before a resume, control passes
 * to AlarmAlertFullScreen instead.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Date;

/**
 * Full-screen dimmed night clock. A tap or the back key returns to {@link AlarmClock}.
 */
public class NightAlarmClock extends Activity implements View.OnClickListener {

    /**
     * Both are set only in onCreate from AlarmScheduler.getNextAlarm, and refreshClock passes them
     * to the clock face; alarmTime stays 0 when there is no next alarm.
     */
    private boolean hasAlarm = false;
    private long alarmTime = 0;

    private ImageButton leftButton = null;
    private ImageButton rightButton = null;
    private ImageButton centerButton = null;

    private View leftView = null;
    private View rightView = null;

    /**
     * The inflated clock face.
     */
    private View clockView = null;

    /**
     * Container the clock face is inflated into.
     */
    private ViewGroup clockContainer;

    /**
     * True while the activity is leaving, so no clock face is inflated any more.
     */
    private boolean finishing = false;
    private SharedPreferences prefs;
    private Intent currentIntent = null;
    /**
     * Carries stopRunnable, which onNewIntent posts and onDestroy removes.
     */
    private final Handler stopHandler = new Handler();
    private final Handler burnInHandler = new Handler();
    /**
     * Cycles from 0 to 3 in burnInTask and picks which two sides of night_layout get padding.
     */
    private int burnInPosition = 0;
    private final Handler configHandler = new Handler();
    private final Handler resumeHandler = new Handler();
    /**
     * Index into AlarmClock.clockLayouts of the face now shown; it is -1 until the first onResume,
     * so that resume always inflates a face.
     */
    private int themeIndex = -1;
    private String amString;
    private String pmString;
    /**
     * Auto-stop: drops FLAG_KEEP_SCREEN_ON and the night-clock wake lock so the screen can turn
     * off as usual, while the activity itself stays open.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WakeLockManager.releaseNightclockWakeLock();
        }

    };
    // Shifts the clock around the screen to avoid burn-in.
    private Runnable burnInTask = new Runnable() {
        @Override
        public void run() {
            // Looked up on each run because initViews may have replaced the whole layout after a
            // configuration change.
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.night_layout);
            int padding_X = dpToPx(50);
            int padding_Y = dpToPx(30);
            // The four positions pad left and bottom, left and top, right and top, then right and
            // bottom, by 50 dp horizontally and 30 dp vertically, so the clock moves to a
            // different offset every three minutes.
            switch (burnInPosition) {
                case 0:
                    if (mainLayout != null)
                        mainLayout.setPadding(padding_X, 0, 0, padding_Y);
                    break;
                case 1:
                    if (mainLayout != null)
                        mainLayout.setPadding(padding_X, padding_Y, 0, 0);
                    break;
                case 2:
                    if (mainLayout != null)
                        mainLayout.setPadding(0, padding_Y, padding_X, 0);
                    break;
                case 3:
                    if (mainLayout != null)
                        mainLayout.setPadding(0, 0, padding_X, padding_Y);
                    break;
                default:
                    break;
            }
            // Wraps 3 back to 0 and reschedules itself, so the cycle runs until onPause or
            // onDestroy removes the callback.
            burnInPosition++;
            if (burnInPosition == 4)
                burnInPosition = 0;
            burnInHandler.postDelayed(burnInTask, 180000);   // 3 min
            AlarmLog.log("mBurninTask " + burnInPosition);
        }
    };

    /**
     * Scales dp by the display density and truncates; for example, at a density of 1.5, 50 dp
     * gives 75 px and 30 dp gives 45 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, displayMetrics);
    }

    /**
     * Sends the alarm snapshot to the face. The view with id clock in every face layout must
     * implement AlarmChangeListener or the cast throws. Before a face exists it does nothing.
     */
    private synchronized void refreshClock() {
        if (clockView != null) {
            if (!hasAlarm) {
                ((AlarmChangeListener) clockView).onAlarmChanged(false, alarmTime);

            } else {
                ((AlarmChangeListener) clockView).onAlarmChanged(true, alarmTime);
            }
        }
    }

    /**
     * Replaces the whole content view, so clockContainer is looked up again and any face must be
     * inflated afresh afterwards; a tap anywhere on base_night_layout leaves through onClick.
     */
    private void initViews() {
        setContentView(R.layout.night_clock);
        clockContainer = (ViewGroup) findViewById(R.id.night_layout);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.base_night_layout);
        mainLayout.setOnClickListener(this);
    }

    /**
     * Synchronized with refreshClock and skipped once finishing is set, so a runnable posted
     * before leaving inflates nothing. The old face is removed first so the container holds a
     * single view with id clock. themeIndex must already be a valid index here.
     */
    protected synchronized void inflateClock() {
        if (clockContainer != null && !finishing) {
            if (clockView != null) {
                clockContainer.removeView(clockView);
            }

            LayoutInflater.from(this).inflate(
                    AlarmClock.clockLayouts[themeIndex], clockContainer);
            clockView = findViewById(R.id.clock);

        }
    }

    public void onBackPressed() {

        // Set before finish so that inflate runnables still waiting on the handlers do nothing.
        finishing = true;
        Intent commIntent = new Intent(this, AlarmClock.class);
        startActivity(commIntent);
        finish();
        return;
    }

    public void onClick(View v) {
        // Same exit as the back key: AlarmClock is started and this activity closes.
        finishing = true;

        Intent commIntent = new Intent(this, AlarmClock.class);
        startActivity(commIntent);
        finish();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posted so the rebuild runs after this callback returns; the face must be inflated again
        // because initViews throws it away along with the old content view.
        configHandler.post(new Runnable() {
            @Override
            public void run() {
                leftButton = null;
                rightButton = null;
                centerButton = null;

                initViews();
                inflateClock();
                refreshClock();
            }
        });
        return;
    }

    /*
     * Called on first creation of the activity, to initialise invariant data.
     */
    protected void onCreate(Bundle savedInstanceState) {

        // AlarmScheduler is set up before getNextAlarm is called further down.
        AlarmScheduler.init();
        finishing = false;
        super.onCreate(savedInstanceState);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] entries = dfs.getAmPmStrings();
        amString = entries[0];
        pmString = entries[1];

        prefs = getSharedPreferences("AlarmClock", MODE_PRIVATE);
        Window window = getWindow();

        // Full screen, shown over the keyguard and dismissing it, with the screen turned on and
        // kept on while the window is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The low-profile bars need API 11 or later; any error here is swallowed and onCreate
        // carries on.
        try {
            // dim the system bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View decorView = window.getDecorView();
                decorView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } catch (Exception e) {
        }


        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Brightness is a percentage with a default of 20, applied as 0.20 of full window
            // brightness; a stored 0 is raised to 1, which gives 0.01 instead of 0.
            int nightClockBrightness = prefs.getInt("night_clock_brightness",
                    20);
            // Set the brightness of this window so we can control it.
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (nightClockBrightness == 0)
                nightClockBrightness = 1;

            attrs.screenBrightness = (nightClockBrightness) / 100.0f;
            window.setAttributes(attrs);
        } catch (Exception ex) {
            AlarmLog.logError("NightAlarmClock nightClockBrightness error ", ex);
        }

        // The next alarm is read only here, not on resume, so the face shows the alarm state as it
        // was at creation.
        Alarm alarm = AlarmScheduler.getNextAlarm(this);
        if (alarm != null) {
            hasAlarm = true;
            alarmTime = alarm.alarmTime;
        }

        initViews();
        // The first launch goes through onNewIntent too, so first starts and later launches share
        // the timer, toast and wake-lock handling.
        onNewIntent(getIntent());
    }

    /*
     * Called at the end before the activity is terminated.
     */
    protected void onDestroy() {

        // Both handlers are cleared so that neither runnable fires after destruction; the
        // keep-screen-on flag and the wake lock are released in case the auto-stop never ran.
        finishing = true;
        super.onDestroy();
        stopHandler.removeCallbacks(stopRunnable);
        burnInHandler.removeCallbacks(burnInTask);
        ToastHelper.cancelToast();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WakeLockManager.releaseNightclockWakeLock();
        AlarmLog.log("NightAlarmClock::destroy()");
        currentIntent = null;
    }

    @Override
    protected void onNewIntent(Intent i) {

        // A new launch makes an instance that was leaving usable again.
        finishing = false;
        currentIntent = i;
        // Each launch holds the screen on again, also after an earlier auto-stop cleared it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Auto-stop delay in minutes; it stays 10 when the string preference is missing or fails
        // to parse.
        int nightClockDuration = 10;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String defaultDuration = nightClockDuration + "";
            nightClockDuration = Integer.parseInt(prefs.getString(
                    "night_clock_duration", defaultDuration));
        } catch (Exception ex) {
            AlarmLog.logError("NightAlarmClock onNewIntent enable nightclock error ", ex);
        }

        AlarmLog.log("NightAlarmClock::onNewIntent nightClockDuration " + nightClockDuration);
        // Only launches without START_NIGHT_CLOCK set to true get the auto-stop. The power path in
        // NightClockReceiver passes false; the alarm path passes true and keeps the screen on
        // until the user leaves. A value of 0 turns the timer off. For example, 10 gives 1000 * 60
        // * 10 = 600000 ms. Any earlier timer is removed first, so each launch restarts the count.
        if (nightClockDuration != 0 && currentIntent != null
                && !(currentIntent.getBooleanExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", false))) {
            stopHandler.removeCallbacks(stopRunnable);
            stopHandler.postDelayed(stopRunnable, 1000 * 60 * nightClockDuration);
            AlarmLog.log("NightAlarmClock::onNewIntent set stop time " + nightClockDuration);
        }

        // The toast names the chosen duration and is registered with ToastHelper so that onDestroy
        // can cancel it.
        if (currentIntent != null && !(currentIntent.getBooleanExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", false))) {
            try {
                String message = getString(R.string.night_clock_duration_summary);
                String[] entries = getResources().getStringArray(R.array.night_clock_duration_entries);
                String[] values = getResources().getStringArray(R.array.night_clock_duration_values);
                // Finds the index of the current value in the values array. entries must be
                // parallel to it. An unlisted value leaves index == values.length, the lookup
                // throws, and no toast is shown.
                int index = 0;
                while (index < values.length && !values[index].equals(nightClockDuration + ""))
                    index++;
                Toast toast = Toast.makeText(this, message + ": " + entries[index], Toast.LENGTH_LONG);
                ToastHelper.setToast(toast);
                toast.show();
            } catch (Exception e) {
            }
        }

        try {
            // NightClockReceiver takes this wake lock before it starts the activity; once the
            // window holds FLAG_KEEP_SCREEN_ON, the lock is dropped.
            WakeLockManager.releaseNightclockWakeLock();
        } catch (Exception ex) {
        }

        try {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View decorView = window.getDecorView();
                decorView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Burn-in shifting runs only while the activity is in the foreground; onResume starts it
        // again.
        burnInHandler.removeCallbacks(burnInTask);
    }

    /*
     * Restarts the burn-in shifting, reloads the clock face if it changed and
     * hands over to the alarm screen if an alarm went off recently.
     */
    @Override
    protected void onResume() {

        super.onResume();
        finishing = false;
        // Removing the callback first keeps a single burnInTask chain; the first shift comes
        // 180000 ms after the resume.
        burnInHandler.removeCallbacks(burnInTask);
        burnInHandler.postDelayed(burnInTask, 180000); // 3 mins

        AlarmApplication app = (AlarmApplication) getApplication();
        int face = app.getFace();
        // A face index outside AlarmClock.clockLayouts falls back to 1, so a stored -1 becomes 1.
        // The inflate is posted and runs after onResume returns.
        if (themeIndex != face) {
            if (face < 0 || face >= AlarmClock.clockLayouts.length) {
                face = 1;
            }
            themeIndex = face;
            resumeHandler.post(new Runnable() {
                @Override
                public void run() {
                    inflateClock();
                    refreshClock();
                }
            });
        } else {
            // The face is unchanged, so only the alarm state is pushed to it again.
            refreshClock();
        }

        try {
            WakeLockManager.releaseNightclockWakeLock();
        } catch (Exception ex) {
        }

        try {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } catch (Exception ex) {

        }
        // An alarm still held as current less than 10 * 60 * 1000 = 600000 ms after its time opens
        // AlarmAlertFullScreen with that alarm. For example, with alarmTime 07:00, a resume at
        // 07:04 gives 240000 ms and opens the alert; at 07:15 it gives 900000 ms, so the current
        // alarm is cleared instead.
        try {
            Alarm currentAlarm = app.getCurrentAlarm();
            if (currentAlarm != null) {
                Date now = new Date();
                long interval = now.getTime() - currentAlarm.alarmTime;
                AlarmLog.log("NightAlarmClock::onResume currentAlarm interval " + interval);
                if (interval < 10 * 60 * 1000) {
                    Intent intent2 = new Intent(this, AlarmAlertFullScreen.class);
                    // CLEAR_TOP brings up an alert screen that is already in the stack instead of
                    // stacking a second one.
                    intent2.setFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("com.alnefen.goobalarm.intent.extra.alarm_goob", currentAlarm);
                    startActivity(intent2);
                    return;
                } else
                    app.setCurrentAlarm(null);
            }
        } catch (Exception ex) {
            AlarmLog.logError("NightAlarmClock::onResume", ex);
        }
    }
}
