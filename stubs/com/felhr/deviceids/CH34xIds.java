package com.felhr.deviceids;

/**
 * Stand-in for the USB serial library's CH34x id table (the library is not served).
 */
public abstract class CH34xIds {
    /**
     * {vendor id, product id} pairs.
     */
    private static final int[][] ch34xDevices = { {0x1A86, 0x7523}, {0x1A86, 0x5523}, {0x1A86, 0x7522} };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Helpers.exists(ch34xDevices, vendorId, productId);
    }
}
