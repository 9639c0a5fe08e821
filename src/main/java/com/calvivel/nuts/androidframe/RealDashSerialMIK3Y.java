/*
 * Bridges a native serial handle to a USB serial port through the usb-serial-for-android drivers.
 * connect stores the handle and starts a RealDashTask thread; performConnect then finds the
 * device, probes matching drivers, opens and configures the first port, starts the I/O manager,
 * and reports the status through nutsSerialOpenImmediate. As the manager's listener, this class
 * forwards received bytes to nutsSerialDataImmediate while the handle is non-zero, and run errors
 * to nutsSerialError. close and interrupt zero the handle first, so a connect still running
 * afterwards releases what it opened and reports failure.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serial bridge built on the usb-serial-for-android drivers; it is the listener of its I/O
 * manager and forwards data and run errors to the native handle.
 */
@SuppressWarnings("all")
class RealDashSerialMIK3Y implements SerialInputOutputManager.Listener {
    private static final String TAG = "NUTS-SERIAL";

    final private static int LOG = 1;

    /**
     * Native handle; 0 means closed or never connected. It gates data dispatch in onNewData and is
     * rechecked by performConnect after opening.
     */
    private volatile long mNativeSerialPtr = 0;
    private volatile UsbSerialPort mPort = null;
    private volatile UsbDeviceConnection mConnection = null;
    /**
     * Set by startIOManager and cleared by releaseResources; onNewData drops data while it is
     * null.
     */
    private SerialInputOutputManager mIOManager = null;
    private volatile Thread mThread = null;

    /*
     * Device handling.
     */

