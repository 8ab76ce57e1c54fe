package com.alnefen.goobalarm;

import android.widget.Toast;

/**
 * Keeps the last toast shown, so a screen that goes away can cancel it.
 */
public class ToastHelper {
	private static Toast toast = null;

	public static void setToast(Toast newToast) {
		toast = newToast;
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
