/*
 * Chooses an action bar helper for the running platform and defines the hooks an activity calls
 * around creation and menu handling. create returns the ICS helper on API 14 and up, the Honeycomb
 * helper on 11 to 13, and the base helper below that. The defaults here pass the menu inflater
 * through and otherwise do nothing.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Provides a common way to manipulate the action bar.
 */
public abstract class ActionBarHelper
{
  public static ActionBarHelper create(Activity activity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      return new ActionBarHelperIcs(activity);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      return new ActionBarHelperHoneycomb(activity);
    }
    else
    {
      return new ActionBarHelperBase(activity);
    }
  }

  protected Activity activity;

  protected ActionBarHelper(Activity activity)
  {
    this.activity = activity;
  }

  public MenuInflater getMenuInflater(MenuInflater superMenuInflater) { return superMenuInflater; }

  public void onPreCreate(Bundle savedInstanceState) { }

  protected void setTitle(CharSequence title, int color) { }

  public boolean onPrepareMenu(Menu menu) { return true; }

  public void onPostCreate(Bundle savedInstanceState) { }
}
