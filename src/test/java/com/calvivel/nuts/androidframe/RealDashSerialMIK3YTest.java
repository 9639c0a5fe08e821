/*
 * Checks the MIK3Y USB serial wrapper with fake devices from UsbDevices. The cases are a CP21xx
 * adapter, a CDC device unknown to the driver, a board with a product id from 1 to 3, and one of
 * two identical adapters chosen by serial number. connect returns 4 right away, and the outcome
 * comes to the engine as nutsSerialOpenImmediate(pointer, flag). Received bytes arrive as
 * nutsSerialDataImmediate hex lines, and write works only until close.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** USB serial through the MIK3Y path. */
@RunWith(RobolectricTestRunner.class)
public class RealDashSerialMIK3YTest {
    @Test
    public void knownCp21xxAndUnknownCdcDevicesConnectReceiveAndWrite() throws Exception {
        Launch.activity();
        UsbDevices.attach("/dev/bus/usb/001/002", "ECU", 0x12B8, 0xEC60, 255, true);
        UsbDevices.attach("/dev/bus/usb/001/003", "Logger", 0x1234, 0x5678, 10, true);
        // Each entry is name, vendor id and product id in decimal: 4792 is 0x12B8 and 60512 is
        // 0xEC60, 4660 is 0x1234 and 22136 is 0x5678.
        for (String device : new String[] {"ECU,4792,60512", "Logger,4660,22136"}) {
            String[] ids = device.split(",");
            // The product id is reused as the pointer value, so the engine lines for the ECU carry
            // 60512 and those for the Logger carry 22136.
            long ptr = Integer.parseInt(ids[2]);
            RealDashSerialMIK3Y serial = new RealDashSerialMIK3Y();
            assertEquals(4, serial.connect(ids[0], "", 115200, Integer.parseInt(ids[1]), Integer.parseInt(ids[2]), 1, 2, ptr));
            assertTrue(Launch.engineGot("nutsSerialOpenImmediate(" + ptr + ", 1)"));
            UsbDeviceConnection connection = UsbDevices.connection(serial);

            // Four bytes arrive and come out as the hex 09080706 with count 4.
            UsbDevices.receive(connection, new byte[] {9, 8, 7, 6});
            assertTrue(Launch.engineGot("nutsSerialDataImmediate(09080706, 4, " + ptr + ")"));
            assertTrue(serial.write(new byte[] {'O', 'K'}));
            assertArrayEquals(new byte[] {'O', 'K'}, UsbDevices.sent(connection, 2));
            serial.close();
            assertFalse(serial.write(new byte[] {1}));
        }
    }

    @Test
    public void productIdsOneToThreeAndMissingSerialsAreFound() throws Exception {
        Launch.activity();
        // Only the root hubs of vendor 0x1D6B are passed over, not other vendors' products 1 to 3.
        UsbDevices.attach("/dev/bus/usb/001/006", "Uno", 0x2341, 0x0001, 10, true);
        // Product 0x0001 from vendor 0x2341 must still be opened, with flag 1.
        assertEquals(4, new RealDashSerialMIK3Y().connect("Uno", "", 9600, 0x2341, 0x0001, 0, 0, 34));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(34, 1)"));
        // Two identical adapters, one without a serial number: the other is found by its serial.
        UsbDevices.attach("/dev/bus/usb/001/007", "ECU", 0x12B8, 0xEC60, 255, true, "SER2");
        UsbDevices.attach("/dev/bus/usb/001/008", "ECU", 0x12B8, 0xEC60, 255, true, null);
        // Serial SER2 picks the adapter at 007, though 008 has the same name and ids.
        assertEquals(4, new RealDashSerialMIK3Y().connect("ECU", "SER2", 9600, 0x12B8, 0xEC60, 0, 0, 35));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(35, 1)"));
    }

    @Test
    public void closeWhileConnectingLeavesThePortClosed() throws Exception {
        Launch.activity();
        UsbDevices.attach("/dev/bus/usb/001/002", "ECU", 0x12B8, 0xEC60, 255, true);
        RealDashSerialMIK3Y serial = new RealDashSerialMIK3Y();
        // Holding the class lock keeps the connect thread waiting until close has run, so it finds
        // the port closed and reports 0, 0.
        synchronized (UsbDevices.class) { // the connect thread waits at its device lookup
            assertEquals(4, serial.connect("ECU", "", 115200, 0x12B8, 0xEC60, 0, 0, 36));
            serial.close();
        }
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(0, 0)")); // closed meanwhile: nothing opened
        assertFalse(serial.write(new byte[] {1}));
    }

    @Test
    public void unknownDeviceOrMissingPermissionReportsFailure() throws Exception {
        Launch.activity();
        // Unlike the Logger with vendor 0x1234 above, this Hub is refused even with permission.
        UsbDevices.attach("/dev/bus/usb/001/004", "Hub", 0x1234, 0x9999, 255, true);
        // Product 0xEC62 is attached without permission; both failures report flag 0 with their
        // own pointer.
        UsbDevices.attach("/dev/bus/usb/001/005", "ECU", 0x12B8, 0xEC62, 255, false);
        assertEquals(4, new RealDashSerialMIK3Y().connect("Hub", "", 9600, 0x1234, 0x9999, 0, 0, 31));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(31, 0)"));
        assertEquals(4, new RealDashSerialMIK3Y().connect("ECU", "", 9600, 0x12B8, 0xEC62, 0, 0, 32));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(32, 0)"));
    }
}
