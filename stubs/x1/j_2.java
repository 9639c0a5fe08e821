package x1;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

/**
 * Stand-in for the USB serial library's device (the library is not served). Every chip class is
 * driven the same way: d() claims the interface with a bulk in and a bulk out endpoint, the line
 * settings and the DTR/RTS lines go out as CDC class requests (control transfers), a writer
 * thread sends what is written to b.j_3 with bulkTransfer, and the reader c hands what its
 * queued UsbRequest receives to its callback.
 */
public abstract class j_2 {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, interface

    public final a_2 b = new a_2();
    public h_2 c;
    public boolean e = true;

    final UsbDevice mDevice;
    final UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    UsbEndpoint mIn;
    private UsbEndpoint mOut;
    private Thread mWriter;
    private volatile boolean mOpen;
    private int mBaudRate = 9600;
    private int mDataBits = 8;
    private int mStopBits = 0; // 0: 1 stop bit
    private int mParity = 0; // 0: none
    private int mLines = 0; // bit 0 DTR, bit 1 RTS

    j_2(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /**
     * Opens the device; false when it has no interface with bulk endpoints or it can't be claimed.
     */
    public boolean d() {
        if (mDevice == null || mConnection == null) return false;
        for (int i = 0; i < mDevice.getInterfaceCount() && mOut == null; i++) {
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
                mIn = in;
                mOut = out;
            }
        }
        if (mOut == null || !mConnection.claimInterface(mInterface, true)) return false;
        UsbRequest request = new UsbRequest();
        if (!request.initialize(mConnection, mIn)) return false;
        mOpen = true;
        c = new h_2(this, request);
        c.start();
        mWriter = new Thread(this::writeLoop, "usb-serial-writer");
        mWriter.start();
        return true;
    }

    /**
     * Closes the device: stops both threads and releases the interface.
     */
    public void a() {
        mOpen = false;
        e0.c_2 port = (e0.c_2) b.j_3;
        synchronized (port) {
            port.notifyAll();
        }
        if (c != null) {
            c.n.close();
            c.interrupt();
        }
        if (mInterface != null) mConnection.releaseInterface(mInterface);
    }

    boolean isOpen() {
        return mOpen;
    }

    public void g(int baudRate) {
        mBaudRate = baudRate;
        setLineCoding();
    }

    /** 8 data bits. */
    public void i() {
        mDataBits = 8;
        setLineCoding();
    }

    /** 1 stop bit. */
    public void m() {
        mStopBits = 0;
        setLineCoding();
    }

    /** No parity. */
    public void k() {
        mParity = 0;
        setLineCoding();
    }

    /** No flow control: nothing to send. */
    public void j() {
    }

    public void h(boolean dtr) {
        mLines = dtr ? mLines | 1 : mLines & ~1;
        setControlLines();
    }

    public void l(boolean rts) {
        mLines = rts ? mLines | 2 : mLines & ~2;
        setControlLines();
    }

    private void setLineCoding() {
        byte[] coding = {(byte) mBaudRate, (byte) (mBaudRate >> 8), (byte) (mBaudRate >> 16), (byte) (mBaudRate >> 24),
                (byte) mStopBits, (byte) mParity, (byte) mDataBits};
        mConnection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, mInterface.getId(), coding, coding.length, 500);
    }

    private void setControlLines() {
        mConnection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, mLines, mInterface.getId(), null, 0, 500);
    }

    private void writeLoop() {
        e0.c_2 port = (e0.c_2) b.j_3;
        try {
            while (mOpen) {
                byte[] data;
                synchronized (port) {
                    while (mOpen && port.i.size() == 0) port.wait();
                    data = port.i.readByteArray();
                }
                if (data.length > 0) mConnection.bulkTransfer(mOut, data, data.length, 500);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
