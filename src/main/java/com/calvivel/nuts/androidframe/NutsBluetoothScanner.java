/*
 * Gathers Bluetooth devices, both bonded ones and those found by classic discovery, into a list
 * without duplicates. Each time a device is found, the whole list is sent to native code as
 * strings. startScan registers a broadcast receiver and starts discovery, and the receiver hands
 * each found device to deviceFound on the UI thread. When discovery finishes, the receiver calls
 * stopScan and tells native code that the scan ended; scanState keeps a scan from starting twice.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Set;

class NutsBluetoothScanner {
	private static final String TAG = "NUTS-BTSCAN";
	private static final int LOG = 0;
	
	public enum ScanState { NONE, LE_SCAN, DISCOVERY, DISCOVERY_FINISHED };
	
	private ScanState scanState = ScanState.NONE;
	
    /**
     * Devices are compared with equals, so one found again is not added twice; only clearResults
     * empties the list.
     */
    private final ArrayList<BluetoothDevice> listItems = new ArrayList<BluetoothDevice>();

    public static native void nutsBluetoothDeviceScanResults(String[] devices);
	public static native void nutsBluetoothDeviceScanStopped();
    
	public NutsBluetoothScanner() {
		discoveryIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	}
	
	private void deviceFound(BluetoothDevice dev) {
		if (!listItems.contains(dev)) listItems.add(dev);
		sendToNuts();
	}
	
	private void sendToNuts() {
		// An empty list sends nothing to native code.
		if (listItems.size() > 0) {
			String[] devs = new String[listItems.size()];
			for (int i=0;i<listItems.size();i++) {
				devs[i] = NutsBluetooth.BluetoothDeviceToString(listItems.get(i));
			}
			nutsBluetoothDeviceScanResults(devs);
		}
	}

	public void clearResults() {
		listItems.clear();
	}

	public void startScan() {
        // Display old values asap
    	sendToNuts();
    	
        // Old results are sent even while a scan is running, but only the NONE state starts a new
        // scan.
        if (scanState != ScanState.NONE) return;
        
        final Activity act = NutsActivityContainer.getActivity();
        if (act == null) return;

        NutsActivityContainer.registerReceiver(discoveryBroadcastReceiver, discoveryIntentFilter);

        
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                
        // Query bonded devices.
        if (adapter != null) {
	        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
	        if (pairedDevices != null) {
		        for (BluetoothDevice dev : pairedDevices) {
		        	// Bonded devices are added after the early send above, so they reach native
		        	// code with the next found device or the next startScan.
		        	if (!listItems.contains(dev)) {
		        		listItems.add(dev);
		        	}
		        }
	        }
        }
       
        scanState = ScanState.DISCOVERY;

        if (adapter != null) {
        	adapter.startDiscovery();
        }
    }
	
	public void stopScan() {
		// In DISCOVERY_FINISHED, which the receiver sets just before calling this, discovery is
		// not cancelled, but the receiver is still unregistered and the state is reset to NONE.
		if (scanState == ScanState.NONE) return;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		switch (scanState) {
		case DISCOVERY:
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			break;
		default:
			break;
		}
		
		scanState = ScanState.NONE;
		
		final Activity act = NutsActivityContainer.getActivity();
		if (act != null) {
			NutsActivityContainer.unregisterReceiver(discoveryBroadcastReceiver);
		}		
	}
	
	private final BroadcastReceiver discoveryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        		final Activity act = NutsActivityContainer.getActivity();
        		if (act != null) {		
            		// deviceFound, and with it the native results callback, runs on the UI thread.
            		act.runOnUiThread(() -> NutsBluetoothScanner.this.deviceFound(device));
        		}		
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                scanState = ScanState.DISCOVERY_FINISHED;
                stopScan();
                nutsBluetoothDeviceScanStopped();
            }

        }
    };
    
    /**
     * Instance field initializers run before the constructor body, so this filter already exists
     * when the constructor adds its actions, even though it is declared last.
     */
    private final IntentFilter discoveryIntentFilter = new IntentFilter();
}
