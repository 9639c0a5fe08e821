package w1;

/**
 * Stand-in for the USB serial library's FTDI id table (the library is not served):
 * {vendor id, product id} pairs.
 */
public abstract class c_2 {
    public static final int[][] a = { {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015} };
}
