package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's FtdiSerialDriver (the library is not served).
 */
public class FtdiSerialDriver extends UsbSerialDriver {
    public FtdiSerialDriver(UsbDevice device) {
        super(device);
    }
}
