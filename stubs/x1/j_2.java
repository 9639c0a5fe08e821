package x1;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * Stand-in for the USB serial library's device (the library is not served). Every chip class is
 * driven the same way, through the usb-serial-for-android stand-in's UsbSerialPort: d() opens the
 * port, the line settings and the DTR/RTS lines go out as control transfers, a writer thread
 * sends what is written to b.j_3, and the reader c hands what its queued UsbRequest receives to
 * its callback.
 */
public abstract class j_2 {
    public final a_2 b = new a_2();
    public h_2 c;
    public boolean e = true;

    final UsbDeviceConnection mConnection;
    final UsbSerialPort mPort;
    private volatile boolean mOpen;
    private int mBaudRate = 9600;
    private int mDataBits = UsbSerialPort.DATABITS_8;
    private int mStopBits = UsbSerialPort.STOPBITS_1;
    private int mParity = UsbSerialPort.PARITY_NONE;

    j_2(UsbDevice device, UsbDeviceConnection connection) {
        mConnection = connection;
        mPort = device != null ? new UsbSerialPort(device) : null;
    }

    /**
     * Opens the device; false when it has no interface with bulk endpoints or it can't be claimed.
     */
    public boolean d() {
        if (mPort == null) return false;
        try {
            mPort.open(mConnection);
        } catch (IOException e) {
            return false;
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(mConnection, mPort.getReadEndpoint())) return false;
        mOpen = true;
        c = new h_2(this, request);
        c.start();
        new Thread(this::writeLoop, "usb-serial-writer").start();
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
        try {
            mPort.close();
        } catch (IOException ignored) {
            // Never opened.
        }
    }

    boolean isOpen() {
        return mOpen;
    }

    public void g(int baudRate) {
        mBaudRate = baudRate;
        setLine();
    }

    /** 8 data bits. */
    public void i() {
        mDataBits = UsbSerialPort.DATABITS_8;
        setLine();
    }

    /** 1 stop bit. */
    public void m() {
        mStopBits = UsbSerialPort.STOPBITS_1;
        setLine();
    }

    /** No parity. */
    public void k() {
        mParity = UsbSerialPort.PARITY_NONE;
        setLine();
    }

    /** No flow control: nothing to send. */
    public void j() {
    }

    public void h(boolean dtr) {
        try {
            mPort.setDTR(dtr);
        } catch (IOException ignored) {
            // The device refused the line change.
        }
    }

    public void l(boolean rts) {
        try {
            mPort.setRTS(rts);
        } catch (IOException ignored) {
            // The device refused the line change.
        }
    }

    private void setLine() {
        try {
            mPort.setParameters(mBaudRate, mDataBits, mStopBits, mParity);
        } catch (IOException ignored) {
            // The device refused the settings.
        }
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
                try {
                    if (data.length > 0) mPort.write(data, 500);
                } catch (IOException dropped) {
                    // The device did not take the data in time.
                }
            }
        } catch (InterruptedException ignored) {
            // Closed.
        }
    }
}
