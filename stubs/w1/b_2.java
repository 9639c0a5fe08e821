package w1;

/**
 * Stand-in for the USB serial library's CP210x id table (the library is not served):
 * {vendor id, product id} pairs.
 */
public abstract class b_2 {
    public static final int[][] a = { {0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71}, {0x10C4, 0xEA80} };
}
