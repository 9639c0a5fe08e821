package com.felhr.deviceids;

/**
 * Stand-in for the USB serial library's PL2303 id table (the library is not served).
 */
public abstract class PL2303Ids {
    /**
     * {vendor id, product id} pairs.
     */
    private static final int[][] pl2303Devices = { {0x067B, 0x2303}, {0x067B, 0x23A3}, {0x067B, 0x23C3}, {0x067B, 0x23D3} };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        // The library's table lists far more pairs.
        return Helpers.exists(pl2303Devices, vendorId, productId);
    }
}
