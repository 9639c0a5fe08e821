package w1;

/**
 * Stand-in for the USB serial library's CH34x id table (the library is not served):
 * {vendor id, product id} pairs.
 */
public abstract class a_2 {
    public static final int[][] a = { {0x1A86, 0x7523}, {0x1A86, 0x5523}, {0x1A86, 0x7522} };
}
