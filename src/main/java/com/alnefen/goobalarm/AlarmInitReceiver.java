/*
 * Broadcast receiver that starts NextAlarmService with an init action. Package add, replace or
 * remove broadcasts start it only when they concern this app or carry no data. Every other action
 * starts it too; boot uses the boot init action and also sets an AlarmManager wake-up that sends
 * the same action to a service 60 seconds later. Without a content resolver it logs and does
 * nothing.
 */
package com.alnefen.goobalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

/**
 * Starts the alarm service on boot and on package changes of this app.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

	/**
	 * Starts NextAlarmService; on ACTION_BOOT_COMPLETED also schedules a
	 * second boot init a minute later.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AlarmLog.log("AlarmInitReceiver " + action);
		
		ContentResolver contentResolver = context.getContentResolver();
		
		if(contentResolver == null) {
			AlarmLog.logMessage("AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
			return;
		}
		if(action.equals("com.alnefen.goobalarm.ALARM_NEW_VERSION")) {
			AlarmLog.log("AlarmInitReceiver: ALARM_NEW_VERSION received.");
		}
		if(
				action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
				action.equals(Intent.ACTION_PACKAGE_ADDED) ||
				action.equals(Intent.ACTION_PACKAGE_REMOVED)){
			
			// A missing data string is treated as concerning this app; otherwise the package URI
			// must contain the app's package name.
			if(intent.getDataString() == null || intent.getDataString().contains("com.alnefen.goobalarm")){
			
				Intent serviceIntent = new Intent("com.alnefen.goobalarm.INIT_ALARM");
                serviceIntent.setClass(context, NextAlarmService.class);
                context.startService(serviceIntent);
			} else {
				AlarmLog.log("AlarmInitReceiver: ACTION_PACKAGE_REPLACED other package ignore " + intent.getDataString());
			}
		} else {
	        Intent serviceIntent = new Intent("com.alnefen.goobalarm.INIT_ALARM");
            // Boot swaps in the boot init action for the immediate start as well as for the
            // delayed run.
            if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
            	serviceIntent = new Intent("com.alnefen.goobalarm.INIT_BOOT_ALARM");
            	
            	Intent i = new Intent("com.alnefen.goobalarm.INIT_BOOT_ALARM");
            	PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Calendar c = Calendar.getInstance();
				// For example, a boot at 08:00:00 sets the alarm for 08:01:00; RTC_WAKEUP wakes
				// the device to deliver it.
				c.setTimeInMillis((new Date()).getTime());
				// run the boot init once more a minute from now
				c.add(Calendar.SECOND, 60);
				am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            // Both the boot path and the default path target NextAlarmService explicitly.
            serviceIntent.setClass(context, NextAlarmService.class);
            context.startService(serviceIntent);
		}
	}
}
