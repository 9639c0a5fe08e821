package f2;

/**
 * Stand-in for usb-serial-for-android's I/O manager listener (the library is not served).
 */
public interface b_2 {
    void onNewData(byte[] data);

    void onRunError(Exception e);
}
