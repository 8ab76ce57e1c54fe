/*
 * Broadcasts the force-close setup action with the first alarm's alarmTime as the "time" extra,
 * then drops its context.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class ForcedCloseSetupTask extends AsyncTask<Alarm, Void, String>
{
	Alarm alarm = null;
	Context context = null;

	public ForcedCloseSetupTask( Context context )
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(Alarm... data)
	{
		AlarmLog.log( "ForcedCloseSetupTask doInBackground S" );

		try
		{
			// When called with no alarm argument, nothing is broadcast.
			if ( data != null && data.length > 0 )
			{
				alarm = data[0];

				Intent intent = new Intent( "com.alnefen.goobalarm.goobaddons.FORCE_CLOSE_SETUP_ACTION" );

				intent.putExtra( "time", alarm.alarmTime );

				context.sendBroadcast( intent );
			}
		}
		catch ( Exception ex )
		{
			AlarmLog.logError( "ForcedCloseSetupTask", ex );

			context = null;
		}

		// Cleared on every path, so the task keeps no context after it runs.
		context = null;

		AlarmLog.log( "ForcedCloseSetupTask doInBackground E" );

		return "ok";
	}
}
