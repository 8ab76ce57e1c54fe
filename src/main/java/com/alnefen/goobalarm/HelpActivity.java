/*
 * Activity that only sets its content view to the help layout; it holds no state and handles
 * nothing else.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text from the help layout.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
