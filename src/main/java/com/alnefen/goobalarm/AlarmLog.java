package com.alnefen.goobalarm;

import android.util.Log;

/**
 * All debugging output is through here and will always set the tag to GoobAlarm.
 */
class AlarmLog
{
	/**
	 * Errors always reach the log at error level with the stack trace.
	 */
	static void logError( String message, Exception ex )
	{
		Log.e( "GoobAlarm", message, ex );
	}

	/**
	 * Intentionally empty, so routine tracing calls cost nothing and print nothing.
	 */
	static void log( String message )
	{
	}

	static void logMessage(String message)
	{
		// Only use on very rare occasions for stuff we must see...

		Log.e( "GoobAlarm", message );
	}
}
