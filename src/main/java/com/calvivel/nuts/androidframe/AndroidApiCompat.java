package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;

import java.nio.ByteBuffer;

/**
 * AndroidApiCompat
 *
 * Helpers around Android API calls.
 */

public abstract class AndroidApiCompat {
    /**
     * writeAudio()
     *
     * Writes the buffer in WRITE_NON_BLOCKING mode.
     */
    public static int writeAudio(AudioTrack audioTrack, ByteBuffer inputBuffer, int bytes, long sampleTime) {
        // Non-blocking, so the returned count may be less than bytes; the caller must resend the
        // rest.
        return audioTrack.write(inputBuffer, bytes, AudioTrack.WRITE_NON_BLOCKING, sampleTime);
    }

    /**
     * connectGatt()
     *
     * Connects over the TRANSPORT_LE transport.
     */
    public static BluetoothGatt connectGatt (BluetoothDevice bluetoothDevice, Context context, BluetoothGattCallback callback) {
        // autoConnect is false, so this is a direct connection attempt and is not retried in the
        // background.
        return bluetoothDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * setPreferredAudioDevice()
     */
    public static void setPreferredAudioDevice(AudioTrack audioTrack, AudioDeviceInfo audioDeviceInfo) {
        audioTrack.setPreferredDevice(audioDeviceInfo);
    }

    /**
     * Reverts the binding to the default
     */
    public static void unbindProcessFromNetwork(ConnectivityManager connectivityManager){
        // Null brings back the system's default network routing.
        connectivityManager.bindProcessToNetwork(null);
    }

    /**
     * Binds a process to the device, to use it instead of the default WiFi/data
     */
    public static void bindProcessToNetwork(ConnectivityManager connectivityManager,  Network finalUsbNetworkCandidate){
        // From now on, all sockets in the process use this network until it is unbound.
        connectivityManager.bindProcessToNetwork(finalUsbNetworkCandidate);
    }

    /**
     * RequestActivityPermissions
     */
    public static void requestActivityPermissions(NutsAndroidActivity activity, String[] permission) {
        // The result handler must use the same request code.
        activity.requestPermissions(permission, NutsActivityContainer.REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * getAudioDevices list.
     */
    public static AudioDeviceInfo[] getAudioDevices(AudioManager audioManager) {
        // Returns output devices only; input devices are excluded.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }
}
