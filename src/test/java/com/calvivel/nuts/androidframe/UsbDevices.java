package com.calvivel.nuts.androidframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test helpers: USB serial adapters attached to Robolectric's UsbManager. */
final class UsbDevices {
    private UsbDevices() {}

    /** Attaches a device with one interface of the given class holding a bulk in and out endpoint. */
    static UsbDevice attach(String path, String product, int vendorId, int productId, int interfaceClass, boolean permission) {
        return attach(path, product, vendorId, productId, interfaceClass, permission, "SER1");
    }

    /**
     * The same with the given serial number, which may be null. It is read under this class's lock,
     * so a test that holds the lock holds a connect thread at its device lookup.
     */
    static UsbDevice attach(String path, String product, int vendorId, int productId, int interfaceClass, boolean permission, String serialNumber) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        // 0x81 has the direction bit set, so it is in endpoint 1, and 0x02 is out endpoint 2;
        // UsbSerialPort.open needs one bulk endpoint of each kind. With a max packet size of 4, a
        // read request queued with that size takes at most 4 bytes.
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[] {serial});
        // USB_CLASS_PER_INTERFACE leaves the class to the interface, so interfaceClass alone
        // decides it.
        UsbDevice device = new UsbDevice.Builder(path, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Maker", product, "1.0", new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        synchronized (UsbDevices.class) {
                            return serialNumber;
                        }
                    }
                });
        // permission sets what the shadow's hasPermission answers for this device.
        shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The connection a serial class opened, once it has one. */
    static UsbDeviceConnection connection(Object serial) throws Exception {
        // getDeclaredField looks only at serial's own class, so that class must declare the field;
        // an inherited one is not found.
        Field field = serial.getClass().getDeclaredField("mConnection");
        field.setAccessible(true);
        // Null when Launch.until returns false, that is, when no connection appears.
        return Launch.until(() -> get(field, serial) != null) ? (UsbDeviceConnection) field.get(serial) : null;
    }

    /** Feeds bytes from the device, once a read request listens on the connection. */
    static void receive(UsbDeviceConnection connection, byte[] data) throws InterruptedException {
        Launch.until(() -> {
            // The shadow throws IllegalStateException while no read request is queued, so this
            // retries until one is.
            try {
                shadowOf(connection).writeIncomingData(data);
                return true;
            } catch (IllegalStateException noReadRequestYet) {
                return false;
            }
        });
    }

    /** The next count bytes sent to the device. */
    static byte[] sent(UsbDeviceConnection connection, int count) throws Exception {
        // A read may return fewer bytes than asked, so the loop keeps reading until count bytes
        // have come. It blocks while fewer were sent.
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) read += shadowOf(connection).getOutgoingDataStream().read(data, read, count - read);
        return data;
    }

    /**
     * Wraps the checked exception so the field can be read inside the lambda given to
     * Launch.until.
     */
    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
