package x1;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's CH34x device (the library is not served); see j_2.
 * Without the UsbDevice it can't find the interface to open.
 */
public class d_2 extends j_2 {
    public d_2(UsbDeviceConnection connection) {
        super(null, connection);
    }

    public d_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
