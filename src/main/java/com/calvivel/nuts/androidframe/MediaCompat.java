package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothGatt;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.projection.MediaProjection;
import android.view.Surface;

/**
 * MediaCompat
 *
 * Helpers around Android API calls.
 */

@SuppressWarnings("SpellCheckingInspection")
public abstract class MediaCompat {
    /**
     * The number of the composition on the CD
     */
    public static long getTrackNumber(MediaMetadata metadata) {
        // getLong returns 0 if the key is missing.
        return metadata.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER);
    }

    /**
     * The name of the artist.
     */
    public static String getArtist(MediaMetadata metadata) {
        return metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
    }

    /**
     * The name of the album.
     */
    public static String getAlbum(MediaMetadata metadata) {
        return metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
    }

    /**
     * The name of the composition
     */
    public static String getTitle(MediaMetadata metadata) {
        return metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    /**
     * createVirtualDisplay
     *
     * Created an instance of VirtualDisplay to capture the screen to a surface
     */
    public static VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection, int width, int height, int density, Surface surface) {
        // Mirrors the default display to the surface. From target SDK 34 a projection callback
        // must be registered first; the virtual display itself gets no callback or handler.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        return mediaProjection.createVirtualDisplay("MainActivity", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /**
     * enableTunneledPlayback
     */
    public static void enableTunneledPlayback(MediaFormat format) {
        // Only works with a codec that supports tunneled playback.
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
    }

    /**
     * gatt.requestMtu - Request an MTU size, returns true on success
     */
    public static boolean requestLargeMtu(BluetoothGatt gatt ){
        // Only asks for 512; the size actually granted arrives later through onMtuChanged.
        return gatt.requestMtu(512);
    }
}
