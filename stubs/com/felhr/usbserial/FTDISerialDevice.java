package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB serial library's FTDI device (the library is not served); see UsbSerialDevice.
 */
public class FTDISerialDevice extends UsbSerialDevice {
    public FTDISerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
