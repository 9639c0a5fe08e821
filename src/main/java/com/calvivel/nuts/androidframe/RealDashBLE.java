/*
 * Drives a GATT connection through a fixed chain of callbacks: connectGatt, service discovery,
 * enabling notifications on the chosen characteristic, an MTU request, and then linkUp, which
 * marks the link connected and tells the listener. Incoming bytes arrive in
 * onCharacteristicChanged. write queues pieces in mPending, writeNext sends one at a time, and
 * onCharacteristicWrite releases the next. The GATT, queue, flags and listener are guarded by the
 * object's lock, and listener calls are made outside it.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE: the first service with a characteristic that can be written and
 * one that notifies carries the bytes. Notified bytes go to the listener; writes are sent in
 * pieces that fit the MTU, each one after the previous write's callback.
 */
class RealDashBLE extends BluetoothGattCallback {
    interface Listener {
        void onSerialConnect();

        void onSerialConnectError(Exception e);

        void onSerialIoError(Exception e);

        void onSerialRead(byte[] data);
    }

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications or
     * indications on at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * ATT header bytes that each write loses from the MTU.
     */
    private static final int ATT_HEADER = 3;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    /**
     * Pieces waiting to be written, in order; only writeNext removes them, and disconnect clears
     * them.
     */
    private final ArrayDeque<byte[]> mPending = new ArrayDeque<>();
    private Listener mListener;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mReadCharacteristic;
    /**
     * Bytes per piece; 20 fits the default 23-byte MTU less ATT_HEADER until onMtuChanged changes
     * it.
     */
    private int mPayloadSize = 20;
    /**
     * Set by linkUp. write refuses data before it, and connection failures count as I/O errors
     * after it.
     */
    private boolean mConnected = false;
    /**
     * True while one write awaits its onCharacteristicWrite, which keeps writeNext from starting
     * another.
     */
    private boolean mWriting = false;

    RealDashBLE(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    void connect(Listener listener) throws IOException {
        mListener = listener;
        // The connection completes later in onConnectionStateChange; only a null GATT fails here.
        mGatt = AndroidApiCompat.connectGatt(mDevice, mContext, this);
        if (mGatt == null)
            throw new IOException("connectGatt failed");
    }

    /**
     * Closes the GATT; no callback reaches the listener afterwards.
     */
    synchronized void disconnect() {
        // With the listener cleared first, callbacks already under way find no one to report to.
        mListener = null;
        mConnected = false;
        mPending.clear();
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    void write(byte[] data) throws IOException {
        synchronized (this) {
            if (!mConnected)
                throw new IOException("BLE not connected");
            // Each piece holds at most mPayloadSize bytes: 50 bytes with a payload size of 20 give
            // pieces of 20, 20 and 10.
            for (int i = 0; i < data.length; i += mPayloadSize)
                mPending.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + mPayloadSize)));
        }
        // Runs outside the lock; if a write is already in progress it returns, and the write
        // callback sends the next piece.
        writeNext();
    }

    private void writeNext() {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        byte[] piece;
        synchronized (this) {
            // Takes the next piece and marks a write in progress under the lock, then writes
            // outside it.
            if (mWriting || mPending.isEmpty() || mGatt == null)
                return;
            mWriting = true;
            gatt = mGatt;
            characteristic = mWriteCharacteristic;
            piece = mPending.poll();
        }
        characteristic.setValue(piece);
        // A refused write is reported to the listener as an I/O error.
        if (!gatt.writeCharacteristic(characteristic))
            ioError(new IOException("writeCharacteristic failed"));
    }

    private synchronized Listener listener() {
        return mListener;
    }

    private void connectError(Exception e) {
        Listener listener = listener();
        if (listener != null)
            listener.onSerialConnectError(e);
    }

    private void ioError(Exception e) {
        Listener listener = listener();
        if (listener != null)
            listener.onSerialIoError(e);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Success moves on to service discovery. A disconnect or failure status counts as a
        // connect error before linkUp and as an I/O error after it.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!gatt.discoverServices())
                connectError(new IOException("discoverServices failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            IOException e = new IOException("BLE disconnected, status " + status);
            if (mConnected)
                ioError(e);
            else
                connectError(e);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Takes the first service that has both a writable characteristic and one that notifies or
        // indicates, each the first of its kind in that service.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic write = null, read = null;
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int properties = c.getProperties();
                if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    write = c;
                if (read == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                    read = c;
            }
            if (write != null && read != null) {
                mWriteCharacteristic = write;
                mReadCharacteristic = read;
                break;
            }
        }
        // Only mReadCharacteristic is checked, because both fields are set together.
        if (status != BluetoothGatt.GATT_SUCCESS || mReadCharacteristic == null) {
            connectError(new IOException("No serial service found"));
            return;
        }
        gatt.setCharacteristicNotification(mReadCharacteristic, true);
        BluetoothGattDescriptor config = mReadCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (config != null) {
            // Indication is used only when the characteristic cannot notify.
            boolean indicate = (mReadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            config.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(config))
                return; // continues in onDescriptorWrite
        }
        // Without the descriptor, or when its write is refused, it goes straight to the MTU
        // request.
        requestMtu(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectError(new IOException("Enabling notifications failed, status " + status));
            return;
        }
        requestMtu(gatt);
    }

    private void requestMtu(BluetoothGatt gatt) {
        // When requestLargeMtu returns true, onMtuChanged continues the chain.
        if (!MediaCompat.requestLargeMtu(gatt))
            linkUp(); // the default MTU stays
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // An MTU of 247 gives pieces of 244 bytes; on failure the previous size stays, and the
        // link comes up either way.
        if (status == BluetoothGatt.GATT_SUCCESS)
            mPayloadSize = mtu - ATT_HEADER;
        linkUp();
    }

    private void linkUp() {
        Listener listener;
        synchronized (this) {
            // Runs at most once, and not after disconnect has cleared the listener.
            if (mConnected || mListener == null)
                return;
            mConnected = true;
            listener = mListener;
        }
        listener.onSerialConnect();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Listener listener = listener();
        // Only changes of the chosen read characteristic are passed on, with the value as
        // received.
        if (listener != null && characteristic.getUuid().equals(mReadCharacteristic.getUuid()))
            listener.onSerialRead(value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Platforms that call this form get the characteristic's current value forwarded to the
        // three-argument form.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            // Cleared first so writeNext can send the next piece; after a failure the queue is
            // left as it is.
            mWriting = false;
        }
        if (status != BluetoothGatt.GATT_SUCCESS)
            ioError(new IOException("Write failed, status " + status));
        else
            writeNext();
    }
}
