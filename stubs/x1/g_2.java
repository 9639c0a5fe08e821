package x1;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's PL2303 device (the library is not served); see j_2.
 */
public class g_2 extends j_2 {
    public g_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