    private UsbManager getUsbManager() {
        return (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Two devices match only when their device path name, product id and vendor id are all equal.
     */
    private boolean deviceMatches(UsbDevice refDevice, UsbDevice curDevice) {
        return refDevice.getDeviceName().equals(curDevice.getDeviceName()) &&
                refDevice.getProductId() == curDevice.getProductId() &&
                refDevice.getVendorId() == curDevice.getVendorId();
    }

    private void log(String str)
    {
        if(LOG != 0)
        {
            RealDashSerialCommon.nutsSerialLog(str);
        }
    }

    /**
     * The name "USB-SERIAL" becomes empty, and a serial containing commas is read as
     * "vid,pid[,serial]". For example, "1027,24577,A1" gives vid 1027, pid 24577 and serial "A1",
     * while "1027,24577" gives serial "". On a parse failure, values assigned before the failure
     * are kept and the rest stay as passed. The ids come back as strings, which performConnect
     * parses back to ints.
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

    /**
     * Each known driver code gets a probe table mapping exactly this vid and pid to one driver
     * class, so the prober returns only attached devices with those ids. The automatic code uses
     * the default prober over every attached device. A driver code not listed leaves the result
     * null; a null or empty result is only logged here.
     */
    private List<UsbSerialDriver> GetDrivers(int vid, int pid, UsbManager usbManager)
    {
        RealDashSerialCommon.nutsSerialLog("MIK3Y: GetDrivers. Looking for drivers for vid: " + vid + ", pid: " + pid + ".");

        List<UsbSerialDriver> availableDrivers = null;
        switch(RealDashSerialCommon.getKnownDriver(vid, pid))
        {
            case RealDashSerialCommon.USB_DRIVER_CP21XX: {
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vid + ", pid: " + pid + ". CP21XX: Link, Vipec or Pro Tune ECU");
                ProbeTable probeTable = new ProbeTable();
                probeTable.addProduct(vid, pid, Cp21xxSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(probeTable);
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            case RealDashSerialCommon.USB_DRIVER_CH34: {
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vid + ", pid: " + pid + ". CH34X");
                ProbeTable probeTable = new ProbeTable();
                probeTable.addProduct(vid, pid, Ch34xSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(probeTable);
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            case RealDashSerialCommon.USB_DRIVER_PROLIFIC: {
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vid + ", pid: " + pid + ". Prolific");
                ProbeTable probeTable = new ProbeTable();
                probeTable.addProduct(vid, pid, ProlificSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(probeTable);
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            case RealDashSerialCommon.USB_DRIVER_CDCACM: {
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vid + ", pid: " + pid + ". CdcAcmSerialDriver");
                ProbeTable probeTable = new ProbeTable();
                probeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(probeTable);
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            case RealDashSerialCommon.USB_DRIVER_FTDI: {
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vid + " (0x0403), pid: " + pid + " (0x9728). MaxxECU");
                ProbeTable probeTable = new ProbeTable();
                probeTable.addProduct(vid, pid, FtdiSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(probeTable);
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            case RealDashSerialCommon.USB_DRIVER_AUTOMATIC: {
                // this will try to find every compatible device
                RealDashSerialCommon.nutsSerialLog("MIK3Y: vid: " + vid + ", pid: " + pid + ". Unknown, handle as automatic");
                UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                availableDrivers = prober.findAllDrivers(usbManager);
                break;
            }
            default: break;
        }

        if(availableDrivers == null || availableDrivers.isEmpty()) {
            RealDashSerialCommon.nutsSerialLog("MIK3Y: GetDrivers returned no results (unsupported)");
        }

        return availableDrivers;
    }

    /**
     * Opens the first probed driver whose device matches. Without permission it requests it and
     * returns null, so a grant takes effect only on a later connect. mConnection is assigned here
     * before configurePort, because configurePort opens mPort on it; performConnect then reassigns
     * the same returned value.
     */
    private UsbDeviceConnection setupDeviceConnection(UsbDevice device, UsbManager usbManager, int baudRate, int dtrSetting, int rtsSetting) throws IOException {
        List<UsbSerialDriver> drivers = GetDrivers(device.getVendorId(), device.getProductId(), usbManager);
        for (UsbSerialDriver driver : drivers) {
            if (deviceMatches(driver.getDevice(), device)) {

                if (usbManager.hasPermission(device)){
                    mConnection = usbManager.openDevice(driver.getDevice());
                    // Only the first port of a multi-port driver is used.
                    mPort = driver.getPorts().get(0);
                    configurePort(baudRate, dtrSetting, rtsSetting);
                    startIOManager();
                    return mConnection;
                }
                else {
                    NutsUsbManager.requestPermission(usbManager, device);
                    break;
                }
            }
        }

        return null;
    }


    /*
     * Serial API.
     */

    private void configurePort(int baudRate, int dtrSetting, int rtsSetting) throws IOException {
        // The port must be opened on the connection before its parameters or control lines can be
        // set.
        mPort.open(mConnection);
        // The port is always set to 8 data bits, 1 stop bit and no parity; only the baud rate
        // comes from the caller.
        mPort.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        setSpecialLines(dtrSetting, rtsSetting);
    }

    /**
     * A setting of 0 or below leaves the line untouched, 1 asserts it and any other positive value
     * clears it; for example, rtsSetting 3 calls setRTS(false).
     */
    private void setSpecialLines(int dtrSetting, int rtsSetting) throws IOException {
        if (dtrSetting > 0) {
            mPort.setDTR(dtrSetting == 1);
        }
        if (rtsSetting > 0) {
            mPort.setRTS(rtsSetting == 1);
        }
    }

    /*
     * Port resources management.
     */

    private void startIOManager() {
        // The manager reads from mPort and calls onNewData and onRunError on this object.
        SerialInputOutputManager ioManager = new SerialInputOutputManager(mPort, this);
        mIOManager = ioManager;

        // Size the read buffer to the read endpoint's packet size
        int maxPacketSize = mPort.getReadEndpoint().getMaxPacketSize();
        // The buffer is swapped under the manager's read buffer lock so a running read never sees
        // it half replaced.
        if (ioManager.mReadBuffer.capacity() != maxPacketSize) {
            // If the capacity already equals the packet size, the existing buffer is kept.
            synchronized (ioManager.mReadBufferLock) {
                ioManager.mReadBuffer = ByteBuffer.allocate(maxPacketSize);
            }
        }
        // A new single-thread executor per connection runs the read loop, which ends only through
        // mIOManager.stop(); shut down at once, its thread ends with that loop.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(mIOManager);
        executor.shutdown();
    }

    /**
     * An IOException from close is logged and not rethrown.
     */
    private void closePort() {
        try {
            if (mPort != null) {
                mPort.close();
                mPort = null;
            }
        } catch (IOException e) {
            log("Exception while closing port: " + e);
        }
    }

    private void closeConnection() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Closes the port, then the connection, then detaches and stops the I/O manager. It is called
     * from close, from the catch in performConnect, and when close raced with a connect in
     * progress.
     */
    private void releaseResources()
    {
        closePort();
        closeConnection();

        if (mIOManager != null) {
            // Detach this listener before stopping the I/O manager.
            synchronized (mIOManager) {
                mIOManager.mListener = null;
            }

            mIOManager.stop();
            mIOManager = null;
        }
    }

    /*
     * Connector.
     */

    public static void dispatchConnect(RealDashSerialMIK3Y ser, String deviceName, String serial, int baudRate,
                                       int vid, int pid, int dtrSetting, int rtsSetting) {
        ser.performConnect(deviceName, serial, baudRate, vid, pid, dtrSetting, rtsSetting);
    }

    /**
     * Runs on the connect thread. res starts as FAILED and becomes OK only when
     * setupDeviceConnection returns a connection and the handle is still non-zero.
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

            // A missing device leaves res FAILED without touching any resources.
            if (device == null) {
                // Device not found; nothing to open.
            } else {
                // Open the device, choose the driver and configure connection
                mConnection = setupDeviceConnection(device, usbManager, baudRate, dtrSetting, rtsSetting);
                // If close zeroed the handle during setup, releaseResources nulls mConnection, so
                // the check below reports FAILED rather than OK.
                if (mNativeSerialPtr == 0) {
                    // close() ran meanwhile; what was opened after its release is released here.
                    releaseResources();
                }
                if (mConnection == null) {
                    // No matching driver, permission was requested, or the connection was closed.
                }
                else {
                    // Device opened successfully
                    log("MIK3Y: " + "connection established: " + device.getDeviceName());
                    res = RealDashSerialCommon.CONNECT_STATUS_OK;
                }
            }
        }
        catch (Exception e)
        {
            log("Exception in connect: " + e);
            releaseResources();
        }

        // This runs after the try, so every path, including an exception, reports exactly once.
        // After close, the handle passed here is 0.
        RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, res);
        NutsActivityContainer.nutsJavaThreadEnd();
        mThread = null;
    }

    /**
     * Returns CONNECT_STATUS_ASYNC at once; the real result arrives later through
     * nutsSerialOpenImmediate. The handle is stored before the thread starts so that the thread
     * sees it.
     */
    public int connect(String deviceName, String serial, int baudRate,
                        int vid, int pid, int dtrSetting, int rtsSetting, long nativeHandle)
    {
        mNativeSerialPtr = nativeHandle;

        // Create a connection thread
        mThread = new Thread(new RealDashTask(this, deviceName, serial, baudRate, vid, pid, dtrSetting, rtsSetting, 1));
        mThread.start();

        return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
    }

    /*
     * Send data.
     */

    public boolean write(byte[] data)
    {
        try
        {
            if ( mPort != null ) {
                // Blocks for at most a 500 ms timeout. A failure is logged, reported through
                // nutsSerialError and returns false; with no port open, the method returns false
                // without reporting an error.
                mPort.write(data, 500);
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

    /*
     * Threading and status.
     */

    public void interrupt()
    {
        // Stop the connection thread
        mNativeSerialPtr = 0;

        if(mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * The handle is cleared before anything is released, so a concurrent onNewData or a pending
     * connect stops using it first.
     */
    public void close()
    {
        mNativeSerialPtr = 0;

        // Interrupt the pending connection thread.
        log("Closing connection...");
        // interrupt clears mThread, so a connect thread that is still running is signalled only
        // once.
        interrupt();

        // Release the port, the connection and the I/O manager.
        releaseResources();
    }

    /*
     * App interface.
     */

    @Override
    public void onNewData(byte[] data) {
        // Both checks drop data that arrives after close or before the manager exists.
        if((mNativeSerialPtr != 0) && (mIOManager != null))
        {
            RealDashSerialCommon.nutsSerialDataImmediate(data, data.length, mNativeSerialPtr);
        }
    }

    @Override
    public void onRunError(Exception e) {

        // The error is reported with whatever handle is current, which is 0 after close.
        log("SERIAL: onRunError: Exception: " + e);

        // Notify error!
        RealDashSerialCommon.nutsSerialError(mNativeSerialPtr, e.toString());
    }
}
