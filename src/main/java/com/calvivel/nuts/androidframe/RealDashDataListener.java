/*
 * Adapts a USB serial read callback, forwarding each received byte array together with its owning
 * serial object to RealDashSerialFELHR85.dispatchData.
 */
package com.calvivel.nuts.androidframe;

import com.felhr.usbserial.UsbSerialInterface;

public final class RealDashDataListener implements UsbSerialInterface.UsbReadCallback {
    public final RealDashSerialFELHR85 serial;

    public RealDashDataListener(RealDashSerialFELHR85 realDashSerialFELHR85) {
        this.serial = realDashSerialFELHR85;
    }

    @Override
    public final void onReceivedData(byte[] data) {
        RealDashSerialFELHR85.dispatchData(this.serial, data);
    }
}
