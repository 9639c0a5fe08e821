/*
 * Tests RealDashBluetooth2 against Robolectric's Bluetooth shadows over classic RFCOMM and BLE.
 * For RFCOMM, a bonded device named "OBDII" offers the serial UUID and connect opens a socket.
 * Bytes fed into the socket's input reach the engine, writes come out of its output, and a dropped
 * link is reported closed. For BLE, the test takes the GATT client that connect created, adds a
 * service, completes the connection, and moves bytes through a notifying and a writable
 * characteristic. connect returns 4 in every test whose device goes on to open, 2 with the adapter
 * off, and 3 for an unknown name.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/** Bluetooth serial over RFCOMM and BLE. */
@RunWith(RobolectricTestRunner.class)
public class RealDashBluetooth2Test {
    /**
     * The standard Serial Port Profile UUID, which the bonded RFCOMM device advertises.
     */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void rfcommDeviceConnectsReceivesAndWrites() throws Exception {
        Launch.activity();
        pairedRfcommDevice();
        RealDashBluetooth2 bt = new RealDashBluetooth2();
        // The last argument, 41, is the id echoed in every engine call of this test.
        assertEquals(4, bt.connect("OBDII", "", false, 41));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(41, 1)"));
        BluetoothSocket socket = ConnectedSockets.last();
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
        assertTrue(Launch.engineGot("nutsSerialDataImmediate(010203", ", 3, 41)"));
        assertTrue(bt.write(new byte[] {'h', 'i'}));
        byte[] sent = new byte[2];
        // The two bytes written are read back from the socket's output sink.
        shadowOf(socket).getOutputStreamSink().read(sent);
        assertEquals("hi", new String(sent));
        bt.interrupt();
        // After interrupt, the socket ends up disconnected.
        assertTrue(Launch.until(() -> !socket.isConnected()));
    }

    @Test
    public void droppedRfcommLinkIsReportedAndClosed() throws Exception {
        Launch.activity();
        pairedRfcommDevice();
        assertEquals(4, new RealDashBluetooth2().connect("OBDII", "", false, 44));
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(44, 1)"));
        BluetoothSocket socket = ConnectedSockets.last();
        ConnectedSockets.drop(socket);
        // The dropped link arrives as the same open call with 0 in place of 1, and the socket is
        // then closed.
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(44, 0)"));
        assertTrue(Launch.until(() -> !socket.isConnected()));
    }

    @Test
    public void disabledAdapterAndUnknownDeviceAreRefused() {
        Launch.activity();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(2, new RealDashBluetooth2().connect("OBDII", "", false, 42));
        shadowOf(adapter).setEnabled(true);
        // With the adapter back on, a name that matches no bonded device returns 3.
        assertEquals(3, new RealDashBluetooth2().connect("Nobody", "", false, 43));
    }

    @Test
    public void bleDeviceConnectsReceivesAndWrites() throws Exception {
        Launch.activity();
        BluetoothDevice device = bleDevice();
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; a characteristic
        // needs it for notifications to be turned on.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        RealDashBluetooth2 bt = new RealDashBluetooth2();
        assertEquals(4, bt.connect("LE-Dongle", device.getAddress(), false, 51));
        // The connect call created exactly one GATT client on the device, taken here.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        // The service and the notification permission are set up before the connection is
        // announced, so anything that runs after it finds them.
        shadowOf(gatt).notifyConnection(device.getAddress());
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(51, 1)"));

        // A notification of two bytes reaches the engine as hex 0707 with length 2.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, new byte[] {7, 7});
        assertTrue(Launch.engineGot("nutsSerialDataImmediate(0707, 2, 51)"));
        assertTrue(bt.write(new byte[] {'L', 'E'}));
        // The written bytes appear as the latest GATT write.
        assertArrayEquals(new byte[] {'L', 'E'}, shadowOf(gatt).getLatestWrittenBytes());
        bt.close();
    }

    @Test
    public void bleDeviceWithoutSerialServiceFails() throws Exception {
        Launch.activity();
        BluetoothDevice device = bleDevice();
        assertEquals(4, new RealDashBluetooth2().connect("LE-Dongle", device.getAddress(), false, 52));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(device.getAddress());
        // The only service has no characteristics, so the connection is reported with 0 instead of
        // 1.
        assertTrue(Launch.engineGot("nutsSerialOpenImmediate(52, 0)"));
    }

    /**
     * Enables the adapter and bonds one device named "OBDII" that offers the serial UUID.
     */
    private static void pairedRfcommDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(SERIAL)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /**
     * Enables the adapter and names a device at a fixed address; it is not bonded and advertises
     * no UUIDs.
     */
    private static BluetoothDevice bleDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("LE-Dongle");
        return device;
    }
}
