/*
 * Each setter stores its value for the matching getter and returns this for chaining. Id and order
 * are fixed at construction. groupId is package-visible so that SimpleMenu.add can set it after
 * creating the item. Title and icon resources are resolved through the owning menu. Expand,
 * collapse, listener and show-as-action calls are accepted and change nothing.
 */
package com.alnefen.goobalarm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A plain {@link MenuItem} of a {@link SimpleMenu}. It holds what is set on it; an icon set by
 * resource id is loaded through the menu's context when asked for. It has no sub-menu, no menu
 * info and no action view to expand; the action bar that ActionBarHelperBase draws reads neither
 * the show-as-action flags (it parses them from the menu XML) nor click listeners (its buttons
 * call the activity's onMenuItemSelected).
 */
public class SimpleMenuItem implements MenuItem {
  /**
   * The owning menu, used only for its context and resources.
   */
  private SimpleMenu menu;
  private final int id;
  /**
   * Final because SimpleMenu places the item by its order only once, on insert.
   */
  private final int order;
  /** Set by SimpleMenu.add. */
  int groupId;
  private CharSequence title;
  private CharSequence titleCondensed;
  private Drawable iconDrawable;
  /**
   * 0 means no resource; each setIcon call clears the other icon source, so at most one of the two
   * is set.
   */
  private int iconResId = 0;
  private Intent intent;
  /**
   * Both shortcuts hold the zero char until they are set.
   */
  private char numericShortcut;
  private char alphabeticShortcut;
  private boolean checkable = false;
  private boolean checked = false;
  private boolean visible = true;
  private boolean enabled = true;
  private View actionView;
  private ActionProvider actionProvider;

  public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
    this.menu = menu;
    this.id = id;
    this.order = order;
    this.title = title;
  }

  @Override
  public int getItemId() {
    return id;
  }

  @Override
  public int getGroupId() {
    return groupId;
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public MenuItem setTitle(CharSequence title) {
    this.title = title;
    return this;
  }

  @Override
  public MenuItem setTitle(int titleRes) {
    // The string is resolved once, at the time of this call.
    return setTitle(menu.getContext().getString(titleRes));
  }

  @Override
  public CharSequence getTitle() {
    return title;
  }

  @Override
  public MenuItem setTitleCondensed(CharSequence title) {
    titleCondensed = title;
    return this;
  }

  /**
   * Falls back to the full title when no condensed title is set.
   */
  @Override
  public CharSequence getTitleCondensed() {
    // An item titled "Settings" with no condensed title returns "Settings".
    return titleCondensed != null ? titleCondensed : title;
  }

  @Override
  public MenuItem setIcon(Drawable icon) {
    // Clearing the other source makes the last setIcon call win, whatever its kind.
    iconResId = 0;
    iconDrawable = icon;
    return this;
  }

  @Override
  public MenuItem setIcon(int iconRes) {
    iconDrawable = null;
    iconResId = iconRes;
    return this;
  }

  /**
   * Returns null when no icon is set (resource id 0).
   */
  @SuppressWarnings("deprecation")
  @Override
  public Drawable getIcon() {
    if (iconDrawable != null) {
      return iconDrawable;
    }
    if (iconResId != 0) {
      // Loaded on each call; the result is not stored in iconDrawable.
      return menu.getResources().getDrawable(iconResId);
    }
    return null;
  }

  @Override
  public MenuItem setIntent(Intent intent) {
    this.intent = intent;
    return this;
  }

  @Override
  public Intent getIntent() {
    return intent;
  }

  @Override
  public MenuItem setShortcut(char numericChar, char alphaChar) {
    numericShortcut = numericChar;
    alphabeticShortcut = alphaChar;
    return this;
  }

  @Override
  public MenuItem setNumericShortcut(char numericChar) {
    numericShortcut = numericChar;
    return this;
  }

  @Override
  public char getNumericShortcut() {
    return numericShortcut;
  }

  @Override
  public MenuItem setAlphabeticShortcut(char alphaChar) {
    alphabeticShortcut = alphaChar;
    return this;
  }

  @Override
  public char getAlphabeticShortcut() {
    return alphabeticShortcut;
  }

  @Override
  public MenuItem setCheckable(boolean checkable) {
    this.checkable = checkable;
    return this;
  }

  @Override
  public boolean isCheckable() {
    return checkable;
  }

  @Override
  public MenuItem setChecked(boolean checked) {
    // Independent of isCheckable: an item can be checked without being checkable.
    this.checked = checked;
    return this;
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public MenuItem setVisible(boolean visible) {
    this.visible = visible;
    return this;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public MenuItem setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public boolean hasSubMenu() {
    return false;
  }

  @Override
  public SubMenu getSubMenu() {
    return null;
  }

  @Override
  public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
    // The listener is dropped, not stored.
    return this;
  }

  @Override
  public ContextMenu.ContextMenuInfo getMenuInfo() {
    return null;
  }

  @Override
  public void setShowAsAction(int actionEnum) {
  }

  @Override
  public MenuItem setShowAsActionFlags(int actionEnum) {
    // The flags are dropped.
    return this;
  }

  @Override
  public MenuItem setActionView(View view) {
    actionView = view;
    return this;
  }

  @Override
  public MenuItem setActionView(int resId) {
    // Inflated with no parent, so layout params from the root element of the layout are not
    // applied.
    return setActionView(LayoutInflater.from(menu.getContext()).inflate(resId, null));
  }

  @Override
  public View getActionView() {
    return actionView;
  }

  @Override
  public MenuItem setActionProvider(ActionProvider actionProvider) {
    this.actionProvider = actionProvider;
    return this;
  }

  @Override
  public ActionProvider getActionProvider() {
    return actionProvider;
  }

  @Override
  public boolean expandActionView() {
    // Always false: nothing expands, and the stored action view is only returned by getActionView.
    return false;
  }

  @Override
  public boolean collapseActionView() {
    return false;
  }

  @Override
  public boolean isActionViewExpanded() {
    return false;
  }

  @Override
  public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
    return this;
  }
}
