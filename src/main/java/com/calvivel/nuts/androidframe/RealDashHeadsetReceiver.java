/*
 * Reports headset plug and unplug to the running activity as headsetChanged(1) or
 * headsetChanged(0). It registers for ACTION_HEADSET_PLUG in onResume and unregisters in onStop,
 * and mNumEvents skips the first broadcast after each registration.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RealDashHeadsetReceiver extends BroadcastReceiver {

	private static final String TAG = "NUTS-HEADSET";
	private static final int LOG  = 0;

	/**
	 * Counts broadcasts since the last onResume; the reset there makes each new registration skip
	 * its first event again.
	 */
	private int mNumEvents = 0;
	
	//---------------------------------------------------------------------------
	private void headsetConnected()
	{
		try
		{
			NutsAndroidActivity activity = NutsActivityContainer.getActivity(); 
		
			if (activity != null)
				activity.headsetChanged(1);
			else if (LOG > 0) Log.i(TAG, "no activity");
		}
		catch(Exception e)
		{
			Log.e(TAG, "headsetConnected exception: " + e.getMessage());
		}
	}
	
	//---------------------------------------------------------------------------
	private void headsetDisconnected()
	{
		try
		{
			NutsAndroidActivity activity = NutsActivityContainer.getActivity(); 
			if (activity != null)
				activity.headsetChanged(0);
			else if (LOG > 0) Log.i(TAG, "no activity");
		}
		catch(Exception e)
		{
			Log.e(TAG, "headsetDisconnected exception: " + e.getMessage());
		}
	}

	//---------------------------------------------------------------------------
	public void onResume(Activity activity) 
	{
		try
		{
			mNumEvents = 0;
			IntentFilter filter1  = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			NutsActivityContainer.registerReceiver(this, filter1);
		}
		catch(Exception e)
		{
			Log.e(TAG, "onResume exception: " + e.getMessage());
		}
	}

	//---------------------------------------------------------------------------
	public void onStop(Activity activity) 
	{
		try
		{
			NutsActivityContainer.unregisterReceiver(this);
		}
		catch(Exception e)
		{
			Log.e(TAG, "onStop exception: " + e.getMessage());
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once;
		// skipping that first delivery lets only real changes reach the activity.
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
		{
			// Ignore the first broadcast after registering
			if (mNumEvents++ <= 0) 
				return;
			
			try 
			{
				// state 0 means unplugged and 1 plugged; a missing extra reads as -1 and is
				// ignored.
				int state = intent.getIntExtra("state", -1);
				if (state == 0) 
					headsetDisconnected();
				if (state == 1)
					headsetConnected();
			}
			catch(Exception e)
			{
				Log.e(TAG, "onReceive exception: " + e.getMessage());
			}
		}
	}
}
