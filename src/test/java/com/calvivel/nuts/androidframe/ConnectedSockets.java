package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow (robolectric.properties): Robolectric's BluetoothSocket that also keeps each socket
 * that connects, so a test can reach the socket that the app made.
 */
@Implements(BluetoothSocket.class)
public class ConnectedSockets extends ShadowBluetoothSocket {
    static final List<BluetoothSocket> sockets = new ArrayList<>();

    @RealObject private BluetoothSocket socket;

    @Override
    @Implementation
    protected void connect() throws IOException {
        super.connect();
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    /** The last socket that connected, once there is one. */
    static BluetoothSocket last() throws InterruptedException {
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
