package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's Cp21xxSerialDriver (the library is not served).
 */
public class Cp21xxSerialDriver extends UsbSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }
}
