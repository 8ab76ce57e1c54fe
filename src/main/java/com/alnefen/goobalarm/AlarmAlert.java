package com.alnefen.goobalarm;

import android.os.Bundle;

/**
 * Alert screen used by Alarm application.
 */
@SuppressWarnings("deprecation")
public class AlarmAlert extends AlarmAlertFullScreen {

    private final int autoDismissMinutes = 5;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }
    
	// Back is ignored while the alert is shown
	@Override
	public void onBackPressed()
	{
	}
	
	@Override
    public void onDestroy()
	{
		super.onDestroy();
		AlarmLog.log("AlarmAlert.onDestroy()");
	}
    
}
