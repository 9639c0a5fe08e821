package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: a media session's track reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class NutsMusicTracker2Test {
    @Test
    public void sessionTrackAndAlbumArtReachTheEngine() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        NutsMusicTracker2.startTracking(-1);
        assertTrue(Launch.until(() -> true));

        MediaController controller = new MediaController(activity, new MediaSession(activity, "test").getSessionToken());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Record")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215999)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
                .build());
        MediaSessionManager sessions = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(sessions).addController(controller);

        assertTrue(Launch.engineGot("nutsMusicTrackChanged(\"Band\", \"Record\", \"Song\", 215)"));
        assertTrue(Launch.engineGot("nutsMusicTrackAlbumArtUpdated(0, 0, ffd8"));
        NutsMusicTracker2.stopTracking();
    }
}
