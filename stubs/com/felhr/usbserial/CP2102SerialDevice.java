package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's CP210x device (the library is not served); see UsbSerialDevice.
 */
public class CP2102SerialDevice extends UsbSerialDevice {
    public CP2102SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
