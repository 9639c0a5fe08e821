package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (the library is not served).
 */
public class CdcAcmSerialDriver extends UsbSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }
}
