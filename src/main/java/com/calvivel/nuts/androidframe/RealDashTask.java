/*
 * Runnable carrying one set of USB serial connection settings: device name, serial number, baud
 * rate, vid, pid, and DTR and RTS settings. On run it replays them as a connect call, with the
 * kind choosing which serial class receives them.
 */
package com.calvivel.nuts.androidframe;

public final class RealDashTask implements Runnable {
    public final int kind;
    public final Object serial;
    public final String deviceName;
    public final String serialNumber;
    public final int baudRate;
    public final int vid;
    public final int pid;
    public final int dtrSetting;
    public final int rtsSetting;

    public RealDashTask(Object serial, String deviceName, String serialNumber, int baudRate, int vid, int pid, int dtrSetting, int rtsSetting, int kind) {
        this.kind = kind;
        this.serial = serial;
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
        this.baudRate = baudRate;
        this.vid = vid;
        this.pid = pid;
        this.dtrSetting = dtrSetting;
        this.rtsSetting = rtsSetting;
    }

    @Override
    public final void run() {
        // Kind 0 casts the serial object to RealDashSerialFELHR85, so the kind must match the
        // object's class or the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                RealDashSerialFELHR85.dispatchConnect((RealDashSerialFELHR85) this.serial, this.deviceName, this.serialNumber, this.baudRate, this.vid, this.pid, this.dtrSetting, this.rtsSetting);
                return;
            // Every kind other than 0 lands here, not only 1, and the serial object is cast to
            // RealDashSerialMIK3Y.
            default:
                RealDashSerialMIK3Y.dispatchConnect((RealDashSerialMIK3Y) this.serial, this.deviceName, this.serialNumber, this.baudRate, this.vid, this.pid, this.dtrSetting, this.rtsSetting);
                return;
        }
    }
}
