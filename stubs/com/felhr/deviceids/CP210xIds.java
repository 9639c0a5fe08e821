package com.felhr.deviceids;

/**
 * Stand-in for the USB serial library's CP210x id table (the library is not served).
 */
public abstract class CP210xIds {
    /**
     * {vendor id, product id} pairs.
     */
    private static final int[][] cp210xDevices = { {0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71}, {0x10C4, 0xEA80} };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        // The library's table lists far more pairs.
        return Helpers.exists(cp210xDevices, vendorId, productId);
    }
}
