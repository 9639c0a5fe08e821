/*
 * Shared helpers for USB and Bluetooth serial links: connection status and driver codes, native
 * methods that pass log text, errors, open status and received bytes to native code, and a hex
 * dump of byte arrays. findSerialDevice picks one attached USB device using up to three passes
 * over the UsbManager device list. The first pass matches vendor id, product id and product name,
 * and uses the serial number to choose between several hits. The later passes fall back to name
 * only, then to ids only. getKnownDriver maps exact vendor and product pairs to a driver code and
 * falls back to automatic.
 */
package com.calvivel.nuts.androidframe;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RealDashSerialCommon {
    /**
     * Connection result codes 0 to 5; they are compared as plain ints, so each value must stay
     * distinct.
     */
    public static final int CONNECT_STATUS_FAILED = 0;
    public static final int CONNECT_STATUS_OK = 1;
    public static final int CONNECT_STATUS_NO_BT = 2;
    public static final int CONNECT_STATUS_BT_DEVICE_NOT_FOUND = 3;
    public static final int CONNECT_STATUS_ASYNC = 4;
    public static final int CONNECT_STATUS_UNSUPPORTED_DEVICE = 5;

    private static final int LOG = 1;

    /**
     * Driver codes returned by getKnownDriver. USB_DRIVER_AUTOMATIC (100) is the fallback for
     * unlisted pairs and lies outside the 1 to 5 range.
     */
    public static final int USB_DRIVER_CDCACM = 1;
    public static final int USB_DRIVER_FTDI = 2;
    public static final int USB_DRIVER_CP21XX = 3;
    public static final int USB_DRIVER_CH34 = 4;
    public static final int USB_DRIVER_PROLIFIC = 5;

    public static final int USB_DRIVER_AUTOMATIC = 100;

    public static void staticInit() {

    }

    /**
     * Null or empty input logs nothing. Each byte prints as 0x, two hex digits and a comma, 16 per
     * line, and negative bytes print unsigned, so -1 shows as 0xff. For example, 20 bytes give a
     * DATA 20 header, a line of 16 and a line of 4.
     */
    public static void LogByteArray(byte[] bytes) {
        if(bytes != null && bytes.length>0) {
            final StringBuilder sb = new StringBuilder(bytes.length * 7);
            int pos = 0;

            for (byte aByte : bytes) {
                sb.append(String.format("0x%02x,", aByte));
                pos++;
                if(pos>15) {
                    sb.append("\n");
                    pos = 0;
                }
            }
            nutsSerialLog("DATA " + bytes.length + "\n" + sb.toString());
        }
    }

    /**
     * These are implemented in native code; the native library that provides them must be loaded
     * before any call, or UnsatisfiedLinkError is thrown.
     */
    public static native void nutsSerialOpenImmediate(long deviceId, int status);
    public static native void nutsSerialError(long deviceId, String errorMsg);
    public static native void nutsSerialLog(String logMsg);
    public static native void nutsSerialDataImmediate(byte[] bytes, int len, long deviceId);

    // Note: Name is more important than vendor & device id. We might have multiple CP210x devices,
    // but only one of them is the one we want to control at any given time.
    public static UsbDevice findSerialDevice(String reqName, String reqSerial, int reqVendorId, int reqDeviceId, UsbManager usbManager) {
        // Returns null when no USB device is attached or no pass finds a match. The first pass
        // collects every device whose vendor id, product id and product name all match, rather
        // than stopping at the first one.
        if (LOG != 0) nutsSerialLog("SERIAL: Searching for serial device: " + reqName + ", " + reqSerial + ", " + reqVendorId + ", " + reqDeviceId);

        UsbDevice deviceListItem = null;
        ArrayList<UsbDevice> deviceList = new ArrayList<UsbDevice>();

        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        int numUsbDevices;

        // An empty map skips all passes and goes straight to the null result.
        if (!deviceMap.isEmpty()) {
            numUsbDevices = deviceMap.size();
            if (LOG != 0) nutsSerialLog("SERIAL: found " + numUsbDevices + " usb devices.");

            int vendorId = -1;
            int productId = -1;

            UsbDevice usbDevice;

            if (LOG != 0) nutsSerialLog("SERIAL: Searching for vid, pid and name match...");
            Set<Map.Entry<String, UsbDevice>> set = deviceMap.entrySet();

            // An exception from one device is logged and only that device is skipped, so one
            // unreadable entry doesn't end the search.
            for (Map.Entry<String, UsbDevice> entry : set) {
                try {
                    usbDevice = entry.getValue();
                    if (usbDevice != null) {
                        vendorId = usbDevice.getVendorId();
                        productId = usbDevice.getProductId();
                        if (LOG != 0)
                            nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                        // This vendor's root hubs, product IDs 1 to 3, are skipped in every pass.
                        if (!(vendorId == 0x1D6B && (productId == 1 || productId == 2 || productId == 3)))
                        {
                            if (vendorId == reqVendorId && productId == reqDeviceId) {
                                // check if product name matches
                                String name = NutsUsbManager.getDeviceProductName(usbDevice);

                                // Names must match exactly, including case, since equality is
                                // tested with compareTo.
                                if (name.compareTo(reqName) == 0) {
                                    if (LOG != 0)
                                        nutsSerialLog("SERIAL: vid, pid & name match found: " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                                    deviceList.add(usbDevice);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (LOG != 0) nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                }
            }


            // A single full match is taken without checking the serial number; the serial only
            // decides between two or more matches.
            if (deviceList.size() == 1) {
                deviceListItem = deviceList.get(0);
            } else if (deviceList.size() > 1) {
                if (LOG != 0) nutsSerialLog("SERIAL: Multiple vid, pid and name matches. Trying serial number...");

                // The serial lookup runs only on API 21 and later and only when the requested
                // serial is longer than one character. Otherwise, or when no serial matches,
                // deviceListItem stays null and the name-only pass runs.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (reqSerial.length() > 1) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            UsbDevice udi = deviceList.get(i);

                            // A serial that is missing or can't be read compares as "".
                            if (reqSerial.compareTo(NutsUsbManager.getDeviceSerialNumber(udi)) == 0) {
                                deviceListItem = udi;
                                if (LOG != 0) nutsSerialLog("SERIAL: Device Match (serial number): " + NutsUsbManager.getUsbDeviceInfo(deviceListItem));
                                break;
                            }
                        }
                    }
                }
            }

            // Name-only pass: the first device with the requested product name wins, even if its
            // ids differ. HashMap iteration order, which is unspecified, decides between several
            // such devices.
            if (deviceListItem == null) {
                // let's try just by name..
                if (LOG != 0) nutsSerialLog("SERIAL: No vid, pid, name match, trying name only...");

                set = deviceMap.entrySet();

                for (Map.Entry<String, UsbDevice> entry : set) {
                    try {
                        usbDevice = entry.getValue();
                        if (usbDevice != null) {
                            vendorId = usbDevice.getVendorId();
                            productId = usbDevice.getProductId();
                            if (LOG != 0) nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                            if (!(vendorId == 0x1D6B && (productId == 1 || productId == 2 || productId == 3)))
                            {
                                // check if product name matches
                                String name = NutsUsbManager.getDeviceProductName(usbDevice);

                                if (name.compareTo(reqName) == 0) {
                                    if (LOG != 0) nutsSerialLog("SERIAL: Device Match (product name): " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                                    deviceListItem = usbDevice;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (LOG != 0) nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                    }
                }
            }

            // The ids-only pass has no break, so when several devices share the pair, the last one
            // iterated is kept.
            if (deviceListItem == null) {
                // let's try just by vid/pid...
                if (LOG != 0) nutsSerialLog("SERIAL: No name match, trying vid/pid only...");

                set = deviceMap.entrySet();

                for (Map.Entry<String, UsbDevice> entry : set) {
                    try {
                        usbDevice = entry.getValue();
                        if (usbDevice != null) {
                            vendorId = usbDevice.getVendorId();
                            productId = usbDevice.getProductId();
                            if (LOG != 0) nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                            if (!(vendorId == 0x1D6B && (productId == 1 || productId == 2 || productId == 3)))
                            {
                                if (vendorId == reqVendorId && productId == reqDeviceId) {
                                    if (LOG != 0) nutsSerialLog("SERIAL: vid/pid match found: " + NutsUsbManager.getUsbDeviceInfo(usbDevice));
                                    deviceListItem = usbDevice;
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (LOG != 0) nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                    }
                }
            }

            if (deviceListItem == null) {
                // The count covers every attached USB device, including ones that are not serial
                // adapters.
                if (LOG != 0) nutsSerialLog("SERIAL: " + deviceMap.size() + " serial devices found, none of them is a match");
            }
        } else {
            if (LOG != 0) nutsSerialLog("SERIAL: no serial devices found");
        }

        return deviceListItem;
    }

    /**
     * Only exact vendor and product pairs select a driver. For example, (0x0403, 0x9728) gives
     * USB_DRIVER_FTDI, while the same vendor with any other product falls through to
     * USB_DRIVER_AUTOMATIC.
     */
    public static int getKnownDriver(int vendorId, int deviceId) {
        if ((vendorId == 0x0557 && deviceId == 0x2008)) {
            return USB_DRIVER_PROLIFIC;

        } else if ((vendorId == 0x12B8 && deviceId == 0xEC60) ||
                (vendorId == 0x12B8 && deviceId == 0xEC62) ||
                (vendorId == 0x2641 && deviceId == 0x0001)) {
            return USB_DRIVER_CP21XX;

        } else if ((vendorId == 0x0403 && deviceId == 0x9728)) {
            return USB_DRIVER_FTDI;
        } else if ((vendorId == 0x1fc9 && deviceId == 0x823D) ||
                (vendorId == 0x0483 && deviceId == 0x5740) ||
                (vendorId == 0x2341 && deviceId == 0x0001) ||
                (vendorId == 0x2341 && deviceId == 0x0010) ||
                (vendorId == 0x2341 && deviceId == 0x003b) ||
                (vendorId == 0x2341 && deviceId == 0x003f) ||
                (vendorId == 0x2341 && deviceId == 0x0043) ||
                (vendorId == 0x2341 && deviceId == 0x0044) ||
                (vendorId == 0x2341 && deviceId == 0x0045) ||
                (vendorId == 0x2341 && deviceId == 0x8036) ||
                (vendorId == 0x1a86 && deviceId == 0x55D3) ||
                (vendorId == 0x1546 && deviceId == 0x01A7) ||
                (vendorId == 0x16d0 && deviceId == 0x11FD) ||
                (vendorId == 0x2886 && deviceId == 0x202F)) {
            // No pair appears in more than one branch, so the order of the branches doesn't change
            // the result.
            return USB_DRIVER_CDCACM;
        }

        return USB_DRIVER_AUTOMATIC;
    }
}
