package com.hoho.android.usbserial.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for usb-serial-for-android's I/O manager (the library is not served). Run on its own
 * thread, it reads the open port through a queued UsbRequest into mReadBuffer (swapped under
 * mReadBufferLock) and hands each block to mListener, or the failure to its onRunError, until
 * stop().
 */
public class SerialInputOutputManager implements Runnable {
    public final Object mReadBufferLock = new Object();
    public ByteBuffer mReadBuffer = ByteBuffer.allocate(4096);
    public Listener mListener;
    private final UsbSerialPort mPort;
    private volatile boolean mRunning = true;
    private UsbRequest mRequest;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /**
     * Stops reading.
     */
    public void stop() {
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
            // Unlike the library's manager, this loop only reads; nothing here sends data queued
            // for writing with writeAsync.
            while (mRunning) {
                ByteBuffer buffer;
                synchronized (mReadBufferLock) {
                    buffer = mReadBuffer;
                }
                buffer.clear();
                if (!mRequest.queue(buffer, buffer.capacity())) throw new IOException("Read request failed");
                if (connection.requestWait() != mRequest || !mRunning) continue;
                byte[] data = new byte[buffer.position()];
                buffer.flip();
                buffer.get(data);
                Listener listener;
                synchronized (this) {
                    listener = mListener;
                }
                if (listener != null && data.length > 0) listener.onNewData(data);
            }
        } catch (Exception e) {
            Listener listener;
            synchronized (this) {
                listener = mListener;
            }
            if (mRunning && listener != null) listener.onRunError(e);
        }
    }

    /**
     * Gets what the I/O manager reads, or why it stopped.
     */
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}
