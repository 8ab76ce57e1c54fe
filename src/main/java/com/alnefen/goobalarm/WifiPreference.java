/*
 * Extends a seek bar preference so its dialog shows the live signal of a given network beside the
 * chosen threshold. Opening the dialog starts a handler loop that reads the signal every two
 * seconds, records when it was first lost, and colors the strength line by comparing the reading
 * with the preference value; closing the dialog stops the loop. higherIsBetter flips that
 * comparison and the label, and moving the bar shows a warning line at high values.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;

/**
 * Seek bar preference that shows the live wifi signal strength and a warning level.
 */
public class WifiPreference extends SeekBarPreference {
  /**
   * Bound to the looper of the thread that constructs the preference, so the poll runs on that
   * thread.
   */
  private final Handler handler = new Handler();
  protected String ssid;
  protected TextView strengthView;
  protected String strengthLevelText;
  protected TextView warningView;
  // Time the wifi signal was first missed, Long.MAX_VALUE while present
  protected long lostSince = Long.MAX_VALUE;
  protected String warningLevelText = null;
  protected boolean running = false;
  protected int goodColor = 0;
  protected int badColor = 0;
  protected int warnColor = 0;
  protected int clearColor = 0;
  protected int textColor = 0;
  protected boolean higherIsBetter = true;

  public WifiPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    strengthLevelText = context.getString(R.string.wifi_strength_level);
    warningLevelText = context.getString(R.string.wifi_warning_level);
    // Colors are resolved once here; the poll skips coloring while the good or bad color is 0.
    goodColor = this.context.getResources().getColor(R.color.green);
    badColor = this.context.getResources().getColor(R.color.red);
    warnColor = this.context.getResources().getColor(R.color.orange);
    clearColor = this.context.getResources().getColor(R.color.transparentAlarm);
    textColor = this.context.getResources().getColor(R.color.black);
  }

  @Override
  protected void addCustomViews(LinearLayout layout) {
    strengthView = new TextView(context);
    if (strengthLevelText != null) {
      strengthView.setText(strengthLevelText);
    }
    layout.addView(strengthView);

    warningView = new TextView(context);
    warningView.setText("");
    layout.addView(warningView);
  }

  public void setSsid(String ssid) {
    this.ssid = ssid;
  }

  public void setHigherIsBetter(boolean higherIsBetter) {
    this.higherIsBetter = higherIsBetter;
    // Only the switch to lower-is-better changes the label; setting true later keeps the current
    // text.
    if (!higherIsBetter) {
      strengthLevelText = context.getString(R.string.wifi_weakness_level);
    }
  }

  private Runnable pollRunnable = new Runnable() {
    public void run() {
      // Reschedules itself before reading the signal, so polling repeats every 2 s until stopSignalPolling
      // removes it.
      handler.postDelayed(this, 2000);
      Integer signal = AlarmAlertFullScreen.getWifiSignal(context, getSsid(), lostSince);

      // Check if we have lost wifi
      if (signal == null && lostSince == Long.MAX_VALUE) {
        lostSince = new Date().getTime();
      }
      if (signal != null && signal != 0) {
        lostSince = Long.MAX_VALUE;
      }

      // Example with higherIsBetter and a value of 50: a reading of 40 shows the bad color and 60
      // the good one; a reading equal to the value counts as good in both modes.
      if (signal != null && strengthLevelText != null && strengthView != null && goodColor != 0 && badColor != 0) {
        strengthView.setText(strengthLevelText + " " + signal);
        strengthView.setTextColor(textColor);
        if (higherIsBetter) {
          strengthView.setBackgroundColor(signal < value ? badColor : goodColor);
        }
        if (!higherIsBetter) {
          strengthView.setBackgroundColor(signal > value ? badColor : goodColor);
        }
      }
      AlarmLog.log("WifiPreference " + signal);
    }
  };

  public void startSignalPolling() {
    AlarmLog.log("WifiPreference startSignalPolling");
    running = true;
    // Remove in case startSignalPolling was called before
    handler.removeCallbacks(pollRunnable);
    // The first reading comes two seconds after polling starts, not at once.
    handler.postDelayed(pollRunnable, 2000);
  }

  public void stopSignalPolling() {
    AlarmLog.log("WifiPreference stopSignalPolling");
    try {
      // Removal happens only while polling is marked running; running is cleared either way.
      if (running && handler != null) {
        handler.removeCallbacks(pollRunnable);
      }
    } catch (Exception ex) {
    }
    running = false;
  }

  public String getSsid() {
    return this.ssid;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // Start polling the signal
    startSignalPolling();
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // Stop polling the signal
    stopSignalPolling();
  }

  @Override
  public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
    super.onProgressChanged(seek, value, fromTouch);
    // Uses the field value, not the argument; the warning shows only when higher is better and
    // that value is above 69, otherwise the line is emptied and set to the clear color.
    if (higherIsBetter && this.value > 69 && warningLevelText != null) {
      warningView.setText(warningLevelText);
      warningView.setTextColor(textColor);
      warningView.setBackgroundColor(warnColor);
    } else {
      warningView.setText("");
      warningView.setBackgroundColor(clearColor);
    }
  }
}
