/*
 * Routes the menu inflater, options-menu creation, post-create setup and title changes through an
 * ActionBarHelper made for this activity. Each overridden callback calls both the helper and the
 * platform's own implementation, so subclasses get the helper's action-bar handling without wiring
 * it up themselves.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * An {@link Activity} that hands its menu, title and lifecycle callbacks to an
 * {@link ActionBarHelper}.
 *
 */
public abstract class ActionBarActivity extends Activity {
    /**
     * Created during field initialization, so the helper exists before any lifecycle callback
     * below runs.
     */
    final ActionBarHelper delegate = ActionBarHelper.create(this);

    @Override
    public MenuInflater getMenuInflater() {
        return delegate.getMenuInflater(super.getMenuInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here the helper's pre-create step runs after the platform onCreate.
        delegate.onPreCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The helper sees the menu before the platform does; the results are OR'd, so the menu is
        // shown if either call returns true.
        boolean result = delegate.onPrepareMenu(menu);
        result |= super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // The helper receives the new title before the platform handles it.
        delegate.setTitle(title, color);
        super.onTitleChanged(title, color);
    }
}
