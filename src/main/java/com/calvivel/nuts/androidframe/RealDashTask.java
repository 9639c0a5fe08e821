package com.calvivel.nuts.androidframe;

/**
 * Deferred serial connect: kind 0 uses the FELHR85 backend, any other value the MIK3Y one.
 */
public final class RealDashTask implements Runnable {
    public final int kind;
    public final Object serial;
    public final String deviceName;
    public final String deviceAddress;
    public final int baudRate;
    public final int dataBits;
    public final int stopBits;
    public final int parity;
    public final int flowControl;

    public RealDashTask(Object serial, String deviceName, String deviceAddress, int baudRate, int dataBits, int stopBits, int parity, int flowControl, int kind) {
        this.kind = kind;
        this.serial = serial;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RealDashSerialFELHR85.dispatchConnect((RealDashSerialFELHR85) this.serial, this.deviceName, this.deviceAddress, this.baudRate, this.dataBits, this.stopBits, this.parity, this.flowControl);
                return;
            default:
                RealDashSerialMIK3Y.dispatchConnect((RealDashSerialMIK3Y) this.serial, this.deviceName, this.deviceAddress, this.baudRate, this.dataBits, this.stopBits, this.parity, this.flowControl);
                return;
        }
    }
}
