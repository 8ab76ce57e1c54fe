/*
 * A started service whose onStart launches a ForcedCloseDeleteTask with itself as context and logs
 * the start and the end. Stopping the service is left to that task; the service stops itself here
 * only when creating or running the task throws.
 */
package com.alnefen.goobalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by AlarmKlaxon's force-close alarms. ForcedCloseDeleteTask sends the delete broadcast
 * and then stops this service.
 */
public class ForcedCloseCleanupService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable. Callers can only start it.
		return null;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AlarmLog.log("ForcedCloseCleanupService onDestroy");
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		AlarmLog.log("ForcedCloseCleanupService onStart S");
		try
		{
			new ForcedCloseDeleteTask(this).execute();
		}
		catch (Exception ex)
		{
			AlarmLog.logError("ForcedCloseCleanupService ", ex);
			// Without this call nothing would stop the service after the failure.
			stopSelf();
		}
		AlarmLog.log("ForcedCloseCleanupService onStart E");
	}
}
