/*
 * Process-wide singleton holding one flag, set through setStoragePermissionNeeded; getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.alnefen.goobalarm;

/**
 * Records that reading the alarm sound needs the storage permission.
 */
public class PermissionHelper {
	private static PermissionHelper instance = null;
	private boolean storagePermissionNeeded = false;

	public static synchronized PermissionHelper getInstance() {
		if (instance == null) {
			instance = new PermissionHelper();
		}
		return instance;
	}

	public void setStoragePermissionNeeded(boolean needed) {
		storagePermissionNeeded = needed;
	}
}
