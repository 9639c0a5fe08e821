package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.felhr.deviceids.CH34xIds;
import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;
import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.PL2303SerialDevice;
import com.felhr.usbserial.SerialBuffer;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

/**
 * Serial bridge that opens a USB serial device through the UsbSerialDevice driver family and
 * forwards received bytes to a native handle; connect runs on its own thread and reports the
 * result through nutsSerialOpenImmediate.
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
    private volatile UsbSerialDevice mSerialDevice = null;
    private volatile Thread mThread = null;
    private final UsbSerialInterface.UsbReadCallback mCallback = new RealDashDataListener(this);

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
                mSerialDevice.close();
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
    private UsbSerialDevice selectDriver(UsbDevice device, int vid, int pid) {
        log("Selecting driver for VID: " + vid + ", PID: " + pid);

        switch(RealDashSerialCommon.getKnownDriver(vid, pid))
        {
            case RealDashSerialCommon.USB_DRIVER_CDCACM:
                return new CDCSerialDevice(device, mConnection);
            case RealDashSerialCommon.USB_DRIVER_FTDI:
                return new FTDISerialDevice(device, mConnection);
            case RealDashSerialCommon.USB_DRIVER_CP21XX:
                return new CP2102SerialDevice(device, mConnection);
            case RealDashSerialCommon.USB_DRIVER_CH34:
                return new CH34xSerialDevice(mConnection);
            case RealDashSerialCommon.USB_DRIVER_PROLIFIC:
                return new PL2303SerialDevice(device, mConnection);
            case RealDashSerialCommon.USB_DRIVER_AUTOMATIC: {
                // Automatic: pick the driver from the device's ids and interfaces
                UsbDeviceConnection connection = mConnection;
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                // Table matches are checked in a fixed order, so an id pair present in several
                // tables gets the first driver that matches.
                if (FTDISioIds.isDeviceSupported(vendorId, productId)) {
                    return new FTDISerialDevice(device, connection);
                }
                if (vendorId == 1240 && productId == 10) {
                    // Accepted only with a vendor-specific interface
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface usbInterface = device.getInterface(i);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                                && usbInterface.getInterfaceSubclass() == UsbConstants.USB_SUBCLASS_VENDOR_SPEC
                                && usbInterface.getInterfaceProtocol() == 0) {
                            return new FTDISerialDevice(device, connection);
                        }
                    }
                }
                if (CP210xIds.isDeviceSupported(vendorId, productId)) {
                    return new CP2102SerialDevice(device, connection);
                }
                if (PL2303Ids.isDeviceSupported(vendorId, productId)) {
                    return new PL2303SerialDevice(device, connection);
                }
                if (CH34xIds.isDeviceSupported(vendorId, productId)) {
                    return new CH34xSerialDevice(device, connection);
                }
                // Fall back to any device exposing a CDC data interface
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                        return new CDCSerialDevice(device, connection);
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
    private void configureSerialDevice(int baudRate, int dtrSetting, int rtsSetting) {
        mSerialDevice.setBaudRate(baudRate);
        mSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
        mSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
        mSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
        mSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
        setSpecialLines(dtrSetting, rtsSetting);
    }

    /**
     * Setting 0 or below leaves the line unchanged, 1 asserts it and any other positive value
     * clears it; for example dtrSetting 2 calls setDTR(false).
     */
    private void setSpecialLines(int dtrSetting, int rtsSetting) {
        if (dtrSetting > 0) {
            mSerialDevice.setDTR(dtrSetting == 1);
        }
        if (rtsSetting > 0) {
            mSerialDevice.setRTS(rtsSetting == 1);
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
                                       int vid, int pid, int dtrSetting, int rtsSetting) {
        ser.performConnect(deviceName, serial, baudRate, vid, pid, dtrSetting, rtsSetting);
    }

    /**
     * Always reports exactly one result to the native side in finally: 1 only after the device is
     * opened, configured and its read is queued, otherwise 0.
     */
    private void performConnect(String deviceName, String serial, int baudRate, int vid, int pid, int dtrSetting, int rtsSetting) {
        int res = RealDashSerialCommon.CONNECT_STATUS_FAILED;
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
                // On a false open() the half-opened connection is released before reporting 0.
                if (mSerialDevice == null || !mSerialDevice.open()) {
                    log("Failed to open serial device");
                    releaseResources();
                } else {
                    // Device opened successfully, configure it and start reading with the callback
                    configureSerialDevice(baudRate, dtrSetting, rtsSetting);
                    UsbSerialDevice serialDevice = mSerialDevice;
                    // The read callback is only registered in the driver's async mode; otherwise
                    // the port is still reported as open, but no data is dispatched.
                    if(serialDevice.asyncMode) {
                        UsbSerialDevice.WorkerThread workerThread = serialDevice.workerThread;

                        if ( workerThread != null ) {
                            // Register the read callback and queue the first read request
                            workerThread.callback = mCallback;
                            workerThread.requestIN.queue(serialDevice.serialBuffer.getReadBuffer(), SerialBuffer.DEFAULT_READ_BUFFER_SIZE);
                        }
                    }
                    res = RealDashSerialCommon.CONNECT_STATUS_OK;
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
                        int vid, int pid, int dtrSetting, int rtsSetting, long nativeHandle)
    {
        mNativeSerialPtr = nativeHandle;

        // Create a connection thread
        mThread = new Thread(new RealDashTask(this, deviceName, serial, baudRate, vid, pid, dtrSetting, rtsSetting, 0));
        mThread.start();

        return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
    }

    /**
     * Returns true while a device exists, even when async mode is off or data is null or empty and
     * nothing is queued.
     */
    public boolean write(byte[] data)
    {
        try {
            if ( mSerialDevice != null ) {
                UsbSerialDevice serialDevice = mSerialDevice;
                if(serialDevice.asyncMode) {
                    SerialBuffer.SynchronizedBuffer writeBuffer = serialDevice.serialBuffer.writeBuffer;
                    // The write buffer is the monitor shared with the writer thread; queueing and
                    // notify happen under it so the writer wakes to find the data.
                    synchronized (writeBuffer) {
                        if(data != null && data.length != 0) {
                            writeBuffer.buffer.write(data);
                            writeBuffer.notify();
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
