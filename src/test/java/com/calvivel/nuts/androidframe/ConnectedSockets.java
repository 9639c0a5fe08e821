package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow (robolectric.properties): Robolectric's BluetoothSocket that also keeps each socket
 * that connects, so a test can reach the socket that the app made, and whose link can drop.
 */
@Implements(BluetoothSocket.class)
public class ConnectedSockets extends ShadowBluetoothSocket {
    /**
     * Locked on itself at every use here, because connect and last may run on different threads.
     */
    static final List<BluetoothSocket> sockets = new ArrayList<>();

    @RealObject private BluetoothSocket socket;
    /**
     * Volatile, because drop sets it on one thread while the app's stream calls read it on
     * another.
     */
    private volatile boolean dropped;

    @Override
    @Implementation
    protected InputStream getInputStream() {
        // Only available() checks the drop; read() still passes through, so only a reader that
        // polls available() sees the failure.
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int available() throws IOException {
                if (dropped) throw new IOException("link dropped");
                return super.available();
            }
        };
    }

    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        OutputStream out = super.getOutputStream();
        // Writes still pass after a drop; the failure only shows at flush.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }

            @Override
            public void flush() throws IOException {
                if (dropped) throw new IOException("link dropped");
                out.flush();
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }

    /** The remote side drops the link: reads and flushes fail from now on. */
    static void drop(BluetoothSocket socket) {
        ((ConnectedSockets) Shadow.extract(socket)).dropped = true;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        // Recorded only after super.connect returns, so a connect that throws is not listed.
        super.connect();
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    /** The last socket that connected, once there is one. */
    static BluetoothSocket last() throws InterruptedException {
        // If nothing connects within the 10 s wait, the get below throws
        // IndexOutOfBoundsException.
        Launch.until(() -> {
            synchronized (sockets) {
                return !sockets.isEmpty();
            }
        });
        synchronized (sockets) {
            return sockets.get(sockets.size() - 1);
        }
    }
}
