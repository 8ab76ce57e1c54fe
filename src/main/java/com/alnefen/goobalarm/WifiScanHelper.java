/*
 * Process-wide singleton holding one flag, set through setPermissionRequired; getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.alnefen.goobalarm;

/**
 * Records that Wi-Fi scan results could not be read because the location permission is missing.
 */
public class WifiScanHelper {
	private static WifiScanHelper instance = null;
	private boolean permissionRequired = false;

	public static synchronized WifiScanHelper getInstance() {
		if (instance == null) {
			instance = new WifiScanHelper();
		}
		return instance;
	}

	public void setPermissionRequired(boolean required) {
		permissionRequired = required;
	}
}
