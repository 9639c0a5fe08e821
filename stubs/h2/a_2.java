package h2;

/**
 * Stand-in for the USB serial library's id lookup (the library is not served).
 */
public abstract class a_2 {
    /**
     * Whether the table of {vendor id, product id} pairs holds the pair.
     */
    public static boolean A(int[][] table, int vendorId, int productId) {
        for (int[] ids : table) {
            if (ids[0] == vendorId && ids[1] == productId) return true;
        }
        return false;
    }
}
