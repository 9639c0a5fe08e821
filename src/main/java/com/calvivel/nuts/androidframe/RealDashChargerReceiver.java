/*
 * Turns power plug and unplug broadcasts into charging-state calls on the running activity, gated
 * by a stored setting. The constructor registers the instance for both power actions. onReceive
 * first reads the UsePowerReceiver int from the app's private settings and ignores the broadcast
 * when that value is 0, missing or unreadable. On power connected it restores the app and reports
 * 1, or starts the activity when none is running; on power disconnected it reports 0.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

public class RealDashChargerReceiver extends BroadcastReceiver {

	private static final String TAG = "NUTS-CHARGER";
	/**
	 * Read once when the class loads; the settings file name is this value followed by
	 * ".Settings".
	 */
	@SuppressWarnings("deprecation")
	private static final String BUNDLE_ID = NutsAndroidActivity.getBundleId();
	private static final int LOG  = 1;

	//---------------------------------------------------------------------------
	public RealDashChargerReceiver() 
	{
		// Registration happens on construction, so creating the object is enough for it to start
		// receiving; onResume and onStop do not change it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

		NutsActivityContainer.registerReceiver(this, filter);
	}
	
	//---------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private void chargerConnected()
	{
		// Exceptions from the activity call are logged and dropped, so they do not leave
		// onReceive.
		try
		{
			NutsAndroidActivity activity = NutsActivityContainer.getActivity();
			if (activity != null)
				activity.chargingChanged(1);
			else if (LOG > 0) Log.i(TAG, "no activity");
		}
		catch(Exception e)
		{
			Log.e(TAG, "chargerConnected exception: " + e.getMessage());
		}
	}
	
	//---------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private void chargerDisconnected()
	{
		try
		{
			NutsAndroidActivity activity = NutsActivityContainer.getActivity();
			if (activity != null)
				activity.chargingChanged(0);
			else if (LOG > 0) Log.i(TAG, "no activity");
		}
		catch(Exception e)
		{
			Log.e(TAG, "chargerDisconnected exception: " + e.getMessage());
		}
	}

	//---------------------------------------------------------------------------
	public void onResume(Activity activity) 
	{
	}

	//---------------------------------------------------------------------------
	public void onStop(Activity activity) 
	{
	}

	//---------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{
			if (LOG > 0) Log.d(TAG, "RealDashChargerReceiver onReceive");
			SharedPreferences sharedPref = context.getSharedPreferences(BUNDLE_ID + ".Settings", context.MODE_PRIVATE);
    		if (sharedPref != null)
			{
				// A missing key reads as 0, so the receiver does nothing until the setting is
				// stored as non-zero.
				if (0 == sharedPref.getInt("UsePowerReceiver", 0))
					return;
			}
			else
				return;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "onReceive sharedpref exception: " + e.getMessage());
			return;
		}

		try 
		{
			if (android.content.Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) 
			{
				// It might happen that we are not awake (meaning that the process is sharpened).
				// In that case restart the activity
				if (NutsActivityContainer.getActivity() != null)
				{
					// With an activity present, the app is brought back first and then told
					// charging is on.
					NutsActivityContainer.restoreApp("");
					chargerConnected();
				}
				else
				{
					// With no activity, only a fresh start is made; chargingChanged is not called
					// for this event.
					Intent startIntent=new Intent(context, NutsAndroidActivity.class);
					// NEW_TASK is needed to start an activity from a context that is not an
					// activity.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startIntent);
				}
			}

			// The two actions are tested separately, and an intent matches at most one of them.
			if (android.content.Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) 
			{
                chargerDisconnected();
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "onReceive usePowerReceiver exception: " + e.getMessage());
		}
	}
}
