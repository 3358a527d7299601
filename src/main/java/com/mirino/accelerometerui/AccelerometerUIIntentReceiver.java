/*
 * Responds to any broadcast delivered to it by starting the overlay service in this same package
 * through an intent that names the service's action.
 */
package com.mirino.accelerometerui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class AccelerometerUIIntentReceiver extends BroadcastReceiver{
	private final String TAG = "AccelerometerUI";
		
	 
	 @Override
	 public void onReceive(Context context, Intent intent) 
	 {	
		    String strEnabled = SystemProperties.get("bst.accelerometerui","false");
				Log.d(TAG, "Starting the Accelerometer UI Service");
		    	Intent serviceIntent = new Intent();
		    	serviceIntent.setAction("com.mirino.accelerometerui.AccelerometerUIService");
		    	// Setting the package limits resolution of the action to components of this app.
		    	serviceIntent.setPackage(context.getPackageName());
		        context.startService(serviceIntent);		
        }
}
