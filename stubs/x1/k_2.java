package x1;

/**
 * Stand-in for the USB serial library's read callback (the library is not served): a() gets
 * each block of bytes that the device sent.
 */
public interface k_2 {
    void a(byte[] data);
}
