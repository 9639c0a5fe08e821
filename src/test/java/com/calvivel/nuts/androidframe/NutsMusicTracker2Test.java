/*
 * Verifies that NutsMusicTracker, once tracking, picks up a media session controller and reports
 * its track, album art and playback position to the engine. It also checks that controlMusic
 * returns the player state it sees. The controller is built on a fresh session and given metadata
 * before it is added to the session manager, so the tracker first sees a session that already has
 * a track. Later steps change the playback state and post a track change directly.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A media session's track reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class NutsMusicTracker2Test {
    @Test
    public void sessionTrackAndAlbumArtReachTheEngine() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // Tracking starts before the controller is added, so the tracker learns of it through the
        // addition.
        NutsMusicTracker.startTracking(-1);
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

        // The duration of 215999 ms arrives as 215: whole seconds, with the remainder dropped
        // rather than rounded.
        assertTrue(Launch.engineGot("nutsMusicTrackChanged(\"Band\", \"Record\", \"Song\", 215)"));
        // Only the start of the art call is compared; the rest of the encoded image is not
        // checked.
        assertTrue(Launch.engineGot("nutsMusicTrackAlbumArtUpdated(0, 0, ffd8"));
        // No playback state published yet: the commands still go out and report stopped.
        assertEquals(NutsMusicTracker.PLAYERSTATUS_STOPPED, NutsMusicTracker.controlMusic("togglepause"));
        assertEquals(NutsMusicTracker.PLAYERSTATUS_STOPPED, NutsMusicTracker.controlMusic("play"));

        // The state is playing, at position 5000 ms and speed 1.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5000, 1f).build());
        assertTrue(Launch.engineGot("nutsMusicTrackPositionChanged("));
        assertEquals(NutsMusicTracker.PLAYERSTATUS_PLAYING, NutsMusicTracker.controlMusic("play"));
        // Even while the state is playing, the "next" command returns the stopped state.
        assertEquals(NutsMusicTracker.PLAYERSTATUS_STOPPED, NutsMusicTracker.controlMusic("next"));
        // An update with no text at all is dropped.
        NutsEngine.reset();
        // The title and album arguments are null or empty here, so the change is not passed on to
        // the engine.
        NutsMusicTracker.postMediaChange("id", null, "", null, 240);
        assertFalse(NutsEngine.calls().stream().anyMatch(line -> line.startsWith("nutsMusicTrackChanged")));
        NutsMusicTracker.stopTracking();
    }
}
