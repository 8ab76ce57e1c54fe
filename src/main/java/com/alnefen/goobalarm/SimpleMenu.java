/*
 * All items live in one ArrayList that is ordered on insert, so getItem(index) and size follow
 * display order without any sort at read time. Every add overload ends in the four-argument
 * CharSequence form, with string resources resolved through the stored context. Group operations
 * scan the whole list and apply to each matching item. Shortcut, intent-option and
 * identifier-action methods do nothing and report no match.
 */
package com.alnefen.goobalarm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain {@link Menu} for the action bar that ActionBarHelperBase draws itself. It keeps its
 * {@link SimpleMenuItem}s sorted by order; items of the same order stay in the order they were
 * added. Sub-menus are not supported.
 */
public class SimpleMenu implements Menu {
  /**
   * Context for string and icon resources, which items reach through getContext and getResources.
   */
  private Context context;
  private ArrayList<SimpleMenuItem> items = new ArrayList<SimpleMenuItem>();

  public SimpleMenu(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public Resources getResources() {
    return context.getResources();
  }

  @Override
  public MenuItem add(CharSequence title) {
    // Group, id and order are all 0, so such items sort with the other order-0 items by insertion.
    return add(0, 0, 0, title);
  }

  @Override
  public MenuItem add(int titleRes) {
    return add(0, 0, 0, titleRes);
  }

  @Override
  public MenuItem add(int groupId, int itemId, int order, int titleRes) {
    return add(groupId, itemId, order, context.getString(titleRes));
  }

  @Override
  public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
    SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
    item.groupId = groupId;
    // Inserted after every item of a lower or equal order.
    int index = items.size();
    // Walks back from the end past higher orders only. For orders [0, 2, 2, 5], a new item of
    // order 2 stops at index 3, after both 2s, and an item of the largest order takes no steps.
    while (index > 0 && items.get(index - 1).getOrder() > order) {
      index--;
    }
    items.add(index, item);
    return item;
  }

  @Override
  public SubMenu addSubMenu(CharSequence title) {
    throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
  }

  @Override
  public SubMenu addSubMenu(int titleRes) {
    throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
  }

  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
    throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
  }

  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
    throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
  }

  @Override
  public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
      Intent intent, int flags, MenuItem[] outSpecificItems) {
    // Reports that 0 items were added; the intent is not queried.
    return 0;
  }

  @Override
  public void removeItem(int id) {
    // Removes only the first item with the id; later items with the same id stay.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getItemId() == id) {
        items.remove(i);
        return;
      }
    }
  }

  @Override
  public void removeGroup(int groupId) {
    // Iterates backwards so a removal does not shift items that are still to be checked.
    for (int i = items.size() - 1; i >= 0; i--) {
      if (items.get(i).getGroupId() == groupId) {
        items.remove(i);
      }
    }
  }

  @Override
  public void clear() {
    items.clear();
  }

  @Override
  public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    // exclusive is not used; only checkable is applied.
    for (SimpleMenuItem item : items) {
      if (item.getGroupId() == group) {
        item.setCheckable(checkable);
      }
    }
  }

  @Override
  public void setGroupVisible(int group, boolean visible) {
    for (SimpleMenuItem item : items) {
      if (item.getGroupId() == group) {
        item.setVisible(visible);
      }
    }
  }

  @Override
  public void setGroupEnabled(int group, boolean enabled) {
    for (SimpleMenuItem item : items) {
      if (item.getGroupId() == group) {
        item.setEnabled(enabled);
      }
    }
  }

  @Override
  public boolean hasVisibleItems() {
    // Returns false for an empty menu.
    for (SimpleMenuItem item : items) {
      if (item.isVisible()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first item with this id, or null.
   */
  @Override
  public MenuItem findItem(int id) {
    for (SimpleMenuItem item : items) {
      if (item.getItemId() == id) {
        return item;
      }
    }
    return null;
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public MenuItem getItem(int index) {
    // The index counts in sorted order; an index out of range throws IndexOutOfBoundsException
    // from the list.
    return items.get(index);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
    // No shortcut is ever matched.
    return false;
  }

  @Override
  public boolean isShortcutKey(int keyCode, KeyEvent event) {
    return false;
  }

  @Override
  public boolean performIdentifierAction(int id, int flags) {
    return false;
  }

  @Override
  public void setQwertyMode(boolean isQwerty) {
  }
}
