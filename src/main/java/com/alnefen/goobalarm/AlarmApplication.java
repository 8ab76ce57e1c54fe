/*
 * Keeps app-wide state for the alarm app in memory and in the private "AlarmClock" shared
 * preferences. The alarm currently ringing is cached in a field and also stored as its serialized
 * string under CURRENTALARM, so getCurrentAlarm can rebuild it after the process restarts. The
 * snooze counter lives only in preferences. Full-version status comes from a package signature
 * check or from a stored time limit that extendFullVersion pushes forward. The ads, dismiss-window
 * and wifi flags are held only in memory.
 */
package com.alnefen.goobalarm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.Date;

public class  AlarmApplication extends Application
{

	private boolean fullVersion;
	private boolean adsDisabled				= false;
	private boolean dismissWindowPaused				= false;
	private boolean wifiEnabledByApp		= false;
	private Date 	fullVersionLimit 		= null;
	private Alarm  	currentAlarm 			= null;
	
	
	private void setFullVersion(boolean fullVersionStatus)
	{
		AlarmLog.log("AlarmApplication::setFullVersion " + fullVersionStatus);
		fullVersion = fullVersionStatus;
	}	
	
	public void setSnoozeCounter(int snoozeCounter)
	{
		SharedPreferences prefs =  getSharedPreferences("AlarmClock", MODE_PRIVATE);
		prefs.edit().putInt("SNOOZECOUNTER", snoozeCounter).commit();
	}
	
	public void setCurrentAlarm(Alarm alarm)
	{
		// The field is updated before the preference write, so a failed write still leaves the
		// in-memory alarm set.
		currentAlarm = alarm;
		
		try
		{
			SharedPreferences prefs =  getSharedPreferences("AlarmClock", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor;
			
				if (alarm != null)
				{
					AlarmLog.log("AlarmApplication::setCurrentAlarm " + alarm.serialize());
					prefsEditor = prefs.edit().putString("CURRENTALARM", alarm.serialize());
				}
				else
				{
					AlarmLog.log("AlarmApplication::setCurrentAlarm null");
					// Removing the key makes getCurrentAlarm return null after the process
					// restarts.
					prefsEditor = prefs.edit().remove("CURRENTALARM");
				}
			
				prefsEditor.commit();
		}
		catch(Exception ex)
		{
			AlarmLog.logError("setCurrentAlarm", ex);
		}
	}
	
	
	@Override
	public void onCreate() {
		
		try
        {
            // Loading the class here initializes AsyncTask on the main thread before anything else
            // uses it; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable t)
        {
        }
		super.onCreate();
		
    	MobileAds.initialize(this,"YOUR_ADMOB_APP_ID");

		AlarmLog.log("AlarmApplication::onCreate S");
		updateFullVersion();
		AlarmLog.log("AlarmApplication::onCreate E");
		
	}
	
	public void setAdsDisabled(boolean status)
	{
		adsDisabled = status;
	}
	
	
	public boolean getFullVersion()
	{
		return fullVersion;
	}
	
	
	public int getFace()
	{
		SharedPreferences sharedPref =  getSharedPreferences("AlarmClock", MODE_PRIVATE);			
		
		int toReturn = sharedPref.getInt("face", 1);
		// Faces above 3 fall back to face 1 unless the full version is active; for example, a
		// stored 5 returns 1.
		if (toReturn > 3 && !isFullVersionActive())
			toReturn = 1;
		return toReturn;
	}
	
	
	public void setDismissWindowPaused(boolean status)
	{
		dismissWindowPaused = status;
	}
	
	
	public boolean isFullVersionActive()
	{
		// Active either through the signature match or while the stored limit is still in the
		// future.
		if (fullVersion)
			return true;
		else if (fullVersionLimit != null && fullVersionLimit.after(new Date()))
				return true;
		
		else
			return false;
	}
	
	public void updateFullVersion()
	{
		AlarmLog.log("AlarmApplication::updateFullVersion S");
		// Full version is granted when both packages are signed with the same certificate.
		setFullVersion(getPackageManager().checkSignatures("com.alnefen.goobalarm", "com.alnefen.goobalarm.key") == PackageManager.SIGNATURE_MATCH);
		SharedPreferences sharedPref = getSharedPreferences("AlarmClock", MODE_PRIVATE);
		Long fullVersionLimitValue = sharedPref.getLong("FULLVERSIONLIMIT",0);
		// A missing limit defaults to 0, the epoch, which is always in the past, so only the
		// signature can grant access in that case.
		fullVersionLimit = new Date(fullVersionLimitValue);
		AlarmLog.log("AlarmApplication::updateFullVersion E");
	}
	
	public Date getFullVersionLimit()
	{
		return fullVersionLimit;
	}
	
	public void extendFullVersion()
	{		
		Calendar c = Calendar.getInstance();
		// The new limit is three days from now, not three days added to any existing limit.
		c.add(Calendar.DAY_OF_MONTH, 3);
		
		Long fullVersionLimitValue = c.getTimeInMillis();
		
		SharedPreferences sharedPref =  getSharedPreferences("AlarmClock", MODE_PRIVATE);
		sharedPref.edit()
        .putLong("FULLVERSIONLIMIT", fullVersionLimitValue).commit();
		fullVersionLimit = new Date(fullVersionLimitValue);
	}	
	
	public boolean getAdsDisabled()
	{
		return adsDisabled;
	}
	
	
	public int getSnoozeCounter()
	{
		SharedPreferences prefs = getSharedPreferences("AlarmClock", MODE_PRIVATE);
		return prefs.getInt("SNOOZECOUNTER", 0);
	}

	
	public Alarm getCurrentAlarm()
	{
		// Loads lazily from preferences only while the cache is empty; an absent or empty string
		// leaves null.
		if (currentAlarm == null)
		{
			SharedPreferences prefs = getSharedPreferences("AlarmClock", MODE_PRIVATE);
			String alarmString = prefs.getString("CURRENTALARM", null);
			AlarmLog.log("AlarmApplication::getCurrentAlarm " + alarmString);
			if (alarmString != null && alarmString.length() > 0)
				currentAlarm = new Alarm(alarmString);
		}
		return currentAlarm;
	}
	
	
	public boolean isDismissWindowPaused()
	{
		return dismissWindowPaused;
	}	
	
	public void setWifiEnabledByApp(boolean status)
	{
		wifiEnabledByApp = status;
	}
	
	public boolean isWifiEnabledByApp()
	{
		return wifiEnabledByApp;
	}
}
