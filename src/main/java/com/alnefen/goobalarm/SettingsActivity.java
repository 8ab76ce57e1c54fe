/*
 * Shows the app's alarm preferences, loaded from the settings XML, and reacts as they change. Each
 * time the screen resumes, refreshPreferences reads the system ringer setting into the silent-mode
 * checkbox, shows the chosen entries of the snooze lists as summaries and registers this activity
 * as change listener. onPreferenceChange then either updates a summary or sends a broadcast so
 * other parts of the app can react. A click on the silent-mode checkbox only re-reads the system
 * value.
 */
package com.alnefen.goobalarm;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private final Handler handler = new Handler();
	private void refreshPreferences()
	{
		// The checkbox mirrors a system setting rather than a stored choice, so it is rewritten
		// from the system value on every refresh.
		CheckBoxPreference alarmInSilentMode = (CheckBoxPreference)findPreference("alarm_in_silent_mode");
    	// The setting is a bitmask with one bit per audio stream; it reads as 0, meaning no stream
    	// is affected, if the value is absent.
    	int affectedStreams = Settings.System.getInt(getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
    	// Alarms play in silent mode when the alarm stream is not affected by the ringer mode
    	alarmInSilentMode.setChecked((affectedStreams & (1 << AudioManager.STREAM_ALARM)) == 0);

    	// The summary shows the chosen entry text, not the stored value, so the list's current
    	// choice is visible without opening it.
    	ListPreference snoozeDuration = (ListPreference)findPreference("snooze_duration");
    	snoozeDuration.setSummary(snoozeDuration.getEntry());
    	snoozeDuration.setOnPreferenceChangeListener(this);

    	ListPreference snoozeMaximum = (ListPreference)findPreference("snooze_maximum");
    	snoozeMaximum.setSummary(snoozeMaximum.getEntry());
    	snoozeMaximum.setOnPreferenceChangeListener(this);

        // Only the listener is set here, because this list's summary is not managed by this class.
        ListPreference morningClockDuration = (ListPreference)findPreference("morning_clock_duration");
        morningClockDuration.setOnPreferenceChangeListener(this);

        CheckBoxPreference alarmNotification = (CheckBoxPreference)findPreference("alarm_notification");
        alarmNotification.setOnPreferenceChangeListener(this);

        CheckBoxPreference alarmNotificationTray = (CheckBoxPreference)findPreference("alarm_notification_tray");
        alarmNotificationTray.setOnPreferenceChangeListener(this);
    }
	/**
	 * AlarmScheduler.init runs before the superclass setup and before any preference is built.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AlarmScheduler.init();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object value)
    {
        if ("morning_clock_duration".equals(preference.getKey()))
        {
              // The listener runs before the new value is saved, so getValue still returns the
              // previous choice; the new one is in value.
              String currentMorningClockDuration = ((ListPreference)preference).getValue();
              AlarmLog.log("SettingsActivity Morning clock " + currentMorningClockDuration);
      		  Intent broadcastIntent = new Intent("com.alnefen.goobalarm.ALARM_NEW_VERSION");
      		  sendBroadcast(broadcastIntent);
              return true;
        }
        try
        {
        	// An exception in this block is logged and the key then matches no later branch, so
        	// the method returns false and the change is not saved.
        	if ("alarm_notification".equals(preference.getKey()) && value instanceof Boolean)
        	{
        		Boolean alarmSet = (Boolean)value;
        		// Below Lollipop the platform's alarm-changed broadcast is sent with an alarmSet
        		// extra; from Lollipop on only the app's own broadcast is sent.
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        		{
        			Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
        			intent.putExtra("alarmSet", alarmSet.booleanValue());
        			sendBroadcast(intent);
        		}
        		else
        		{
        			Intent broadcastIntent = new Intent("com.alnefen.goobalarm.ALARM_NEW_VERSION");
        			sendBroadcast(broadcastIntent);
        		}
        		return true;
        	}
		} catch (Exception ex)
        {
        	AlarmLog.logError("SettingsActivity onPreferenceChange ALARM_NOTIFICATION ", ex);
		}
        if ("alarm_notification_tray".equals(preference.getKey()) && value instanceof Boolean)
        {
            Boolean alarmSet = (Boolean)value;
            // Turning the tray option off clears any current notification at once, and the
            // broadcast is sent in both cases.
            if (alarmSet == false)
            {
                AlarmScheduler.cancelNotification(this);
            }
            Intent broadcastIntent = new Intent("com.alnefen.goobalarm.ALARM_NEW_VERSION");
            sendBroadcast(broadcastIntent);
            return true;
        }
        if ("snooze_duration".equals(preference.getKey()))
        {
	        ListPreference snoozeDuration = (ListPreference)preference;
	        String newValueString = (String)value;
	        // The summary is set from value because the preference still holds the old choice at
	        // this point.
	        int index = snoozeDuration.findIndexOfValue(newValueString);
	        snoozeDuration.setSummary(snoozeDuration.getEntries()[index]);
	        return true;
        }
        if ("snooze_maximum".equals(preference.getKey()))
        {
	        ListPreference snoozeMaximum = (ListPreference)preference;
	        String newValueString = (String)value;
	        int index = snoozeMaximum.findIndexOfValue(newValueString);
	        snoozeMaximum.setSummary(snoozeMaximum.getEntries()[index]);
	        return true;
        }
	    return false;
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
    	// Returning true consumes the click, so re-reading the system setting overrides whatever
    	// state the click gave the checkbox.
    	if ("alarm_in_silent_mode".equals(preference.getKey()))
    	{
    		refreshPreferences();
    		return true;
    	}
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    @Override
    protected void onResume()
    {
    	// Refreshing on resume picks up ringer changes made in the system settings while this
    	// screen was away.
    	super.onResume();
    	refreshPreferences();
    }
}
