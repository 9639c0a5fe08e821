package f2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for usb-serial-for-android's I/O manager (the library is not served). Run on its own
 * thread, it reads the open port through a queued UsbRequest into the buffer k (swapped under the
 * lock i) and hands each block to the listener o, or the failure to o.onRunError, until d().
 */
public class c_2 implements Runnable {
    public final Object i = new Object();
    public ByteBuffer k = ByteBuffer.allocate(4096);
    public b_2 o;
    private final UsbSerialPort mPort;
    private volatile boolean mRunning = true;
    private UsbRequest mRequest;

    public c_2(UsbSerialPort port, b_2 listener) {
        mPort = port;
        o = listener;
    }

    /**
     * Stops reading.
     */
    public void d() {
        mRunning = false;
        synchronized (this) {
            if (mRequest != null) mRequest.close();
        }
    }

    @Override
    public void run() {
        try {
            UsbDeviceConnection connection = mPort.getConnection();
            if (connection == null) throw new IOException("Port not open");
            synchronized (this) {
                mRequest = new UsbRequest();
                if (!mRunning || !mRequest.initialize(connection, mPort.getReadEndpoint()))
                    throw new IOException("Could not start reading");
            }
            while (mRunning) {
                ByteBuffer buffer;
                synchronized (i) {
                    buffer = k;
                }
                buffer.clear();
                if (!mRequest.queue(buffer, buffer.capacity())) throw new IOException("Read request failed");
                if (connection.requestWait() != mRequest || !mRunning) continue;
                byte[] data = new byte[buffer.position()];
                buffer.flip();
                buffer.get(data);
                b_2 listener;
                synchronized (this) {
                    listener = o;
                }
                if (listener != null && data.length > 0) listener.onNewData(data);
            }
        } catch (Exception e) {
            b_2 listener;
            synchronized (this) {
                listener = o;
            }
            if (mRunning && listener != null) listener.onRunError(e);
        }
    }
}
