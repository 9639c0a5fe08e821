package com.felhr.usbserial;

/**
 * Stand-in for the USB serial library's interface (the library is not served): the line settings
 * that a device takes, and the read callback.
 */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /**
     * onReceivedData() gets each block of bytes that the device sent.
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
