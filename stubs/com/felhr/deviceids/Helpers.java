package com.felhr.deviceids;

/**
 * Stand-in for the USB serial library's id lookup (the library is not served).
 */
abstract class Helpers {
    /**
     * Whether the table of {vendor id, product id} pairs holds the pair.
     */
    static boolean exists(int[][] table, int vendorId, int productId) {
        for (int[] ids : table) {
            if (ids[0] == vendorId && ids[1] == productId) return true;
        }
        return false;
    }
}
