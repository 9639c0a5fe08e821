package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (the library is not served): finds a
 * driver for each attached device through its probe table. The default prober knows the usual
 * ids of the FTDI, CP21xx, Prolific and CH34x chips and takes any other device with a CDC data
 * interface as CDC ACM.
 */
public class UsbSerialProber {
    private final ProbeTable mTable;
    private final boolean mCdcFallback;

    public UsbSerialProber(ProbeTable table) {
        this(table, false);
    }

    private UsbSerialProber(ProbeTable table, boolean cdcFallback) {
        mTable = table;
        mCdcFallback = cdcFallback;
    }

    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable();
        for (int productId : new int[] {0x6001, 0x6010, 0x6011, 0x6014, 0x6015})
            table.addProduct(0x0403, productId, FtdiSerialDriver.class);
        for (int productId : new int[] {0xEA60, 0xEA70, 0xEA71, 0xEA80})
            table.addProduct(0x10C4, productId, Cp21xxSerialDriver.class);
        for (int productId : new int[] {0x2303, 0x23A3, 0x23C3, 0x23D3})
            table.addProduct(0x067B, productId, ProlificSerialDriver.class);
        for (int productId : new int[] {0x7523, 0x5523, 0x7522})
            table.addProduct(0x1A86, productId, Ch34xSerialDriver.class);
        return new UsbSerialProber(table, true);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = mTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass == null && mCdcFallback) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    if (device.getInterface(i).getInterfaceClass() == 10) driverClass = CdcAcmSerialDriver.class;
                }
            }
            if (driverClass == null) continue;
            try {
                drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return drivers;
    }
}
