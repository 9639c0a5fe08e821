/*
 * Connects RealDash3RTCan on a "CAN" port with id 77 and writes frame records. It checks that the
 * engine gets them back as serial data, then checks that writing fails after close.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CAN bus frames to and from the engine. */
@RunWith(RobolectricTestRunner.class)
public class RealDash3RTCanTest {
    @Test
    public void writtenFramesComeBackAsD3Messages() throws Exception {
        Launch.activity();
        RealDash3RTCan can = new RealDash3RTCan();
        assertEquals(4, can.connect("CAN", "", 500000, 115200, 0, 0, 0, 77));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(77, 1)"));

        // The buffer holds two records: 17 bytes, then 5. Bytes 4 and 5 hold 0x23 and 0x01, and
        // bytes 8 to 15 hold 1 to 8.
        byte[] records = new byte[17 + 5];
        records[4] = 0x23;
        records[5] = 0x01;
        for (int i = 0; i < 8; i++) records[8 + i] = (byte) (i + 1);
        // The second record is cut short: it is dropped, the first still counts.
        assertTrue(can.write(records));
        // The 16 bytes reported are four leading bytes that the record, whose first four bytes
        // stay zero, does not supply, followed by record bytes 4 to 15.
        assertTrue(Launch.engineGot("nutsSerialDataImmediate(44332211230100000102030405060708, 16, 77)"));

        can.close();
        // The same buffer that was accepted before close is refused after it.
        assertFalse(can.write(records));
    }
}
