package com.felhr.deviceids;

/**
 * Stand-in for the USB serial library's FTDI id table (the library is not served).
 */
public abstract class FTDISioIds {
    /**
     * {vendor id, product id} pairs.
     */
    private static final int[][] ftdiDevices = { {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015} };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        // The library's table lists far more pairs.
        return Helpers.exists(ftdiDevices, vendorId, productId);
    }
}
