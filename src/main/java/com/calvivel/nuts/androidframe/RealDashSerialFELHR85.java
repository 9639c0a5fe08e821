package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import x1.b_2;
import x1.d_2;
import x1.e_2;
import x1.f_2;
import x1.g_2;
import x1.h_2;
import x1.j_2;
import x1.k_2;

/**
 * Serial bridge that opens a USB serial device through the j_2 driver family and forwards received
 * bytes to a native handle; connect runs on its own thread and reports the result through
 * nutsSerialOpenImmediate.
 */
class RealDashSerialFELHR85 {
    private static final String TAG = "NUTS-SERIAL";
    final private static int LOG = 1;

    /**
     * Zero means no native receiver; close clears it first so data arriving during teardown is
     * dropped instead of sent to a released handle.
     */
    private volatile long mNativeSerialPtr = 0;
    private volatile UsbDeviceConnection mConnection = null;
    private volatile j_2 mSerialDevice = null;
    private volatile Thread mThread = null;
    private final k_2 mCallback = new RealDashDataListener(this);

    private void log(String str)
    {
        if(LOG != 0)
        {
            RealDashSerialCommon.nutsSerialLog(str);
        }
    }

    /**
     * Closes the driver before the connection it was built on, and nulls each field so a repeated
     * call does nothing; exceptions are logged, never rethrown.
     */
    private void releaseResources()
    {
        try {
            if (mSerialDevice != null) {
                mSerialDevice.a();
                mSerialDevice = null;
            }
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
        catch (Exception e)
        {
            log("Exception while releasing resources: " + e);
        }
    }

    /**
     * Returns false after starting a permission request, so this connect attempt reports failure
     * and a later connect must retry once permission is granted.
     */
    private boolean checkAndRequestPermission(UsbManager usbManager, UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            log("No permission to use device: " + NutsUsbManager.getUsbDeviceInfo(device));
            NutsUsbManager.requestPermission(usbManager, device);
            return false;
        }

        return true;
    }

