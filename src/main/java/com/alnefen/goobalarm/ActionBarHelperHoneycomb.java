/*
 * Keeps the most recently prepared menu, then applies the default preparation, which leaves the
 * menu as is and lets it show.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

/**
 * Provides a common way to manipulate the action bar.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {
  private Menu menu;
  private View actionBackground = null;

  protected ActionBarHelperHoneycomb(Activity activity) {
    super(activity);
  }

  @Override
  public boolean onPrepareMenu(Menu menu) {
    this.menu = menu;
    return super.onPrepareMenu(menu);
  }
}
