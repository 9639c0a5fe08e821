/*
 * Checks the FELHR85 USB serial wrapper against fake devices from UsbDevices. connect returns 4 at
 * once while a connect thread opens the port; the outcome reaches the engine as a
 * nutsSerialOpenImmediate line with the pointer value and a success flag. Received bytes follow as
 * nutsSerialDataImmediate lines in hex. Writes go out on the same connection until close, and
 * write returns false afterwards. Other cases cover close racing the connect thread and a device
 * without permission.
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

import java.util.Arrays;

/** USB serial through the FELHR85 path. */
@RunWith(RobolectricTestRunner.class)
public class RealDashSerialFELHR85Test {
    @Test
    public void ftdiAdapterConnectsReceivesAndWrites() throws Exception {
        Launch.activity();
        UsbDevices.attach("/dev/bus/usb/001/002", "FT232R", 0x0403, 0x6001, 255, true);
        RealDashSerialFELHR85 serial = new RealDashSerialFELHR85();
        assertEquals(4, serial.connect("FT232R", "", 115200, 0x0403, 0x6001, 1, 1, 99));
        UsbDeviceConnection connection = UsbDevices.connection(serial);

        // The first read request takes 16384 bytes, the next ones the endpoint's packet size (4).
        // Sent at once: the pipe drops what comes while no thread is reading it.
        byte[] block = new byte[16384 + 4];
        // Every byte is 0x5a except the two markers below, which bound the 4-byte second read so
        // that its hex reads 015a5a04.
        Arrays.fill(block, (byte) 0x5a);
        block[16384] = 1;
        block[16387] = 4;
        UsbDevices.receive(connection, block);
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(99, 1)"));
        // The 16384-byte first read is matched by two pieces of its call text rather than the full
        // hex.
        assertTrue(Launch.engineGot("nutsSerialDataImmediate(5a5a", "5a5a, 16384, 99)"));
        assertTrue(Launch.engineGot("nutsSerialDataImmediate(015a5a04, 4, 99)"));

        assertTrue(serial.write(new byte[] {'A', 'T', '\r'}));
        assertArrayEquals(new byte[] {'A', 'T', '\r'}, UsbDevices.sent(connection, 3));
        serial.close();
        assertFalse(serial.write(new byte[] {1}));
    }

    @Test
    public void closeWhileConnectingLeavesThePortClosed() throws Exception {
        Launch.activity();
        UsbDevices.attach("/dev/bus/usb/001/002", "FT232R", 0x0403, 0x6001, 255, true);
        RealDashSerialFELHR85 serial = new RealDashSerialFELHR85();
        // Holding the class lock keeps the connect thread at its lookup until close has run, so
        // the thread finds the port closed and reports 0, 0.
        synchronized (UsbDevices.class) { // the connect thread waits at its device lookup
            assertEquals(4, serial.connect("FT232R", "", 115200, 0x0403, 0x6001, 1, 1, 97));
            serial.close();
        }
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(0, 0)")); // closed meanwhile: nothing opened
        assertFalse(serial.write(new byte[] {1}));
    }

    @Test
    public void withoutPermissionConnectReportsFailure() throws Exception {
        Launch.activity();
        UsbDevices.attach("/dev/bus/usb/001/003", "CDC", 0x2341, 0x0043, 10, false);
        // Without permission the open report carries pointer 98 with flag 0.
        assertEquals(4, new RealDashSerialFELHR85().connect("CDC", "", 9600, 0x2341, 0x0043, 0, 0, 98));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(98, 0)"));
    }
}
