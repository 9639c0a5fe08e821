/*
 * Drives video for native code from one of two sources, a media player reading a file or asset, or
 * a camera, both rendering into a SurfaceTexture built from a texture number that native code
 * supplies. create picks the source; in player mode the player is built later on the UI thread,
 * and player callbacks report size and duration, end of playback and errors back through the
 * static native methods, each passed nativePlayerPtr. Public control calls post player work to the
 * UI thread, while the frame counters are shared between the texture callback and the polling
 * method under this object's lock. create must run first so the texture exists when createPlayer
 * uses it, and destroy zeroes the native handle before releasing anything.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

/**
 * Receives playback events from the player through the Player.Listener interface and new-frame
 * signals from the SurfaceTexture. Native code polls isFrameAvailable() to learn when it may
 * sample the texture.
 */
public class NutsVideoPlayer implements Player.Listener, SurfaceTexture.OnFrameAvailableListener
{
    private static final String TAG = "NUTS-EXO";
    /**
     * Debug logging guarded by LOG == 1 stays on while this constant is 1; errors caught in catch
     * blocks are logged regardless.
     */
    private static final int LOG = 1;

    private ExoPlayer player = null;
    private SurfaceTexture videoTexture = null;
    /**
     * Counts frames signalled since the last poll; isFrameAvailable resets it, so several frames
     * between two polls collapse into one update.
     */
    private int frameAvailableCounter = 0;
    /**
     * Counts consecutive polls that found no frame and drives the stall check in isFrameAvailable;
     * any new frame puts it back to 0.
     */
    private int frameNotAvailableCounter = 0;
    /**
     * Opaque handle passed to every native call; destroy sets it to 0.
     */
    private long nativePlayerPtr = 0;
    private int videoWidth = 0;
    private int videoHeight= 0;
    /**
     * Length in seconds, 0 while unknown; filled in by initDone.
     */
    private float videoDuration = 0;
    /**
     * Non-null only in camera mode, which canRecord, isPlaying and the recording methods use to
     * tell the two modes apart.
     */
    private NutsCamera camera = null;

    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // JNI methods
    private static native boolean nutsVideoStopped(long playerPtr);
    private static native void nutsVideoRecordingStopped(long playerPtr);
    /**
     * Receives the outcome of player setup: true once the video size is known, false when creation
     * failed.
     */
    private static native void nutsVideoInit(long playerPtr, boolean success);

    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // Player methods
    private void createPlayer( NutsAndroidActivity activity, String uri ) {
        // Build player
        this.player = new ExoPlayer.Builder(activity.getApplicationContext()).build();
        MediaItem mediaItem;
        if (uri.contains("/") || uri.contains("\\"))
            mediaItem = MediaItem.fromUri(uri);
        else
            mediaItem = MediaItem.fromUri("asset:///" + uri);
        // If the texture was released before this UI task ran, the null texture throws here and
        // the failure is reported through initDone(false).
        try {
            // Player mode registers for frame signals here; camera mode does it in create.
            videoTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(videoTexture);
            player.setVideoSurface(surface);
            player.setMediaItem(mediaItem);
            player.addListener(this);
            // prepare returns before the media is loaded; success is reported later from
            // onVideoSizeChanged.
            player.prepare();
            Log.d(TAG, "create: done");
        } catch (Exception e) {
            Log.e(TAG, "create: exception: " + e);
            initDone(false, 0, 0, 0);
        }
    }
    /**
     * Runs on the UI thread; if initDone(false) already released and nulled the player, the
     * resulting exception is only logged.
     */
    private void destroyPlayer() {
        try {
            player.stop();
            player.removeListener(this);
            player.release();
            player = null;
        } catch (Exception e) {
            Log.e(TAG, "destroy: player- exception: " + e);
        }
    }
    private void pausePlayer() {
        player.setPlayWhenReady(false);
    }
    /**
     * Loop mode sets REPEAT_MODE_ONE, which also makes playbackStopped ignore end events, so
     * native code hears of no stop while looping.
     */
    private void playPlayer(boolean loop) {
        if( loop )
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        else
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setPlayWhenReady(true);
    }
    /**
     * Pauses and rewinds without releasing, so a later play starts again from the beginning.
     */
    private void stopPlayer() {
        player.setPlayWhenReady(false);
        player.seekToDefaultPosition();
    }
    /**
     * Acts only when the repeat mode is off. If native returns false and the handle is still live,
     * the player is stopped here as well.
     */
    private void playbackStopped() {
        if (player.getRepeatMode() != Player.REPEAT_MODE_OFF) {
            return;
        }
        if (LOG == 1)
            Log.d(TAG, "playbackStopped");
        // Native code is notified first; only when it answers false and the handle is non-zero
        // does the player rewind to its default position, ready for another play.
        if(!nutsVideoStopped(nativePlayerPtr) && nativePlayerPtr != 0) {
            if (player != null) {
                player.seekToDefaultPosition();
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // SurfaceTexture callback
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The texture callback can arrive on a thread other than the polling one, so the counters
        // change under the same lock that isFrameAvailable and destroy take.
        synchronized(this) {
            ++frameAvailableCounter;
            frameNotAvailableCounter = 0;
        }
    }


    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    public NutsVideoPlayer() {
    }
    /**
     * Resets the reported metadata, stores the native handle and wraps the given GL texture number
     * in a SurfaceTexture. A uri starting with CAMERA opens the camera synchronously and returns
     * its result; any other uri only schedules player creation on the UI thread and returns true,
     * with the real outcome arriving later through nutsVideoInit.
     */
    public boolean create(String uri, int videoTextureNum, int tmpWidth, int tmpHeight, long playerPointer) {
        // Initial cleanup
        videoWidth = 0;
        videoHeight= 0;
        videoDuration = 0;

        // Create texture
        nativePlayerPtr = playerPointer;
        videoTexture = new SurfaceTexture(videoTextureNum);

        // The whole uri, prefix included, is handed to NutsCamera.create.
        if( uri.startsWith("CAMERA") ) {
            // Check SDK version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;
            // Request for permission
            if (!NutsActivityContainer.requestCameraPermissions()) {
                return false;
            }

            videoTexture.setOnFrameAvailableListener(this);
            camera = new NutsCamera();
            boolean success = camera.create(this,uri,tmpWidth,tmpHeight);
            // A failed camera is closed and dropped so canRecord and isPlaying report no camera.
            if (!success) {
                camera.close();
                camera = null;
            }
            return success;
        } else {
            NutsAndroidActivity activity = NutsActivityContainer.getActivity();
            // The player field is assigned only when this posted task runs.
            activity.runOnUiThread(() -> createPlayer(activity, uri));
            return true;
        }
    }
    public boolean canRecord() {
        return (camera != null);
    }
    public void startRecording( String path, float fps, boolean external ) {
        if (camera != null)
            camera.startRecording(path,fps,external);
    }
    public boolean isRecordingPaused() {
        if(camera != null)
            return camera.isRecordingPaused();
        return false;
    }
    public boolean isRecording() {
        if (camera != null)
            return camera.isRecording();
        return false;
    }
    /**
     * In camera mode this only ends recording; player work is posted to the UI thread, where the
     * player was built and must be accessed.
     */
    public void stop() {
        if( camera != null )
            camera.stopRecording();
        // player is assigned on the UI thread, so stop, pause and play called before the creation
        // task has run leave the player untouched.
        if(player != null) {
            if( LOG == 1)
                Log.d(TAG, "stop");
            Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(() -> stopPlayer());
        }
    }
    public void pause() {
        if( camera != null )
            camera.pauseRecording();
        if(player != null) {
            if( LOG == 1)
                Log.d(TAG, "pause");
            Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(() -> pausePlayer());
        }
    }
    public void play(boolean loop) {
        if(player != null) {
            if( LOG == 1)
                Log.d(TAG, "play ("+loop+")");
            Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(() -> playPlayer(loop));
        }
    }
    /**
     * The handle is zeroed first so callbacks still in flight reach native code with 0. Player
     * teardown is only posted to the UI thread, finishes after this returns and is skipped when no
     * activity exists; camera and texture are released at once under the lock shared with the
     * frame counters.
     */
    public void destroy() {
        synchronized(this) {
            if( LOG == 1)
                Log.d(TAG, "destroy: enter");
            nativePlayerPtr = 0;
            if (player != null) {
                if( NutsActivityContainer.getActivity() != null )
                    NutsActivityContainer.getActivity().runOnUiThread(() -> destroyPlayer());
            }
            try {
                if( camera != null ) {
                    camera.close();
                    camera = null;
                }
                if( videoTexture != null ) {
                    videoTexture.release();
                    videoTexture.setOnFrameAvailableListener(null);
                    videoTexture = null;
                }
            } catch( Exception e ) {
                Log.e(TAG, "destroy: exception: "+e);
            }
        }
    }
    /**
     * Forwards the end of recording to native code with the current handle, which is 0 after
     * destroy.
     */
    public void recordingStopped() {
        if( LOG == 1)
            Log.d(TAG,"recordingStopped");
        nutsVideoRecordingStopped(nativePlayerPtr);
    }
    /**
     * Starts or stops the camera preview on focus changes, but never while recording; does nothing
     * in player mode.
     */
    public void setFocus(boolean state) {
        if( camera != null && camera.isRecording() == false ) {
            if( state )
                camera.startPreview();
            else
                camera.stopPreview();
        }
    }
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Auto transitions and seek adjustments are only logged. An internal discontinuity is
        // treated as the end of playback, and all other reasons are ignored.
        if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            if (reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                if (reason != Player.DISCONTINUITY_REASON_INTERNAL) {
                    return;
                }
                Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_INTERNAL");
                playbackStopped();
                return;
            }
            Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_SEEK_ADJUSTMENT");
        } else {
            Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_AUTO_TRANSITION");
        }
    }
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_ENDED means the last frame has been shown.
        if( playbackState == Player.STATE_ENDED )
            playbackStopped();
    }
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // An unknown duration is negative. The clamp below turns any negative value into 0.
        long durationMs = player.getDuration();
        durationMs = durationMs < 0 ? 0 : durationMs;
        // Every size change lands here, so native code receives nutsVideoInit(true) again with the
        // new dimensions. Example: 12500 ms becomes 12.5 s.
        initDone(true, videoSize.width, videoSize.height, (float)durationMs/1000);
    }
    @Override
    public void onRenderedFirstFrame() {
    }
    @Override
    public void onPlayerError(PlaybackException error) {
        if( LOG == 1 )
            Log.e(TAG, "onPlayerError: " + error);
        // Errors are reported as a stop; native code's return value is not used here.
        nutsVideoStopped(nativePlayerPtr);
    }
    /**
     * Called from onVideoSizeChanged on success and from createPlayer's catch on failure. Failure
     * releases the player directly on the calling thread, reports false to native code, then runs
     * destroy; because the player is nulled first, destroy posts no second teardown.
     */
    public void initDone(boolean bInitDone, int width, int height, float length) {
        if (bInitDone) {
            videoWidth = width;
            videoHeight= height;
            videoDuration= length;
            if( LOG == 1 )
                Log.d(TAG, "initDone: "+videoWidth+"x"+videoHeight+", duration: "+videoDuration);
            nutsVideoInit(nativePlayerPtr,bInitDone);
        } else {
            if( player != null ) {
                player.removeListener(this);
                player.release();
                player = null;
            }
            nutsVideoInit(nativePlayerPtr,false);
            destroy();
        }
    }
    /**
     * Returns 1 when at least one frame arrived since the last poll, after latching the newest
     * image into the GL texture, and 0 otherwise. updateTexImage acts on the GL context current on
     * the calling thread, so polling must happen on the thread that owns the texture. Stall check:
     * the 401st consecutive empty poll calls nutsVideoStopped and sets the counter to -2000, so
     * unless a frame arrives the next report needs 2401 more empty polls.
     */
    public int isFrameAvailable() {
        synchronized(this) {
            if( frameAvailableCounter > 0 ) {
                if( videoTexture != null ) {
                    // A failed update is ignored and still reported as a new frame.
                    try {
                        videoTexture.updateTexImage();
                    } catch( Exception ignored ) {
                    }
                }
                frameAvailableCounter = 0;
                frameNotAvailableCounter = 0;
                return 1;
            }

            ++frameNotAvailableCounter;
            if (frameNotAvailableCounter > 400) {
                frameNotAvailableCounter = -2000;
                nutsVideoStopped(nativePlayerPtr);
            }
        }
        return 0;
    }
    /**
     * These static helpers call the private player methods directly on the calling thread, without
     * posting to the UI thread; runToggleTask differs from runStartTask only in letting the caller
     * choose looping.
     */
    public static void runOpenTask(NutsVideoPlayer player, NutsAndroidActivity activity, String uri) {
        player.createPlayer(activity, uri);
    }
    public static void runStartTask(NutsVideoPlayer player) {
        player.playPlayer(false);
    }
    public static void runStopTask(NutsVideoPlayer player) {
        player.stopPlayer();
    }
    public static void runReleaseTask(NutsVideoPlayer player) {
        player.destroyPlayer();
    }
    public static void runToggleTask(NutsVideoPlayer player, boolean loop) {
        player.playPlayer(loop);
    }
    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }
    public int getVideoWidth() {
        return videoWidth;
    }
    public int getVideoHeight() {
        return videoHeight;
    }
    public float getVideoDuration() {
        return videoDuration;
    }
    /**
     * In camera mode an existing camera counts as playing.
     */
    public boolean isPlaying() {
        if( player != null ) {
            return player.isPlaying();
        }
        return (camera != null);
    }
    /**
     * The remaining listener callbacks do nothing; only the ones above feed native code.
     */
    @Override
    @Deprecated
    public void onCues(List list) {
    }
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
    public void onDeviceVolumeChanged(int volume, boolean muted) {}
    @Override
    public void onEvents(Player player, Player.Events events) {}
    @Override
    public void onIsLoadingChanged(boolean isLoading) {}
    public void onAudioAttributesChanged(AudioAttributes attributes) {}
    public void onAudioSessionIdChanged(int audioSessionId) {}
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {}
    @Override
    public void onCues(CueGroup cues) {}
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }
    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {}
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {}
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
    @Override
    public void onMetadata(Metadata metadata) {}
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
    @Override
    public void onPlayerErrorChanged(PlaybackException error) {}
    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}
    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {}
    @Override
    public void onRepeatModeChanged(int repeatMode) {}
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
    @Override
    public void onSurfaceSizeChanged(int width, int height) {}
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
    @Override
    public void onTracksChanged(Tracks tracks) {}
    public void onVolumeChanged(float volume) {}
}
