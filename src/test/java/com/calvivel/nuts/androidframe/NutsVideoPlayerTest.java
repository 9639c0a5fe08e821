/*
 * Plays a small bundled H.264 file through NutsVideoPlayer on Robolectric. It checks the size and
 * duration, the play and pause state, and the end of playback, then checks that a missing file is
 * reported. setUp registers a decoder before each test; every engine call carries the player id
 * passed last to create (55 or 56).
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Video playback on media3. */
@RunWith(RobolectricTestRunner.class)
public class NutsVideoPlayerTest {
    /**
     * A fresh activity is launched before each test.
     */
    private NutsAndroidActivity activity;

    @Before
    public void setUp() {
        activity = Launch.activity();
        // A pass-through H.264 decoder: Robolectric has no real one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Input and output buffers are 64 * 1024 bytes each, and the decoder copies each input
        // buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    @Test
    public void playsAVideoFile() throws Exception {
        File video = new File(activity.getFilesDir(), "tiny.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video/tiny.mp4")) {
            // The resource is copied to a real file because create takes a file path.
            Files.copy(in, video.toPath());
        }
        NutsVideoPlayer player = new NutsVideoPlayer();
        assertTrue(player.create(video.getPath(), 1, 64, 48, 55));
        assertTrue(Launch.engineGot("nutsVideoInit(55, true)"));
        assertEquals(64, player.getVideoWidth());
        assertEquals(48, player.getVideoHeight());
        // The duration is in seconds and must be within 0.01 of 1.
        assertEquals(1.0f, player.getVideoDuration(), 0.01f);

        player.play(false);
        assertTrue(Launch.until(player::isPlaying));
        player.pause();
        assertTrue(Launch.until(() -> !player.isPlaying()));
        player.play(false);
        // The clip is resumed and must reach its end, which the engine hears as stopped.
        assertTrue(Launch.engineGot("nutsVideoStopped(55)")); // played to its end
        player.destroy();
    }

    @Test
    public void missingFileReachesTheEngineAsAFailure() throws Exception {
        NutsVideoPlayer player = new NutsVideoPlayer();
        // create still returns true for a file that does not exist; the failure only arrives at
        // the engine later.
        assertTrue(player.create(new File(activity.getFilesDir(), "missing.mp4").getPath(), 1, 64, 48, 56));
        // Either a stop or a failed init counts as the failure report.
        assertTrue(Launch.until(() -> NutsEngine.calls().contains("nutsVideoStopped(56)") || NutsEngine.calls().contains("nutsVideoInit(56, false)")));
        player.destroy();
    }
}
