package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

/**
 * Static Bluetooth helpers. A single scanner is shared across calls.
 */
class NutsBluetooth {
	/**
	 * Identifies the enable dialog's result in startActivityForResult.
	 */
	private static final int BLUETOOTH_ACTIVATE_CODE = 245344;
	private static final String TAG = "NUTS-BT";
	private static final int LOG = 0;
	private static NutsBluetoothScanner mScanner;
	/**
	 * 0 means no enable dialog is pending. Set to 1 once the dialog is launched; cleared by
	 * NutsAndroidActivity.onActivityResult when the dialog answers.
	 */
	public static int mBluetoothActivationRequested = 0;

	public NutsBluetooth() {}

	/**
	 * Scanning stops before the results are dropped.
	 */
	public static void clearScanResults()
	{
		if (mScanner != null) {
			mScanner.stopScan();
			mScanner.clearResults();
		}
	}

	/**
	 * Gives "name<->address" only when both are non-empty. Otherwise it returns the name alone,
	 * which may be null or empty.
	 */
	public static String BluetoothDeviceToString(BluetoothDevice dev) {
		String name = dev.getName();
		if (name != null && name.length() > 0 && dev.getAddress() != null && dev.getAddress().length() > 0) {
			name += "<->" + dev.getAddress();
		}
		return name;
	}

	/**
	 * Failures are logged, never thrown.
	 */
	public static void cancelDiscovery() {
		try {
			BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();

			if (blu != null) {
				blu.cancelDiscovery();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in cancelDiscovery: " + e.toString());
		}
	}

	public static void disableAdapter() {
		BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();

		if (blu != null) {
			blu.disable();
		}
	}

	/**
	 * Asks the user to enable the bluetooth adapter if it is disabled.
	 * Returns false if a request is already pending or no activity or adapter is available.
	 */
	public static boolean enableAdapter() {
		// Returns true whenever an activity and adapter exist. That includes an adapter that is
		// already enabled, or a launch that threw.
		if (mBluetoothActivationRequested != 0)
			return false;

		Activity act = NutsActivityContainer.getActivity();
		if (act == null)
			return false;

		BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();
		if (blu == null)
			return false;

		if (!blu.isEnabled()) {
			try {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				act.startActivityForResult(enableIntent, BLUETOOTH_ACTIVATE_CODE);
				// Marked pending only if the launch did not throw.
				mBluetoothActivationRequested = 1;
			} catch (Exception e) {
				Log.e(TAG, "Exception in enableAdapter: " + e.toString());
			}
		}
		return true;
	}

	/**
	 * Directly enables bluetooth adapter without user-visible dialog to activate it
	 */
	public static boolean enableAdapterAutomatic() {

		BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();

		if (blu != null) {
			if (!blu.isEnabled()) {
				// True means enabling was requested, not that it has finished. Returns false when
				// the adapter is missing or already on.
				blu.enable();
				return true;
			}
		}
		return false;
	}

	/* Checks if bluetooth adapter is enabled for the system */
	public static boolean isEnabled() {
        BluetoothAdapter blu = BluetoothAdapter.getDefaultAdapter();

        if (blu != null) {
            return blu.isEnabled();
        } else {
            return false;
        }
	}

	/* Opens android bluetooth settings view */
	public static void openBluetoothSettings() {
        Activity act = NutsActivityContainer.getActivity();
		if (act == null)
			return;

		try {
		    Intent intent = new Intent();
		    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		    act.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Exception in openBluetoothSettings: " + e.toString());
		}
	}

	/**
	 * The scanner is created lazily and then reused.
	 */
	public static void scanDevices() {
		if (mScanner == null)
		{
			mScanner = new NutsBluetoothScanner();
		}
		mScanner.startScan();
	}

	public static void stopScan() {

		if (mScanner != null) {
			mScanner.stopScan();
		}
	}
}
