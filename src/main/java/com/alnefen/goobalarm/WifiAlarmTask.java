/*
 * doInBackground runs off the main thread. When the Wi-Fi manager reports Wi-Fi off, it enables
 * Wi-Fi and sets the application's flag. Errors are logged and not rethrown, and the result is
 * always "ok".
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

/**
 * Turns Wi-Fi on ahead of an alarm so a Wi-Fi dismiss can read the signal. Only when it was off
 * is the application told, so that dismissing the alert turns it off again. The Alarm arguments
 * are not read.
 */
public class WifiAlarmTask extends AsyncTask<Alarm, Void, String>
{
	Context context = null;

	public WifiAlarmTask( Context context )
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(Alarm... data)
	{
		AlarmLog.log( "WifiAlarmTask doInBackground S" );

		try
		{
			// Uses the application context for the system service; the cast below needs that
			// context to be an AlarmApplication.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

			if ( wifiManager != null && !wifiManager.isWifiEnabled() )
			{
				wifiManager.setWifiEnabled( true );

				( (AlarmApplication) context.getApplicationContext() ).setWifiEnabledByApp( true );
			}
		}
		catch ( Exception ex )
		{
			AlarmLog.logError( "WifiAlarmTask", ex );
		}

		// Cleared on every path so the task does not keep the context alive.
		context = null;

		AlarmLog.log( "WifiAlarmTask doInBackground E" );

		return "ok";
	}
}
