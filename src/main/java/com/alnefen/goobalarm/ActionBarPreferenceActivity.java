/*
 * Gives a PreferenceActivity the same ActionBarHelper delegation as ActionBarActivity, for the
 * menu inflater, options menu, post-create step and title changes. The only difference is the
 * order in onCreate, where the helper's pre-create step runs before the platform call.
 */
package com.alnefen.goobalarm;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarPreferenceActivity extends PreferenceActivity {
    /**
     * Built at field initialization, before onCreate, so the helper is ready when the pre-create
     * step runs ahead of super.onCreate.
     */
    final ActionBarHelper delegate = ActionBarHelper.create(this);

    @Override
    public MenuInflater getMenuInflater() {
        return delegate.getMenuInflater(super.getMenuInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper's pre-create step (a window feature request) runs before the platform
        // onCreate, since PreferenceActivity.onCreate already sets its content view.
        delegate.onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The helper's result is OR'd with the platform's, so the menu appears if either returns
        // true.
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
        // The helper is told of the title change before the platform handles it.
        delegate.setTitle(title, color);
        super.onTitleChanged(title, color);
    }
}
