package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * Stand-in for the USB serial library's device (the library is not served). Every chip class is
 * driven the same way, through the usb-serial-for-android stand-in's UsbSerialPort: open() opens
 * the port, the line settings and the DTR/RTS lines go out as control transfers, a writer thread
 * sends what is written to serialBuffer.writeBuffer, and workerThread hands what its queued
 * UsbRequest receives to its callback.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {
    public final SerialBuffer serialBuffer = new SerialBuffer();
    public WorkerThread workerThread;
    public boolean asyncMode = true;

    final UsbDeviceConnection mConnection;
    final UsbSerialPort mPort;
    private volatile boolean mOpen;
    private int mBaudRate = 9600;
    private int mDataBits = UsbSerialPort.DATABITS_8;
    private int mStopBits = UsbSerialPort.STOPBITS_1;
    private int mParity = UsbSerialPort.PARITY_NONE;

    UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        mConnection = connection;
        mPort = device != null ? new UsbSerialPort(device) : null;
    }

    /**
     * Opens the device; false when it has no interface with bulk endpoints or it can't be claimed.
     */
    public boolean open() {
        if (mPort == null) return false;
        try {
            mPort.open(mConnection);
        } catch (IOException e) {
            return false;
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(mConnection, mPort.getReadEndpoint())) return false;
        mOpen = true;
        workerThread = new WorkerThread(this, request);
        workerThread.start();
        new Thread(this::writeLoop, "usb-serial-writer").start();
        return true;
    }

    /**
     * Closes the device: stops both threads and releases the interface.
     */
    public void close() {
        mOpen = false;
        SerialBuffer.SynchronizedBuffer writeBuffer = serialBuffer.writeBuffer;
        synchronized (writeBuffer) {
            writeBuffer.notifyAll();
        }
        if (workerThread != null) {
            workerThread.requestIN.close();
            workerThread.interrupt();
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

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
        setLine();
    }

    /** The library's values are those of UsbSerialPort. */
    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
        setLine();
    }

    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
        setLine();
    }

    public void setParity(int parity) {
        mParity = parity;
        setLine();
    }

    /** Flow control off: nothing to send. */
    public void setFlowControl(int flowControl) {
    }

    public void setDTR(boolean dtr) {
        try {
            mPort.setDTR(dtr);
        } catch (IOException ignored) {
            // The device refused the line change.
        }
    }

    public void setRTS(boolean rts) {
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

    /**
     * The library's device also has write(); here callers append to serialBuffer.writeBuffer
     * themselves.
     */
    private void writeLoop() {
        SerialBuffer.SynchronizedBuffer writeBuffer = serialBuffer.writeBuffer;
        try {
            while (mOpen) {
                byte[] data;
                synchronized (writeBuffer) {
                    while (mOpen && writeBuffer.buffer.size() == 0) writeBuffer.wait();
                    data = writeBuffer.buffer.readByteArray();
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

    /**
     * The reader thread. Once the read request requestIN has been queued, each completed
     * request's bytes go to the callback, and the request is queued again for the next packet.
     */
    public static class WorkerThread extends Thread {
        public volatile UsbReadCallback callback;
        public final UsbRequest requestIN;
        private final UsbSerialDevice mDevice;

        WorkerThread(UsbSerialDevice device, UsbRequest request) {
            super("usb-serial-reader");
            mDevice = device;
            requestIN = request;
        }

        @Override
        public void run() {
            try {
                while (mDevice.isOpen()) {
                    UsbRequest done = mDevice.mConnection.requestWait();
                    if (done != requestIN) continue;
                    byte[] data = mDevice.serialBuffer.getDataReceived();
                    // A request that has brought nothing yet is still under way.
                    if (data.length == 0) {
                        sleep(10);
                        continue;
                    }
                    UsbReadCallback readCallback = callback;
                    if (readCallback != null) readCallback.onReceivedData(data);
                    if (!mDevice.isOpen() || !requestIN.queue(mDevice.serialBuffer.getReadBuffer(), mDevice.mPort.getReadEndpoint().getMaxPacketSize())) break;
                }
            } catch (Exception ignored) {
                // Closing the device ends the wait.
            }
        }
    }
}
