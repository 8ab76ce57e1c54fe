/*
 * Builds a custom title bar on older platforms in place of the platform action bar. The inflater
 * it hands out first scans the menu XML for items shown as actions and records their ids, then
 * inflates as usual. onPreCreate must run before content is set so it can request the custom
 * title. onPostCreate then installs the bar layout, adds a home button and the title, builds a
 * private menu through the activity's own callbacks, and turns each recorded item into a button.
 * onPrepareMenu hides those same items from the options menu.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides a common way to manipulate the action bar.
 */
public class ActionBarHelperBase extends ActionBarHelper {
  /**
   * Ids of items declared with showAsAction always or ifRoom, filled during inflation and read
   * when building buttons and preparing the menu; being a set, inflating the same menu twice adds
   * no duplicates.
   */
  protected Set<Integer> actionItemIds = new HashSet<Integer>();

  protected ActionBarHelperBase(Activity activity) {
    super(activity);

  }

  @Override
  public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
    return new ActionBarMenuInflater(activity, superMenuInflater);
  }

  private class ActionBarMenuInflater extends MenuInflater {
    MenuInflater inflater;

    public ActionBarMenuInflater(Context context, MenuInflater inflater) {
      super(context);
      this.inflater = inflater;
    }

    /**
     * Walks the parse events of the menu resource until END_DOCUMENT; parse and IO errors surface
     * as InflateException, and the parser is closed on every path.
     */
    private void parseMenuXml(int resId) {
      XmlResourceParser xml = null;
      try {
        xml = activity.getResources().getXml(resId);

        int eventType = xml.getEventType();
        boolean eof = false;
        while (!eof) {
          switch (eventType) {
            case XmlPullParser.START_TAG:
              String name = xml.getName();
              if (name.equals("item")) {
                int itemId = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
                // Each break here leaves only the switch, so the loop still moves on to the next
                // event.
                if (itemId == 0) {
                  // no id, so no action item
                  break;
                }

                int showAsAction = xml.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                    "showAsAction", -1);
                // An absent attribute reads as -1 and is skipped; values are compared exactly, so
                // only these two flag values are recorded.
                if (showAsAction != MenuItem.SHOW_AS_ACTION_ALWAYS && showAsAction != MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                  // not an action item
                  break;
                }

                actionItemIds.add(itemId);
              }
              break;

            case XmlPullParser.END_DOCUMENT:
              eof = true;
              break;
          }

          eventType = xml.next();
        }

      } catch (XmlPullParserException e) {
        throw new InflateException("Error inflating menu XML", e);
      } catch (IOException e) {
        throw new InflateException("Error inflating menu XML", e);
      } finally {
        if (xml != null) {
          xml.close();
        }
      }
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
      // The scan runs before delegating so the ids are known by the time onPostCreate builds
      // buttons from the inflated menu.
      parseMenuXml(menuRes);
      inflater.inflate(menuRes, menu);
    }
  }

  @Override
  public void onPreCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is added to the window, which is why this
    // sits in the pre-create hook.
    activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
  }

  @Override
  protected void setTitle(CharSequence title, int color) {
    // Finds the title view added by addHomeAndTitle; if it is not there yet, the call changes
    // nothing.
    TextView titleView = (TextView) activity.findViewById(R.id.actionbar_compat_title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Creates an image button for a menu item and appends it to the bar, returning null when the bar
   * layout is absent; the home item gets its own style and width.
   */
  private View createActionButton(final MenuItem item) {
    int itemId = item.getItemId();
    ViewGroup container = getActionBarView();
    if (container == null) {
      return null;
    }

    ImageButton actionButton = new ImageButton(activity, null,
        itemId == android.R.id.home ? R.attr.actionbarCompatItemHomeStyle : R.attr.actionbarCompatItemStyle);

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) activity.getResources().getDimension(
        itemId == android.R.id.home ? R.dimen.actionbar_compat_button_home_width
            : R.dimen.actionbar_compat_button_width), ViewGroup.LayoutParams.MATCH_PARENT);
    actionButton.setLayoutParams(params);
    // The refresh button gets a fixed view id, separate from its menu item id.
    if (itemId == R.id.menu_refresh) {
      actionButton.setId(R.id.actionbar_compat_item_refresh);
    }

    actionButton.setImageDrawable(item.getIcon());
    actionButton.setScaleType(ImageView.ScaleType.CENTER);

    actionButton.setContentDescription(item.getTitle());

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks go through the activity's normal menu selection path, so handlers need no
        // separate code for bar buttons.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
      }
    });

    container.addView(actionButton);
    
    // A hidden, square progress indicator follows the refresh button, half a button wide and
    // centered by margins. For example a 56 px button and a 48 px bar give a 28 px indicator with
    // 14 px side margins and a 10 px top margin; odd differences round down.
    if (item.getItemId() == R.id.menu_refresh) {
      ProgressBar indicator = new ProgressBar(activity, null, R.attr.actionbarCompatProgressIndicatorStyle);
      
      int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width);
      int actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
      int progressWidth = buttonWidth / 2;
      LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(progressWidth, progressWidth);
      int leftRightMargin = (buttonWidth - progressWidth) / 2;
      int topMargin = (actionBarHeight - progressWidth) / 2;
      progressParams.setMargins(leftRightMargin, topMargin, leftRightMargin, 0);
      indicator.setLayoutParams(progressParams);
      
      indicator.setVisibility(View.GONE);
      indicator.setId(R.id.actionbar_compat_item_refresh_progress);
      
      container.addView(indicator);
    }

    return actionButton;
  }

  /**
   * Adds the home button before the title so it sits first; the title has zero width and weight 1,
   * so it fills the space left by the action buttons added after it.
   */
  private void addHomeAndTitle() {
    ViewGroup container = getActionBarView();
    if (container == null) {
      return;
    }

    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    titleParams.weight = 1;

    // This menu exists only to give the home item a parent for createActionButton.
    SimpleMenu menu = new SimpleMenu(activity);
    SimpleMenuItem homeItem = new SimpleMenuItem(menu, android.R.id.home, 0, activity.getString(R.string.app_label));
    homeItem.setIcon(R.drawable.ic_home);
    createActionButton(homeItem);

    TextView titleView = new TextView(activity, null, R.attr.actionbarCompatTitleStyle);
    titleView.setId(R.id.actionbar_compat_title);
    titleView.setLayoutParams(titleParams);
    titleView.setText(activity.getTitle());
    container.addView(titleView);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    // Installs the bar layout into the custom title requested in onPreCreate; its views must exist
    // before addHomeAndTitle and createActionButton look them up.
    activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
    addHomeAndTitle();
    
    SimpleMenu menu = new SimpleMenu(activity);
    // Runs the activity's own menu creation and preparation on a private menu, so inflation fills
    // actionItemIds; recorded items then become buttons in menu order.
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPrepareOptionsMenu(menu);

    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (actionItemIds.contains(item.getItemId())) {
        createActionButton(item);
      }
    }
  }

  private ViewGroup getActionBarView() {
    return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
  }

  @Override
  public boolean onPrepareMenu(Menu menu) {
    // Hides each recorded item from the options menu, since it already has a button in the bar.
    for (int id : actionItemIds) {
      menu.findItem(id).setVisible(false);
    }

    return true;
  }
}
