/*
 * Robolectric test of NutsBluetooth against the shadow adapter: turning the adapter on by request
 * or directly, opening Bluetooth settings, scanning for devices and stopping. Scan results must
 * list bonded devices before discovered ones and reach the engine through broadcasts the activity
 * receives.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The Bluetooth adapter and device scan. */
@RunWith(RobolectricTestRunner.class)
public class NutsBluetoothTest {
    @Test
    public void adapterControlsAndScanReachTheEngine() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertFalse(NutsBluetooth.isEnabled());
        assertTrue(NutsBluetooth.enableAdapter());
        // With the adapter off, a request dialog is started and enableAdapter reports true.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(NutsBluetooth.enableAdapter()); // a request is pending
        // Any answer to request code 245344, a cancel included, ends the pending request so
        // another one can start.
        activity.onActivityResult(245344, Activity.RESULT_CANCELED, null); // the dialog answered
        assertTrue(NutsBluetooth.enableAdapter());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The automatic path turns the adapter on without a dialog and returns false once the
        // adapter is already on.
        assertTrue(NutsBluetooth.enableAdapterAutomatic());
        assertTrue(NutsBluetooth.isEnabled());
        assertFalse(NutsBluetooth.enableAdapterAutomatic()); // already on
        NutsBluetooth.openBluetoothSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Dash");
        NutsBluetooth.scanDevices();
        assertTrue(adapter.isDiscovering());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Each device is reported as name<->address, with the bonded OBDII before the found Dash.
        assertTrue(Launch.engineGot("nutsBluetoothDeviceScanResults([\"OBDII<->00:11:22:33:44:55\", \"Dash<->66:77:88:99:AA:BB\"])"));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Discovery finishing is reported to the engine as a stopped scan.
        assertTrue(Launch.engineGot("nutsBluetoothDeviceScanStopped()"));

        NutsBluetooth.clearScanResults();
        // Results and record are cleared so this second scan starts empty.
        NutsEngine.reset();
        NutsBluetooth.scanDevices();
        NutsBluetooth.stopScan();
        // Stopping the scan must end discovery; disabling must turn the adapter off.
        assertFalse(adapter.isDiscovering());
        NutsBluetooth.cancelDiscovery();
        NutsBluetooth.disableAdapter();
        assertFalse(NutsBluetooth.isEnabled());
    }
}
