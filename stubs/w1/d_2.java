package w1;

/**
 * Stand-in for the USB serial library's PL2303 id table (the library is not served):
 * {vendor id, product id} pairs.
 */
public abstract class d_2 {
    public static final int[][] a = { {0x067B, 0x2303}, {0x067B, 0x23A3}, {0x067B, 0x23C3}, {0x067B, 0x23D3} };
}
