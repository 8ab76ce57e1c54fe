/*
 * Started service that logs its start and runs a WifiAlarmTask with an empty alarm array; binding
 * is not supported.
 */
package com.alnefen.goobalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StartWifiService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Null refuses every bind, so the service can only be started.
		return null;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AlarmLog.log("StartWifiService onDestroy");
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		AlarmLog.log("StartWifiService onStart S");
		try
		{
			// Failures while creating or starting the task are logged, and the service stays
			// running.
			new WifiAlarmTask(this).execute(new Alarm[0]);
        }
		catch (Exception ex)
		{
        	AlarmLog.logError("StartWifiService ", ex);
        }
		AlarmLog.log("StartWifiService onStart E");
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
}
