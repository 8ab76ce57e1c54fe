/*
 * Callback for reporting whether an alarm is set and its trigger time.
 */
package com.alnefen.goobalarm;

public interface AlarmChangeListener
{
	void onAlarmChanged( boolean alarmSet, long alarmTimeMillis );
}
