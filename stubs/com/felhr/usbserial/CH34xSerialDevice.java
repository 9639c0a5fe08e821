package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's CH34x device (the library is not served); see UsbSerialDevice.
 * Without the UsbDevice it can't find the interface to open.
 */
public class CH34xSerialDevice extends UsbSerialDevice {
    public CH34xSerialDevice(UsbDeviceConnection connection) {
        super(null, connection);
    }

    public CH34xSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
