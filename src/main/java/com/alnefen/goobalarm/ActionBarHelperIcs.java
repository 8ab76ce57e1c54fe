package com.alnefen.goobalarm;

import android.app.Activity;

/**
 * Provides a common way to manipulate the action bar.
 */
public class ActionBarHelperIcs extends ActionBarHelperHoneycomb {
  /**
   * Adds no overrides. It behaves like Honeycomb and is chosen for SDK 14 and up.
   */
  protected ActionBarHelperIcs(Activity activity) {
    super(activity);
  }
}
