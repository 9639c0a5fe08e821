package x1;

import android.hardware.usb.UsbRequest;

/**
 * Stand-in for the USB serial library's reader thread (the library is not served). Once a read
 * request n has been queued, each completed request's bytes go to the callback m, and the request
 * is queued again for the next packet.
 */
public class h_2 extends Thread {
    public volatile k_2 m;
    public final UsbRequest n;
    private final j_2 mDevice;

    h_2(j_2 device, UsbRequest request) {
        super("usb-serial-reader");
        mDevice = device;
        n = request;
    }

    @Override
    public void run() {
        try {
            while (mDevice.isOpen()) {
                UsbRequest done = mDevice.mConnection.requestWait();
                if (done != n) continue;
                byte[] data = mDevice.b.received();
                // A request that has brought nothing yet is still under way.
                if (data.length == 0) {
                    sleep(10);
                    continue;
                }
                k_2 callback = m;
                if (callback != null) callback.a(data);
                if (!mDevice.isOpen() || !n.queue(mDevice.b.G(), mDevice.mPort.getReadEndpoint().getMaxPacketSize())) break;
            }
        } catch (Exception ignored) {
            // Closing the device ends the wait.
        }
    }
}
