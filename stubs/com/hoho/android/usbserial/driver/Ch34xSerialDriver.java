package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's Ch34xSerialDriver (the library is not served).
 */
public class Ch34xSerialDriver extends UsbSerialDriver {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device);
    }
}
