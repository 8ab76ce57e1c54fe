/*
 * One static reference: setToast cancels the previous toast before storing the new one, and
 * cancelToast cancels it and forgets it.
 */
package com.alnefen.goobalarm;

import android.widget.Toast;

/**
 * Keeps the last toast shown: a newer toast replaces it, and a screen that goes away can cancel it.
 */
public class ToastHelper {
	private static Toast toast = null;

	public static void setToast(Toast newToast) {
		cancelToast();
		toast = newToast;
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
