package compat;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

/**
 * Helpers around MediaMetadata.
 */
public abstract class Camera2Helper {
    /**
     * The track's duration in ms; 0 if the key is missing.
     */
    public static long getDuration(MediaMetadata metadata) {
        // MediaMetadata.getLong gives 0 for a missing key, so no key check is needed.
        return metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
    }

    /**
     * The album art, or the art of the track when the album has none; null when neither is set.
     */
    public static Bitmap getAlbumArt(MediaMetadata metadata) {
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        return art != null ? art : metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
    }
}
