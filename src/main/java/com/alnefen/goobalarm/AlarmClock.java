/*
 * Main alarm-list activity. It shows the stored alarms from a content cursor in a list, with a
 * selectable clock face above them and a banner ad unless the full version is active. onCreate
 * queries the alarms cursor once and builds the views through setupLayout. onResume reads the
 * clock face from the application, switches Wi-Fi on if it is off, and posts refreshClock.
 * onConfigurationChanged rebuilds both the layout and the clock through the main handler. Row taps
 * open SetAlarm, the context menu toggles or deletes an alarm, and the options menu adds alarms up
 * to a cap or opens other screens; Wi-Fi switched on here is switched off in onDestroy.
 */
package com.alnefen.goobalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class AlarmClock extends ActionBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Cap on stored alarms. The add menu item is hidden, and the add action does nothing, once the
	 * adapter count reaches this value; for example, with 12 rows neither path inserts a new
	 * alarm.
	 */
	private static final int MAX_ALARM_COUNT = 12;
	/**
	 * Clock face layouts indexed by clockIndex; onResume maps the application's face value into
	 * this array and falls back to index 1 when the value is out of range.
	 */
	public static final int[] clockLayouts = { R.layout.clock_googly, R.layout.digital_lcd_g_clock, R.layout.digital_lcd_r_clock, R.layout.clock_night_wide, R.layout.digital_lcd_gold_clock };
	private View clockView = null;
	
	
	/**
	 * Set only when onResume switches Wi-Fi on, so onDestroy switches Wi-Fi off only in that case
	 * and never when the user had it on already.
	 */
	protected boolean wifiEnabledByApp = false;
	private AdView adView = null; 
	/**
	 * Starts at -1 so the first onResume always differs from any face value and loads a clock
	 * face; refreshClock must not run before this holds a valid index.
	 */
	private int clockIndex = -1;

	private ListView alarmsList;
	/**
	 * Opened once in onCreate and shared by every adapter that setupLayout creates; closed in
	 * onDestroy.
	 */
	private Cursor alarmsCursor;
	private LayoutInflater inflater;
	private ViewGroup clockContainer;
	private View clockFrame;

	private SharedPreferences firstRunPrefs;
	private SharedPreferences defaultPrefs;

	private String mAmString, mPmString;

	/**
	 * Both handlers are bound to the activity's thread; posting to them defers layout work until
	 * the current lifecycle callback has returned.
	 */
	private final Handler mainHandler = new Handler();
	private final Handler layoutHandler = new Handler();
	
	/**
	 * View.GONE also gives up the frame's space, so the list can take the whole screen when the
	 * clock is hidden.
	 */
	private void setClockVisibility(boolean visible) {
		AlarmLog.log("AlarmClock::setClockVisibility " + visible);
		clockFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Inflates the whole activity layout and looks up every view reference again, replacing the
	 * previous view tree, so refreshClock has to run afterwards to put a clock face into the new
	 * container.
	 */
	private void setupLayout() {
		 setContentView(R.layout.alarm_clock);
	        
	        alarmsList = (ListView) findViewById(R.id.alarms_list);
	        // The new adapter reuses the single alarmsCursor, so rebuilding the layout does not
	        // query the alarms again.
	        alarmsList.setAdapter(new AlarmCursorAdapter(this, alarmsCursor));
	        alarmsList.setVerticalScrollBarEnabled(true);
	        alarmsList.setOnItemClickListener(this);
	        alarmsList.setOnCreateContextMenuListener(this);

	        clockContainer = (ViewGroup) findViewById(R.id.clock_layout);
	        clockFrame = findViewById(R.id.clock_layout_frame);
	        
	    	// Ads appear only in the free version. On a rebuild the previous AdView is destroyed
	    	// before a new one is made, so the activity holds only one banner.
	    	if(!((AlarmApplication)getApplication()).isFullVersionActive()){
	    		LinearLayout adviewlayout = (LinearLayout) findViewById(R.id.adview_layout);
	    		if(adviewlayout != null){
	    			if(adView != null) {
	    				adView.destroy(); // the layout is rebuilt on a configuration change
	    			}
	    			adView = new AdView(this);
		    		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		    		adView.setAdSize(AdSize.BANNER);
		    		adviewlayout.addView(adView);
		    		AdRequest adRequest = new AdRequest.Builder().build();
		            adView.loadAd(adRequest);
		            AlarmLog.log("AlarmClock::updateLayout Adview added");
	    		} else {
	    			AlarmLog.logMessage("AlarmClock::updateLayout Adview layout is null");
	    		}
	    	}

	        // Tapping the clock opens NightAlarmClock with START_NIGHT_CLOCK set to false and
	        // finishes this activity, so it is not kept on the back stack.
	        clockContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(AlarmClock.this, NightAlarmClock.class);
					i.putExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", false);
					startActivity(i);

					finish();
				}
	        });
	}

	/**
	 * Removes the current face view, inflates the layout chosen by clockIndex directly into
	 * clockContainer (passing it as root attaches the view), then finds the new face by
	 * R.id.clock. It requires clockIndex to be within clockLayouts.
	 */
	protected void refreshClock() {
		if(clockView != null) {
			clockContainer.removeView(clockView);
		}
		
		LayoutInflater.from(this).inflate(clockLayouts[clockIndex],clockContainer);
		clockView = findViewById(R.id.clock);
	}

	public void openUpgrade() {
		Intent i = new Intent(this, ProActivity.class);
        startActivity(i);
	}
	/**
	 * Shows the cookie dialog to free-version users while the isFirstRun flag in the "AlarmClock"
	 * preferences is missing or true. Accept clears the flag. Decline opens the upgrade screen and
	 * leaves the flag set, so the dialog shows again on the next onStart.
	 */
	public void showCookieDialog() {
		if(!((AlarmApplication)getApplication()).isFullVersionActive()
			&& firstRunPrefs != null 
			&& firstRunPrefs.getBoolean("isFirstRun", true)) { 
			SpannableString s = new SpannableString(getString(R.string.cookie_text));
			// Linkify turns URLs and similar text into clickable spans. The message view can only
			// be fetched after show() has built the dialog, and it needs LinkMovementMethod before
			// the spans respond to taps.
			Linkify.addLinks(s, Linkify.ALL);
			TextView textView = (TextView)new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cookie))
                .setMessage(s)
                .setPositiveButton(getString(R.string.accept),
                    new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which){
                    		//just set isFirstRun to false.
                    		if(firstRunPrefs != null){
                    			firstRunPrefs.edit().putBoolean("isFirstRun", false).commit();
                    		}
                    	}
                    })
                .setNegativeButton(getString(R.string.decline),
	                new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which){
	                		openUpgrade();
	                	}
	                })
                .show()
                .findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
                
		}
	}
	
	/**
	 * Android calls this instead of recreating the activity, so the views are rebuilt by hand.
	 * Posting runs the rebuild after the framework has finished applying the new configuration.
	 */
	@Override
	public void onConfigurationChanged(	Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setupLayout();
				refreshClock();
				// A true value under alarm_clock_visible_key hides the clock; a false or missing
				// value shows it.
				setClockVisibility(!defaultPrefs.getBoolean("alarm_clock_visible_key", false));
			}
			
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// A cursor adapter's row id comes from the cursor's _id column, so this is the alarm's
		// stored id narrowed to int; it is final so the dialog listener below can capture it.
		final int alarmId = (int)info.id;
		switch(item.getItemId()) {
        case R.id.enable_alarm:
        	// Reads the pressed row and flips its enabled state; only when the alarm was disabled,
        	// and is now being enabled, is it also scheduled.
        	Cursor c = (Cursor)alarmsList.getAdapter().getItem(info.position);
        	Alarm alarm = new Alarm(c);
        	AlarmScheduler.enableAlarm(this, alarm.id, !alarm.enabled);
        	if(!alarm.enabled){
        		SetAlarm.scheduleAlarm(this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
        	}
            return true;

        case R.id.delete_alarm:
        	// Confirm that the alarm will be deleted.
        	new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.delete_alarm))
            .setMessage(getString(R.string.delete_alarm_confirm))
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	// Deletion happens only after OK is pressed; Cancel has no listener and
                    	// simply closes the dialog.
                    	AlarmScheduler.deleteAlarm(AlarmClock.this, alarmId);
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        	return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured.
	 * Always followed by onStart().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AlarmScheduler.init();
		super.onCreate(savedInstanceState);
		// AM/PM labels for the default locale, cached here so that newView can set them on every
		// row it inflates.
		String[] strings = new DateFormatSymbols().getAmPmStrings();
		mAmString = strings[0];
		mPmString = strings[1];
		inflater = LayoutInflater.from(this);

		// The private "AlarmClock" file holds only the first-run flag; the default preferences
		// hold the settings, such as clock visibility.
		firstRunPrefs = getSharedPreferences("AlarmClock", MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The cursor must exist before setupLayout, which passes it to the list adapter.
		alarmsCursor = AlarmScheduler.queryAlarms(getContentResolver());
		
		setupLayout();
		setClockVisibility(!defaultPrefs.getBoolean("alarm_clock_visible_key", false));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo info) {
		// The header shows the alarm's formatted time and label. For an already enabled alarm the
		// toggle item is retitled to disable.
		getMenuInflater().inflate(R.menu.context_menu, menu);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
        Cursor c = (Cursor)alarmsList.getAdapter().getItem(adapterInfo.position);
        Alarm alarm = new Alarm(c);
		// Only the hour and minute are set on the current date, which is all the time formatting
		// needs; for example, an alarm at 7:30 formats as that time of today.
		Calendar c_alarm = Calendar.getInstance();
		c_alarm.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c_alarm.set(Calendar.MINUTE, alarm.minutes);
		String alarmTimeString = AlarmScheduler.formatCalendarTime(this, c_alarm);
		View contextMenuHeaderView = inflater.inflate(R.layout.context_menu_header, null);
		TextView tv = (TextView) contextMenuHeaderView.findViewById(R.id.header_time);
		tv.setText(alarmTimeString);
		tv = (TextView) contextMenuHeaderView.findViewById(R.id.header_label);
		tv.setText(alarm.message);
        menu.setHeaderView(contextMenuHeaderView);
        if(alarm.enabled) {
            menu.findItem(R.id.enable_alarm).setTitle(R.string.disable_alarm);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called just before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		//also clean up toast notification, if active.
		try {
			ToastHelper.cancelToast();
		} catch (Exception e) {
			AlarmLog.logError("AlarmClock::onDestroy toastmaster error ", e);
		}
		
		try{
			if(alarmsCursor != null) {
				alarmsCursor.close();
			}
		} catch(Exception e) {
			AlarmLog.logError("AlarmClock::onDestroy cursor error", e);
		}
		if(adView != null) {
			adView.destroy();	
			adView = null;
		}
		// Wi-Fi is switched off only if it is on now and this activity switched it on; the flag is
		// then reset.
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifimanager != null && wifimanager.isWifiEnabled()){
			//only turn off if wifi enabled by app
			if(wifiEnabledByApp) {
				wifimanager.setWifiEnabled(false);
				wifiEnabledByApp = false;
			}
		}
		
		super.onDestroy();
		AlarmLog.log("AlarmClock::destroy()");
		
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		Intent i = new Intent(this, SetAlarm.class);
		// The row id is the alarm id, which SetAlarm receives as the int extra "alarm_id".
		i.putExtra("alarm_id", (int) id);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_alarm: {
				// At or above the cap the item is still reported as handled, even though nothing
				// is inserted.
				if (alarmsList.getAdapter().getCount() < MAX_ALARM_COUNT) {
					Uri uri = AlarmScheduler.insertDefaultAlarm(getContentResolver());
	
					// The new alarm's id is the second path segment of the returned URI; for
					// example, a path with segments [x, 7] gives 7.
					int alarmId = Integer.parseInt( uri.getPathSegments().get(1) );
					AlarmLog.log("In AlarmClock, new alarm id = " + alarmId);
	
					Intent intent = new Intent(this, SetAlarm.class);
					intent.putExtra("alarm_id", alarmId);
					startActivity(intent);
				}
				return true;
			}
			case R.id.menu_upgrade: {
				openUpgrade();
				return true;
			}
            case R.id.menu_night: {
				Intent i = new Intent(this, NightAlarmClock.class);
				i.putExtra("com.alnefen.goobalarm.START_NIGHT_CLOCK", true);
				startActivity(i);
				finish();
				return true;
			}
            case R.id.menu_skin: {
				Intent i = new Intent(this, ClockPicker.class);
		        // FLAG_ACTIVITY_NEW_TASK launches the picker as a new task rather than on this
		        // activity's stack.
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);
				return true;
			}
            case R.id.menu_calendar_addon: {
            	try {
            		// If no app handles the market URI, startActivity throws and the error is only
            		// logged; finish is skipped, so this activity stays open.
            		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnefen.goobalarm.goobaddons"));
                    startActivity(marketIntent);
                    finish();
            	} catch(Exception e) {
            		//if no market present on device...
            		AlarmLog.logMessage("AlarmClock::onOptionsItemSelected menu_upgrade " + e.getLocalizedMessage());
            	}
                return true;
			}
            case R.id.menu_settings: {
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
                return true;
			}
            case R.id.menu_help: {
				Intent i = new Intent(this,HelpActivity.class);
		        startActivity(i);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called when the Activity loses focus. Activity's execution must be
	 * very quick, as the next Activity will not be displayed until this
	 * method returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before each display of the menu, so the add item follows the current alarm
		// count.
		menu.findItem(R.id.menu_add_alarm).setVisible(alarmsList.getAdapter().getCount() < MAX_ALARM_COUNT);
		AlarmApplication app = (AlarmApplication)getApplication();
		menu.findItem(R.id.menu_upgrade).setVisible(
				!app.getFullVersion());
		menu.findItem(R.id.menu_settings).setVisible(true);
		menu.findItem(R.id.menu_help).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the Activity returns to the Active state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Face 1 is used if reading the application's face throws.
		int face = 1;
		try {
			AlarmApplication app = (AlarmApplication)getApplication();
			face = app.getFace(); 
		
			// Removes a banner left over from a free-version session once the full version is
			// active.
			if(app.isFullVersionActive() && adView != null) {
				((LinearLayout)findViewById(R.id.adview_layout)).removeView(adView);
				adView = null;
				AlarmLog.logMessage("AlarmClock::onResume Adview was not null in full version app");
			}
			
		} catch(Exception e) {
			AlarmLog.logMessage("AlarmClock::onResume Adview was not null in full version app ERROR!!!");
		}
		
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Switches Wi-Fi on on every resume where it is off, recording that it did so.
		if(wifimanager != null && !wifimanager.isWifiEnabled()){
			wifimanager.setWifiEnabled(true);
			
			//if this isn't set, later, wifi turned off when we close.
			wifiEnabledByApp = true;
		}
				

		// Reloads the clock only when the face changed. For example, on the first resume
		// clockIndex is -1 and face 3 sets index 3; a face of 7 is outside the five layouts and
		// falls back to 1.
		if(clockIndex != face) {
			if(face >= 0 && face < clockLayouts.length) {
				clockIndex = face;
			} else {
				clockIndex = 1;
			}
			layoutHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshClock();
					setClockVisibility(!defaultPrefs.getBoolean("alarm_clock_visible_key", false));
				}
				
			});
			
		}	
	}
	
	/**
	 * Called just before the activity becomes visible to the user. Followed by
	 * onResume() if the activity invoked by the user, or onStop() if the
	 * activity is being covered by another activity.
	 * Always after onCreate().
	 * Always followed by onResume() or onStop().
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start; showCookieDialog itself decides whether the dialog appears.
		showCookieDialog();
	}

	/**
	 * newView inflates a row and sets the AM/PM labels once per view; bindView fills the per-alarm
	 * fields every time a row view is reused for a cursor position.
	 */
	private class AlarmCursorAdapter extends CursorAdapter {
		public AlarmCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final Alarm alarm = new Alarm(cursor);
			CheckBox alarmButton = (CheckBox) view.findViewById(R.id.alarmButton);
			alarmButton.setChecked(alarm.enabled);
			// The listener is replaced on each bind, so it always refers to the alarm of the row
			// currently shown.
			alarmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox)v).isChecked();
					AlarmScheduler.enableAlarm(AlarmClock.this, alarm.id, checked);
					// Only checking the box schedules the alarm; unchecking just updates the
					// stored enabled state.
					if (checked) {
						SetAlarm.scheduleAlarm(AlarmClock.this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
					}
				}
			});
			DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
			digitalClock.refresh();
			// Every row shows the wifi label and passes the alarm's SSID to the clock view.
			TextView tvWifi = (TextView)digitalClock.findViewById(R.id.wifiLevel);
			tvWifi.setText("wifi");
			tvWifi.setVisibility(View.VISIBLE);
			digitalClock.setWifiDisplay(tvWifi);
			digitalClock.setSsid(alarm.wifiSSID);
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);			
			digitalClock.setTime(c);

			String daysOfWeek = alarm.daysOfWeek.getDaysText(AlarmClock.this, false);
			TextView tv = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
			// Visibility is set in both branches because a reused row may still carry the state of
			// the alarm it showed before.
			if (daysOfWeek != null && daysOfWeek.length() != 0) {
				tv.setText(daysOfWeek);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			tv = (TextView) digitalClock.findViewById(R.id.label);
			if (alarm.message != null && alarm.message.length() != 0) {
				tv.setText(alarm.message);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.alarm_time, parent, false);
			TextView tv = (TextView) view.findViewById(R.id.am);
			tv.setText(mAmString);
			tv = (TextView) view.findViewById(R.id.pm);
			tv.setText(mPmString);
			DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
			// Row clocks are set as not live; bindView then gives each one the alarm's time.
			digitalClock.setLive(false);
			return view;
		}
	}
}
