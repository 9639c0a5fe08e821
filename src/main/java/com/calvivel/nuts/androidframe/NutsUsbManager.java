/*
 * Tracks USB devices for native code: it lists attached devices at construction and on attach
 * broadcasts, filters out hubs and HID-only devices, and reports each kept device through
 * nutsAddUsbDevice, while detach broadcasts go to nutsRemoveUsbDevice. Permission requests are
 * handled one at a time through a FIFO queue: a device is appended, only the head is asked about,
 * and the permission broadcast pops the head and asks about the next. Video-class devices count as
 * cameras, and once a camera has permission a connection is opened so its file descriptor can go
 * to native code. The constructor registers the receiver and close unregisters it.
 */
package com.calvivel.nuts.androidframe;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class NutsUsbManager {
    private final UsbManager mUsbManager;
    /**
     * Holds devices waiting for a permission answer; the head is the one whose request is
     * outstanding. Every access to it, here and in the receiver, locks the queue object itself.
     */
    private volatile Queue<UsbDevice> mPermissionRequestQueue;
    private static final int LOG = 0; // 0 - нет, 1 - да
    private static final String TAG = "NUTS-USB";

    private static final String ACTION_USB_PERMISSION = "com.calvivel.nuts.USB_PERMISSION";

    private static final int USB_DEVICE_TYPE_UNKNOWN = 0;
    private static final int USB_DEVICE_TYPE_SERIAL = 1;
    private static final int USB_DEVICE_TYPE_CAMERA = 2;

    /**
     * Static, so it can be called with any UsbManager; it does nothing when no activity is
     * available or the device is null. The answer comes back only as an ACTION_USB_PERMISSION
     * broadcast to mUsbReceiver.
     */
    public static void requestPermission(UsbManager mUsbManager, UsbDevice device) {
        NutsAndroidActivity context = NutsActivityContainer.getActivity();
        if (context != null) {
            if (device != null) {
                int flags;
                // From Android 12 a PendingIntent must declare its mutability; it is mutable here
                // because the system adds the device and the granted flag as extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // device; the device itself arrives in the broadcast extras. The intent names this
                // package, so only this app receives it.
                mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags));
            }
        }
    }

    /**
     * One receiver handles three actions, matching the filter built in the constructor.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, @SuppressLint("UnsafeIntentLaunch") Intent intent) {
            String action = intent.getAction();
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (NutsUsbManager.this) {
                    if (intent.getExtras() != null && intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
                            device != null) {
                        // Camera devices also trigger requestCameraPermissions before being
                        // reported.
                        if (getDeviceType(device) == USB_DEVICE_TYPE_CAMERA) {
                            NutsActivityContainer.requestCameraPermissions();
                        }
                        // openDevice checks hasPermission again, so a granted camera gets a real
                        // file descriptor here.
                        openDevice(device);
                    } else {
                        // Reached on denial, on missing extras or on a null device; for a null
                        // device the log shows "null".
                        Log.e(TAG, "Permission denied for device " + getDeviceProductName(device));
                    }
                    // The head is dropped whether the answer was grant or deny, since it is the
                    // device whose request was outstanding; then the next one is asked about.
                    // Example: queue [A, B], A denied, poll leaves [B] and B is requested.
                    synchronized(mPermissionRequestQueue) {
                        mPermissionRequestQueue.poll();
                    }
                    requestNextPermission();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (device != null) {
                    // Attached devices are reported without asking for permission; the flag passed
                    // on is whatever the system already allows.
                    if (isInterestingDevice(device)) {
                        openDevice(device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null) {
                    // Removal is not filtered by isInterestingDevice, so hubs and HID devices also
                    // reach nutsRemoveUsbDevice although they were never added.
                    nutsRemoveUsbDevice(device.getDeviceName(),
                            getDeviceProductName(device),
                            getDeviceSerialNumber(device),
                            device.getVendorId(),
                            device.getProductId(),
                            getDeviceType(device)
                    );
                }
            }
        }
    };

    public NutsUsbManager() {
        mPermissionRequestQueue = new LinkedList<UsbDevice>();

        // Needs a live activity from NutsActivityContainer; a null one throws here.
        mUsbManager = (UsbManager) NutsActivityContainer.getActivity().getApplicationContext().getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        NutsActivityContainer.registerReceiver(mUsbReceiver, filter);

        // Runs after registration, so later attachments arrive through the receiver instead.
        GetDevices();
    }

    /**
     * Prefers the descriptor product name, available from API 21, and falls back to the system
     * device name; a null device yields the literal string "null". It is part of device identity
     * in isSameDevice and requestPermission.
     */
    @SuppressLint("DefaultLocale")
    public static String getDeviceProductName(UsbDevice device) {
        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (device.getProductName() != null) {
                    return device.getProductName();
                }
            }
            return device.getDeviceName();
        } else {
            return "null";
        }
    }

    /**
     * getSerialNumber can throw SecurityException on newer Android when the app lacks permission
     * for the device, so any exception, like a null device or an older API, gives an empty string.
     */
    @SuppressLint("DefaultLocale")
    public static String getDeviceSerialNumber(UsbDevice device) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (device != null && device.getSerialNumber() != null) {
                    return device.getSerialNumber();
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Video class, subclass 2, is matched at device level and on every interface; anything else
     * counts as serial, so USB_DEVICE_TYPE_UNKNOWN is never returned.
     */
    private int getDeviceType(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO && device.getDeviceSubclass() == 2) {
            return USB_DEVICE_TYPE_CAMERA;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && iface.getInterfaceSubclass() == 2) {
                return USB_DEVICE_TYPE_CAMERA;
            }
        }
        return USB_DEVICE_TYPE_SERIAL;
    }

    /**
     * Joins name, serial, vendor and product with commas; a device with no readable serial gives
     * "Name, , 1234, 5678".
     */
    @SuppressLint("DefaultLocale")
    public static String getUsbDeviceInfo(UsbDevice device) {
        if (device != null) {
            return getDeviceProductName(device) + ", " +
                    getDeviceSerialNumber(device) + ", " +
                    device.getVendorId() + ", " +
                    device.getProductId();
        } else {
            return "null";
        }
    }

    /**
     * A device is kept unless one of the checks below excludes it; a null device is rejected.
     */
    private static boolean isInterestingDevice(UsbDevice device) {
        if (device == null) return false;

        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        int deviceClass = device.getDeviceClass();

        // The Linux Foundation's root hubs (vendor 7531, products 1 to 3) are excluded
        if (vendorId == 7531 && (productId == 1 || productId == 2 || productId == 3)) {
            return false; // Exclude root hubs
        }

        // List of device classes to exclude
        if (deviceClass == UsbConstants.USB_CLASS_HUB ||
                deviceClass == UsbConstants.USB_CLASS_HID) {
            return false; // Exclude USB hubs and HID devices
        }

        // Check device classes within interfaces
        if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
            int hidInterfaces = 0;
            int hubInterfaces = 0;
            int interfaceCount = device.getInterfaceCount();

            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface iface = device.getInterface(i);
                int interfaceClass = iface.getInterfaceClass();
                if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                    hidInterfaces++;
                } else if (interfaceClass == UsbConstants.USB_CLASS_HUB) {
                    hubInterfaces++;
                }
            }

            // If all interfaces are HID or hubs, exclude the device
            if (hidInterfaces > 0 && hidInterfaces == interfaceCount) {
                return false; // Exclude HID devices
            }
            if (hubInterfaces > 0 && hubInterfaces == interfaceCount) {
                return false; // Exclude hubs
            }
        }

        // If the device passed all checks, it is interesting
        return true;
    }

    /**
     * Implemented in native code; fileDescriptor is -1 unless a camera connection was opened.
     */
    private native void nutsAddUsbDevice(String deviceName,
                                               String deviceProductName,
                                               String deviceSerialNumber,
                                               int vendorId,
                                               int productId,
                                               int usbDeviceType,
                                               boolean permissionGranted,
                                               int fileDescriptor);

    /**
     * Carries the same identity fields as nutsAddUsbDevice, but no permission flag or descriptor.
     */
    private native void nutsRemoveUsbDevice(String deviceName,
                                           String deviceProductName,
                                           String deviceSerialNumber,
                                           int vendorId,
                                           int productId,
                                           int usbDeviceType);

    /**
     * Only cameras with permission get a connection; other devices, and cameras without
     * permission, are reported with fd -1.
     */
    private void openDevice(UsbDevice device) {
        int fd = -1;
        int usbDeviceType = getDeviceType(device);

        // If the device is a camera and permission is granted, get the file descriptor
        if (usbDeviceType == USB_DEVICE_TYPE_CAMERA && mUsbManager.hasPermission(device)) {
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            fd = (connection != null) ? connection.getFileDescriptor() : -1;
            // If the file descriptor is -1, log an error
            if (fd == -1) {
                Log.e(TAG, "Failed to open file descriptor for USB device: " + getDeviceProductName(device));
            }
        }

        nutsAddUsbDevice(
                device.getDeviceName(),
                getDeviceProductName(device),
                getDeviceSerialNumber(device),
                device.getVendorId(),
                device.getProductId(),
                usbDeviceType,
                mUsbManager.hasPermission(device),
                fd // Pass the file descriptor to the native side
        );
    }

    /**
     * Asks only about the queue head and leaves it queued so the receiver can pop it when the
     * answer arrives. Heads that already have permission are opened, popped and skipped
     * recursively: [A permitted, B not] opens A and asks about B. If the request throws, the head
     * is dropped and no further request starts here.
     */
    private void requestNextPermission() {
        synchronized (mPermissionRequestQueue) {
            if (!mPermissionRequestQueue.isEmpty()) {
                UsbDevice device = mPermissionRequestQueue.peek(); // peek() instead of poll() for processing without removal
                if (!mUsbManager.hasPermission(device)) {
                    // Permission not granted, request it
                    try {
                        requestPermission(mUsbManager, device);
                    } catch (Exception e) {
                        // Remove the device from the queue in case of an error
                        mPermissionRequestQueue.poll();
                    }
                } else {
                    // If permission is granted, open the device and process the next one in the queue
                    openDevice(device);
                    mPermissionRequestQueue.poll(); // Remove the device from the queue
                    requestNextPermission(); // Process the next device
                }
            }
        }
    }

    /**
     * Identity is vendor, product, system device name and product name; serial numbers are not
     * compared. Both arguments must be non-null.
     */
    public static boolean isSameDevice(UsbDevice device1, UsbDevice device2) {
        return device1.getVendorId() == device2.getVendorId() &&
                device1.getProductId() == device2.getProductId() &&
                device1.getDeviceName().equals(device2.getDeviceName()) &&
                getDeviceProductName(device1).equals(getDeviceProductName(device2));
    }

    // Function to add a device to the queue
    private void requestPermissionQueue(UsbDevice device) {
        // The queue keeps at most one entry per device identity and also drops entries that gained
        // permission. A request starts only when the new device is alone in the queue; otherwise
        // the receiver reaches it after earlier answers. Example: [A] plus B gives [A, B], size 2,
        // so B waits for A's broadcast.
        if (device != null) {
            synchronized (mPermissionRequestQueue) {
                // Remove queued devices that already have permission or match the new one
                Iterator<UsbDevice> iterator = mPermissionRequestQueue.iterator();
                while (iterator.hasNext()) {
                    UsbDevice existingDevice = iterator.next();
                    if (mUsbManager.hasPermission(existingDevice) || isSameDevice(existingDevice, device)) {
                        iterator.remove(); // Remove the device if permission is granted or it is the same device
                    }
                }
                mPermissionRequestQueue.add(device); // Add the new device to the permission request queue

                if (mPermissionRequestQueue.size() == 1) {
                    requestNextPermission(); // Start processing if this is the first device in the queue
                }
            }
        }
    }

    /**
     * Reports each kept device once and requests no permissions, so devices go out with their
     * current permission flag.
     */
    public void GetDevices() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                if (isInterestingDevice(device)) {
                    openDevice(device);
                }
            }
        }
    }

    /**
     * Queues the first attached device that matches name, vendor and product, passes
     * isInterestingDevice and still lacks permission; matches that already have permission are
     * skipped and the search goes on. Nothing happens when nothing matches.
     */
    public void requestPermission(String deviceProductName, int vendorId, int productId) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {

                if (device.getVendorId() == vendorId &&
                        device.getProductId() == productId &&
                        getDeviceProductName(device).equals(deviceProductName)) {
                  if (isInterestingDevice(device)) {
                      if (!mUsbManager.hasPermission(device)) {
                          // Only the first matching device is queued
                          requestPermissionQueue(device);
                          return;
                      }
                  }
                }
            }
        }
    }

    /**
     * Stops attach, detach and permission broadcasts from reaching this manager; the queue is left
     * as it is.
     */
    public void close() {
        NutsActivityContainer.unregisterReceiver(mUsbReceiver);
    }
}
