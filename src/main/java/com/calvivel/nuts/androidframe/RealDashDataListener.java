package com.calvivel.nuts.androidframe;

/**
 * Passes every received byte array unchanged to the FELHR85 serial.
 */
public final class RealDashDataListener implements x1.k_2 {
    public final RealDashSerialFELHR85 serial;

    public RealDashDataListener(RealDashSerialFELHR85 realDashSerialFELHR85) {
        this.serial = realDashSerialFELHR85;
    }

    @Override
    public final void a(byte[] data) {
        RealDashSerialFELHR85.dispatchData(this.serial, data);
    }
}
