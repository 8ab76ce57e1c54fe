/*
 * Holds two static wake locks, one for the night clock and one for the alarm, each created and
 * acquired on first request and released and cleared on release. Acquiring while a lock is held
 * does nothing beyond logging, and releasing when none is held only logs, so calls need not pair
 * exactly.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.os.PowerManager;

class WakeLockManager {
  private static PowerManager.WakeLock cpuWakeLock;
  private static PowerManager.WakeLock nightclockWakeLock;
  
  /* package */ static void releaseNightclockWakeLock() {
    AlarmLog.log("Releasing nightclock cpu wake lock");
    if (nightclockWakeLock != null) {
      nightclockWakeLock.release();
      nightclockWakeLock = null;
    }
  }

  /* package */ static void acquireNightclockWakeLock(Context context) {
    AlarmLog.log("Acquiring nightclock cpu wake lock");
    if (nightclockWakeLock != null) {
      return;
    }

    PowerManager pm = (PowerManager) context
        .getSystemService(Context.POWER_SERVICE);
    nightclockWakeLock = pm.newWakeLock(getWakeLockType(),
        "GoobAlarm");
    nightclockWakeLock.acquire();
  }

  /* package */ static int getWakeLockType() {
    // Both locks keep the screen fully on, turn it on when acquired, and keep it lit briefly after
    // release.
    return PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
  }

  /* package */ static void acquireCpuWakeLock(Context context) {
    AlarmLog.log("Acquiring cpu wake lock");
    if (cpuWakeLock != null) {
      return;
    }

    PowerManager pm = (PowerManager) context
        .getSystemService(Context.POWER_SERVICE);
    cpuWakeLock = pm.newWakeLock(getWakeLockType(),
            "GoobAlarm");
    cpuWakeLock.acquire();
  }

  /* package */ static void releaseCpuWakeLock() {
    AlarmLog.log("Releasing cpu wake lock");
    if (cpuWakeLock != null) {
      cpuWakeLock.release();
      cpuWakeLock = null;
    }
  }
}
