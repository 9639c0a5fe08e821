package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's ProlificSerialDriver (the library is not served).
 */
public class ProlificSerialDriver extends UsbSerialDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(device);
    }
}
