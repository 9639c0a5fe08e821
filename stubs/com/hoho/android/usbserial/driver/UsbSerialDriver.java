package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialDriver (the library is not served): a device
 * with one serial port. Every chip class is driven the same way (see UsbSerialPort).
 */
public abstract class UsbSerialDriver {
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    protected UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        // Always one port, unlike the library's multi-port FTDI driver.
        mPorts = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
