/*
 * Checks that NutsUsbManager reports USB devices to the engine. It covers devices already attached
 * when the manager is created, a device attached and then detached by broadcast, and a device
 * reported again after a permission answer arrives. Vendor and product ids are given in hex and
 * appear in the engine calls in decimal: 0x0403 and 0x6001 become 1027 and 24577, and 0x10C4 and
 * 0xEA60 become 4292 and 60000. Each device is reported with the serial "SER1".
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** USB devices reported to the engine, and the permission queue. */
@RunWith(RobolectricTestRunner.class)
public class NutsUsbManagerTest {
    @Test
    public void devicesAreReportedAndPermissionAnswersReportThemAgain() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        UsbDevice adapter = UsbDevices.attach("/dev/bus/usb/001/002", "FT232R", 0x0403, 0x6001, 255, false);
        UsbDevices.attach("/dev/bus/usb/001/003", "Uno", 0x2341, 0x0001, 10, false); // product 1, not a root hub
        // The manager is created after both devices are attached, so both are reported without any
        // broadcast.
        NutsUsbManager usb = new NutsUsbManager();
        assertTrue(Launch.engineGot("nutsAddUsbDevice(\"/dev/bus/usb/001/002\", \"FT232R\", \"SER1\", 1027, 24577, 1, false, -1)"));
        assertTrue(Launch.engineGot("nutsAddUsbDevice(\"/dev/bus/usb/001/003\", \"Uno\""));

        UsbDevice plugged = UsbDevices.attach("/dev/bus/usb/001/005", "CP2102", 0x10C4, 0xEA60, 255, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        // A device attached later reaches the engine through the attach broadcast.
        assertTrue(Launch.engineGot("nutsAddUsbDevice(\"/dev/bus/usb/001/005\", \"CP2102\""));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        // Detaching reports the same path, name, serial and ids that the add carried.
        assertTrue(Launch.engineGot("nutsRemoveUsbDevice(\"/dev/bus/usb/001/005\", \"CP2102\", \"SER1\", 4292, 60000, 1)"));

        usb.requestPermission("FT232R", 0x0403, 0x6001);
        // The permission answer is addressed to this app alone.
        assertNotNull(PendingIntent.getBroadcast(activity, 0, new Intent("com.calvivel.nuts.USB_PERMISSION").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // The shadow manager now grants the device, so the report after the broadcast shows the
        // flag true where the first report showed false.
        shadowOf(UsbDevices.manager()).addOrUpdateUsbDevice(adapter, true);
        activity.sendBroadcast(new Intent("com.calvivel.nuts.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, adapter).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(Launch.engineGot("nutsAddUsbDevice(\"/dev/bus/usb/001/002\", \"FT232R\", \"SER1\", 1027, 24577, 1, true, -1)"));
        usb.close();
    }
}
