/*
 * Lets the user pick a clock face from a horizontal gallery, previewing the selected face in a
 * container and saving the choice as the "face" preference. Gallery positions 0 and 4 are swapped
 * against the stored face index, both when reading the preference in onCreate and when writing it
 * in applyFace. Selecting an item only previews it, while clicking an item or the preview saves
 * it; stored faces above 3 then open ProActivity unless the full version is active, otherwise the
 * activity finishes.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

public class ClockPicker extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    class FaceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AlarmClock.clockLayouts.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call, without reusing convertView, and each is
            // sized 120 by 80 dp.
            View v = inflater.inflate(layoutIds[position], null);
            Gallery.LayoutParams params = new Gallery.LayoutParams(dpToPx(120),
                    dpToPx(80));
            v.setLayoutParams(params);

            return v;
        }
    }

    private Gallery gallery;
    private SharedPreferences prefs;

    private int selectedFace;
    private ViewGroup container;
    private View currentView;

    private LayoutInflater inflater;

    public int[] layoutIds = new int[AlarmClock.clockLayouts.length];

    private synchronized void applyFace(int position) {
        // gallery order swaps the first and the fifth face
        if (position == 4) {
            position = 0;
        } else if (position == 0) {
            position = 4;
        }

        // Example: gallery position 0 is saved as face 4 and position 4 as face 0, while positions
        // 1 to 3 are stored unchanged.
        AlarmApplication app = (AlarmApplication)getApplication();

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("face", position);
        prefsEditor.commit();
        setResult(RESULT_OK);

        // Faces above 3 need the full version; without it ProActivity is started and this activity
        // stays open, with RESULT_OK already set.
        if (position > 3 && !app.isFullVersionActive()) {
            startActivity(new Intent(this, ProActivity.class));
        }
        else {
            finish();
        }
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Example: 120 dp at a density of 2.0 gives 240 px; the cast drops any fraction.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gallery order is the face order with entries 0 and 4 exchanged, matching the swap in
        // applyFace.
        layoutIds[0] = AlarmClock.clockLayouts[4];
        layoutIds[1] = AlarmClock.clockLayouts[1];
        layoutIds[2] = AlarmClock.clockLayouts[2];
        layoutIds[3] = AlarmClock.clockLayouts[3];
        layoutIds[4] = AlarmClock.clockLayouts[0];

        inflater = LayoutInflater.from(this);

        setContentView(R.layout.clockpicker);

        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new FaceAdapter());
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);

        prefs = getSharedPreferences("AlarmClock", 0);
        // Defaults to face 1, and a stored value outside the layout range is also reset to 1.
        int position = prefs.getInt("face", 1);
        if (position < 0 || position >= AlarmClock.clockLayouts.length) {
            position = 1;
        }

        container = (ViewGroup) findViewById(R.id.clock_layout);

        // Converts the stored face back to its gallery position.
        if (position == 4) {
            position = 0;
        } else if (position == 0) {
            position = 4;
        }

        selectedFace = position;
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFace(selectedFace);
            }
        });
        gallery.setSelection(position, false);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        applyFace(position);
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // selectedFace holds the gallery position, not the stored face; applyFace performs the
        // swap.
        selectedFace = position;

        // The previous preview is removed so the container holds one face at a time.
        if (currentView != null) {
            container.removeView(currentView);
        }
        currentView = inflater.inflate(layoutIds[position], container, false);
        container.addView(currentView);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
