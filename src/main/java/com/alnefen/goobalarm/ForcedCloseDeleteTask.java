/*
 * Broadcasts the force-close delete action off the main thread, then stops the owning service once
 * the work is done.
 */
package com.alnefen.goobalarm;

import android.content.Intent;
import android.os.AsyncTask;

public class ForcedCloseDeleteTask extends AsyncTask<Alarm, Void, String>
{
    /**
     * Held only until onPostExecute, which runs on the main thread after doInBackground. It is
     * then set to null so the finished task holds no reference to the service.
     */
    ForcedCloseCleanupService service = null;

    public ForcedCloseDeleteTask( ForcedCloseCleanupService service )
    {
        this.service = service;
    }

    @Override
    protected String doInBackground( Alarm... data )
    {
        AlarmLog.log( "ForcedCloseDeleteTask doInBackground S" );

        try
        {
            Intent intent = new Intent( "com.alnefen.goobalarm.goobaddons.FORCE_CLOSE_DELETE_ACTION" );

            // A failed broadcast is only logged, so onPostExecute still stops the service.
            service.sendBroadcast( intent );
        }
        catch( Exception ex )
        {
            AlarmLog.logError( "deleteForcedCloseEvents", ex );
        }

        AlarmLog.log( "ForcedCloseDeleteTask doInBackground E" );

        return "ok";
    }

    protected void onPostExecute(String result)
    {
        AlarmLog.log( "ForcedCloseDeleteTask onPostExecute" );

        try
        {
            service.stopSelf();
        }
        catch( Exception ex )
        {
            AlarmLog.logError( "ForcedCloseDeleteTask onPostExecute", ex );
        }

        service = null;
    }

}