    /**
     * Maps the known-driver code for the given ids to a driver built on mConnection, so
     * mConnection must already be open; unknown codes give null.
     */
    private j_2 selectDriver(UsbDevice device, int vid, int pid) {
        log("Selecting driver for VID: " + vid + ", PID: " + pid);

        switch(RealDashSerialCommon.getKnownDriver(vid, pid))
        {
            case 1: // CDC ACM
                return new b_2(device, mConnection);
            case 2: // FTDI
                return new f_2(device, mConnection);
            case 3: // CP21XX
                return new e_2(device, mConnection);
            case 4: // CH34X
                return new d_2(mConnection);
            case 5: // Prolific
                return new g_2(device, mConnection);
            case 100: {
                // Automatic: pick the driver from the device's ids and interfaces
                UsbDeviceConnection connection = mConnection;
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                // Table matches are checked in a fixed order, so an id pair present in several
                // tables gets the first driver that matches.
                if (h2.a_2.A(w1.c_2.a, vendorId, productId)) {
                    return new f_2(device, connection);
                }
                if (vendorId == 1240 && productId == 10) {
                    // Accepted only with a vendor-specific interface
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface usbInterface = device.getInterface(i);
                        if (usbInterface.getInterfaceClass() == 255 && usbInterface.getInterfaceSubclass() == 255
                                && usbInterface.getInterfaceProtocol() == 0) {
                            return new f_2(device, connection);
                        }
                    }
                }
                if (h2.a_2.A(w1.b_2.a, vendorId, productId)) {
                    return new e_2(device, connection);
                }
                if (h2.a_2.A(w1.d_2.a, vendorId, productId)) {
                    return new g_2(device, connection);
                }
                if (h2.a_2.A(w1.a_2.a, vendorId, productId)) {
                    return new d_2(device, connection);
                }
                // Fall back to any device exposing a CDC data interface
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    if (device.getInterface(i).getInterfaceClass() == 10) {
                        return new b_2(device, connection);
                    }
                }
                // Null here makes performConnect log a failure and release the connection.
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Baud rate is applied before the other settings; DTR and RTS are set last, once the line is
     * configured.
     */
    private void configureSerialDevice(int baudRate, int dttEnabled, int rtsEnabled) {
        mSerialDevice.g(baudRate);
        mSerialDevice.i();
        mSerialDevice.m();
        mSerialDevice.k();
        mSerialDevice.j();
        setSpecialLines(dttEnabled, rtsEnabled);
    }

    /**
     * Setting 0 or below leaves the line unchanged, 1 asserts it and any other positive value
     * clears it; for example dtrSetting 2 calls h(false).
     */
    private void setSpecialLines(int dtrSetting, int rtsSetting) {
        if (dtrSetting > 0) {
            mSerialDevice.h(dtrSetting == 1);
        }
        if (rtsSetting > 0) {
            mSerialDevice.l(rtsSetting == 1);
        }
    }

    private UsbManager getUsbManager() {
        return (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Drops data once close has zeroed the handle or the driver has been released, so the native
     * side never gets bytes for a closed port.
     */
    public static void dispatchData(RealDashSerialFELHR85 ser, byte[] data)
    {
        if((ser.mNativeSerialPtr != 0) && (ser.mSerialDevice != null))
            RealDashSerialCommon.nutsSerialDataImmediate(data, data.length, ser.mNativeSerialPtr);
    }

    /**
     * Returns name, serial, vid and pid as strings. "USB-SERIAL" becomes an empty name. A serial
     * such as "1027,24577,A1B2" replaces the ids and leaves "A1B2" as the serial; "1027,24577"
     * leaves an empty serial.
     */
    private String[] parseDeviceInfo(String deviceName, String serial, int vid, int pid) {
        if (deviceName.equals("USB-SERIAL")) {
            deviceName = "";
        }

        if(serial != null && serial.contains(",")) {
            try {

                String separated[] = serial.split(",");
                vid = Integer.parseInt(separated[0]);
                pid = Integer.parseInt(separated[1]);
                serial = "";

                // A single field with no comma-separated pid throws on separated[1]; the catch
                // keeps the values set before the failure.
                if(separated.length > 2)
                    serial = separated[2];
            }
            catch(Exception e)
            {
                log("Failed to parse vid, pid, and serial number: " + e);
            }
        }

        return new String[]{deviceName, serial, String.valueOf(vid), String.valueOf(pid)};
    }

    public static void dispatchConnect(RealDashSerialFELHR85 ser, String deviceName, String serial, int baudRate,
                                       int vid, int pid, int dtTrue, int rtsTrue) {
        ser.performConnect(deviceName, serial, baudRate, vid, pid, dtTrue, rtsTrue);
    }

    /**
     * Always reports exactly one result to the native side in finally: 1 only after the device is
     * opened, configured and its read is queued, otherwise 0.
     */
    private void performConnect(String deviceName, String serial, int baudRate, int vid, int pid, int dtTrue, int rtsTrue) {
        int res = 0;
        try {
            RealDashSerialCommon.staticInit();
            log("Connecting to device: " + deviceName);
            UsbManager usbManager = getUsbManager();
            String[] deviceInfo = parseDeviceInfo(deviceName, serial, vid, pid);

            // Verify if the device exists
            UsbDevice device = RealDashSerialCommon.findSerialDevice(deviceInfo[0], deviceInfo[1],
                    Integer.parseInt(deviceInfo[2]), Integer.parseInt(deviceInfo[3]), usbManager);
            if (device == null) {
                // Device not found; nothing to open.
            } else if (!checkAndRequestPermission(usbManager, device)) {
                // Permission was requested; the device is not opened now.
            } else {
                // Open the device, choose the driver and configure connection
                mConnection = usbManager.openDevice(device);
                mSerialDevice = selectDriver(device, Integer.parseInt(deviceInfo[2]), Integer.parseInt(deviceInfo[3]));
                if (mNativeSerialPtr == 0) {
                    // close() ran meanwhile; what was opened after its release is released here.
                    releaseResources();
                }
                // d() opens the driver; on false the half-opened connection is released before
                // reporting 0.
                if (mSerialDevice == null || !mSerialDevice.d()) {
                    log("Failed to open serial device");
                    releaseResources();
                } else {
                    // Device opened successfully, configure it and start reading with the callback
                    configureSerialDevice(baudRate, dtTrue, rtsTrue);
                    j_2 serialDevice = mSerialDevice;
                    k_2 callback = mCallback;
                    // The read callback is only registered when the driver's flag e is set;
                    // otherwise the port is still reported as open, but no data is dispatched.
                    if(serialDevice.e) {
                        h_2 serialIoManager = serialDevice.c;

                        if ( serialIoManager != null ) {
                            // Register the read callback and queue the first read request
                            serialIoManager.m = callback;
                            // The first read request uses a 16384-byte buffer.
                            serialIoManager.n.queue(serialDevice.b.G(), 16384);
                        }
                    }
                    res = 1;
                }
            }
        }
        catch (Exception e)
        {
            log("Exception in connect: " + e);
            releaseResources();
        }
        finally
        {
            // Runs even after an exception, so the native caller is never left waiting for an open
            // result.
            RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, res);
            NutsActivityContainer.nutsJavaThreadEnd();
            mThread = null;
        }
    }

    /**
     * Returns at once; the real result arrives asynchronously from performConnect. The handle is
     * stored before the thread starts so the thread reports to it.
     */
    public int connect(String deviceName, String serial, int baudRate,
                        int vid, int pid, int dtTrue, int rtsTrue, long nativeHandle)
    {
        mNativeSerialPtr = nativeHandle;

        // Create a connection thread
        mThread = new Thread(new RealDashTask(this, deviceName, serial, baudRate, vid, pid, dtTrue, rtsTrue, 0));
        mThread.start();

        return 4;
    }

    /**
     * Returns true while a device exists, even when the flag e is off or data is null or empty and
     * nothing is queued.
     */
    public boolean write(byte[] data)
    {
        try {
            if ( mSerialDevice != null ) {
                j_2 serialDevice = mSerialDevice;
                if(serialDevice.e) {
                    e0.c_2 port = (e0.c_2) serialDevice.b.j_3;
                    // The port object is the monitor shared with the writer thread; queueing and
                    // notify happen under it so the writer wakes to find the data.
                    synchronized (port) {
                        if(data != null && data.length != 0) {
                            okio.Buffer queue = (okio.Buffer) port.i;
                            queue.write(data);
                            port.notify();
                        }
                    }
                }
                return true;
            }
        }
        catch (Exception e)
        {
            log("Exception in write: " + e);
            RealDashSerialCommon.nutsSerialError(mNativeSerialPtr, e.toString());
        }

        return false;
    }

    /**
     * Only interrupts the connect thread; an open device stays open.
     */
    public void interrupt()
    {
        // Stop the connection thread
        if(mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Zeroes the handle before releasing, so callbacks arriving during release are ignored by
     * dispatchData.
     */
    public void close()
    {
        mNativeSerialPtr = 0;

        // Interrupt the pending connection thread.
        log("Closing connection...");
        interrupt();

        // Release the device and the connection.
        releaseResources();
    }
}
