package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's PL2303 device (the library is not served); see UsbSerialDevice.
 */
public class PL2303SerialDevice extends UsbSerialDevice {
    public PL2303SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
