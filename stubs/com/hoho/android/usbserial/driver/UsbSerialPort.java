/*
 * Unlike usb-serial-for-android, where UsbSerialPort is an interface and each driver has its own
 * chip-specific port class, this single concrete class serves every chip. Its open claims the
 * first interface that holds both a bulk in and a bulk out endpoint. Line coding and DTR/RTS
 * always go out as CDC class requests, even for FTDI, CP21xx, CH34x or Prolific devices, whose
 * real drivers send their own vendor requests.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (the library is not served). open claims
 * the interface with a bulk in and a bulk out endpoint; the line settings and the DTR/RTS lines
 * go out as CDC class requests (control transfers); write sends with bulkTransfer.
 */
public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, interface

    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    private int mLines; // bit 0 DTR, bit 1 RTS

    public UsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("No connection");
        for (int i = 0; i < mDevice.getInterfaceCount() && mWriteEndpoint == null; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int k = 0; k < intf.getEndpointCount(); k++) {
                UsbEndpoint ep = intf.getEndpoint(k);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null) {
                mInterface = intf;
                mReadEndpoint = in;
                mWriteEndpoint = out;
            }
        }
        if (mWriteEndpoint == null) throw new IOException("No bulk endpoints");
        if (!connection.claimInterface(mInterface, true)) throw new IOException("Could not claim interface");
        mConnection = connection;
    }

    public void close() throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        mConnection.releaseInterface(mInterface);
        mConnection = null;
    }

    /**
     * Stop bits are given as 1, 3 (1.5) or 2; parity as 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int stopCode = stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopCode, (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        mLines = value ? mLines | 1 : mLines & ~1;
        control(SET_CONTROL_LINE_STATE, mLines, null);
    }

    public void setRTS(boolean value) throws IOException {
        mLines = value ? mLines | 2 : mLines & ~2;
        control(SET_CONTROL_LINE_STATE, mLines, null);
    }

    public UsbEndpoint getReadEndpoint() {
        return mReadEndpoint;
    }

    public UsbDeviceConnection getConnection() {
        return mConnection;
    }

    /**
     * Sends all of data, or throws when the device takes less within timeout ms.
     */
    public void write(byte[] data, int timeout) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int sent = mConnection.bulkTransfer(mWriteEndpoint, data, data.length, timeout);
        if (sent < data.length) throw new IOException("Wrote " + sent + " of " + data.length + " bytes");
    }

    private void control(int request, int value, byte[] data) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int length = data == null ? 0 : data.length;
        if (mConnection.controlTransfer(REQUEST_TYPE, request, value, mInterface.getId(), data, length, 500) < 0)
            throw new IOException("Control transfer failed");
    }
}
