/*
 * Opens a Camera2 device for a NutsVideoPlayer, streams its preview into the player's texture and,
 * on request, records that stream to an MP4. create picks the camera and the preview size, then
 * asks for the device and returns before it opens. onOpened calls startSession, whose onConfigured
 * sets the repeating request and reports the size to the player once through initDone.
 * startRecording prepares a MediaRecorder and rebuilds the session with the recorder's surface
 * added. stopRecording and close release the recorder before they rebuild or tear down the rest.
 * mDevice, mSession and the recording flags are shared between these methods and the callbacks.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview and recording for NutsVideoPlayer through the Camera2 API. The preview streams
 * into the player's SurfaceTexture; a recording adds a MediaRecorder surface to the same capture
 * session. Camera callbacks run on the UI thread.
 */
class NutsCamera {
    private static final String TAG = "NUTS-CAMERA";

    /**
     * Main-looper handler handed to every camera call that takes one: openCamera,
     * createCaptureSession and setRepeatingRequest.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NutsVideoPlayer mPlayer;
    private CameraDevice mDevice;
    /**
     * Current capture session; replaced each time startSession runs and null while the preview is
     * stopped or a configuration failed.
     */
    private CameraCaptureSession mSession;
    /**
     * Surface over the player's texture; it is the first target of every session and is released
     * only in close.
     */
    private Surface mPreviewSurface;
    /**
     * Chosen preview size, used for the texture buffers, the size passed to initDone and the
     * recorder's video size.
     */
    private Size mSize;
    private MediaRecorder mRecorder;
    /**
     * True only from recorder.start in onConfigured until releaseRecorder; before that a prepared
     * mRecorder can exist without recording.
     */
    private boolean mRecording = false;
    private boolean mRecordingPaused = false;
    /**
     * Makes initDone run once, not again each time the session is rebuilt for a recording or after
     * one.
     */
    private boolean mPreviewStarted = false;

    NutsCamera() {
    }

    /**
     * Opens the camera that the uri names after "CAMERA" ("CAMERA1" or "CAMERA:1"), or the first
     * back-facing one; false when none can be opened. The preview starts once the camera is open.
     */
    boolean create(NutsVideoPlayer player, String uri, int width, int height) {
        mPlayer = player;
        try {
            CameraManager manager = (CameraManager) NutsActivityContainer.getActivity().getSystemService(Context.CAMERA_SERVICE);
            // Strips the "CAMERA" prefix and any leading ':' or '/' characters, so "CAMERA:1",
            // "CAMERA/1" and "CAMERA1" all ask for id "1" and a bare "CAMERA" asks for the
            // default. A uri shorter than the prefix throws, which the catch turns into false.
            String cameraId = findCamera(manager, uri.substring("CAMERA".length()).replaceFirst("^[:/]+", ""));
            if (cameraId == null)
                return false;
            mSize = previewSize(manager.getCameraCharacteristics(cameraId), width, height);
            SurfaceTexture texture = player.getVideoTexture();
            // Sizes the texture's buffers to the chosen preview size before the Surface is made
            // over it.
            texture.setDefaultBufferSize(mSize.getWidth(), mSize.getHeight());
            mPreviewSurface = new Surface(texture);
            // The open is only requested here; true means the request was made, and the device
            // arrives later in onOpened.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mDevice = camera;
                    startSession(null);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // With mDevice null, startRecording, stopRecording's rebuild and startPreview
                    // skip their work.
                    camera.close();
                    mDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    mDevice = null;
                }
            }, mHandler);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "create: " + e);
            return false;
        }
    }

    /**
     * An exact id match wins, and a non-empty request with no match gives null rather than a
     * fallback. With an empty request it takes the first back-facing camera, else the first listed
     * id, else null when there are no cameras. Example: ids {"0","1"} with request "1" give "1",
     * request "2" gives null, and request "" gives the first one reporting LENS_FACING_BACK.
     */
    private static String findCamera(CameraManager manager, String requested) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            if (id.equals(requested))
                return id;
        }
        if (requested.length() > 0)
            return null;
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
                return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * The camera's preview size nearest to the asked one, or the asked one when the camera lists
     * none.
     */
    private static Size previewSize(CameraCharacteristics characteristics, int width, int height) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map != null ? map.getOutputSizes(SurfaceTexture.class) : null;
        // Kept when there is no configuration map or it lists no SurfaceTexture sizes.
        Size best = new Size(width, height);
        if (sizes != null) {
            long bestDistance = Long.MAX_VALUE;
            for (Size size : sizes) {
                // Sizes are compared by pixel area, not shape. Asking for 1280x720 (921600 pixels)
                // among 1920x1080 and 1280x960 picks 1280x960, which is off by 307200, over
                // 1920x1080, which is off by 1152000. The products are taken as long so they
                // cannot overflow int. On a tie the earlier listed size stays, because only a
                // strictly smaller distance replaces it.
                long distance = Math.abs((long) size.getWidth() * size.getHeight() - (long) width * height);
                if (distance < bestDistance) {
                    best = size;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * A capture session for the preview, and the recorder when one is given; recording starts
     * once the session is configured.
     */
    private void startSession(final MediaRecorder recorder) {
        try {
            // Closes the previous session before asking for one with the new target list.
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
            // The preview surface always comes first. The same list serves as both the session
            // outputs and the request targets, so every configured surface receives frames.
            final List<Surface> targets = new ArrayList<>();
            targets.add(mPreviewSurface);
            if (recorder != null)
                targets.add(recorder.getSurface());
            mDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    try {
                        CaptureRequest.Builder request = mDevice.createCaptureRequest(
                                recorder != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface target : targets)
                            request.addTarget(target);
                        session.setRepeatingRequest(request.build(), null, mHandler);
                        // The recorder starts only after the repeating request is running; if
                        // anything above throws, mRecording stays false.
                        if (recorder != null) {
                            recorder.start();
                            mRecording = true;
                        }
                        if (!mPreviewStarted) {
                            mPreviewStarted = true;
                            mPlayer.initDone(true, mSize.getWidth(), mSize.getHeight(), 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "session: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only logged; mSession stays null, so startPreview can try again.
                    Log.e(TAG, "capture session failed");
                }
            }, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "startSession: " + e);
        }
    }

    /**
     * Tears down in order: recorder, session, device, then the preview surface the session drew
     * into. Each field is nulled, so a second close does nothing.
     */
    void close() {
        releaseRecorder();
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mDevice != null) {
            mDevice.close();
            mDevice = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Records the camera into an MP4 beside the preview. With external, path is a file name in
     * the shared Movies folder, as screen recordings are; otherwise it is the file's full path.
     */
    void startRecording(String path, float fps, boolean external) {
        // Needs an open device and no recorder yet, so a second call during a recording is
        // ignored.
        if (mDevice == null || mRecorder != null)
            return;
        if (external)
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + path;
        try {
            MediaRecorder recorder = new MediaRecorder();
            // The audio source and the audio encoder are both set only with the microphone
            // permission; without it the file has video alone.
            boolean addSound = NutsActivityContainer.hasPermissions(Manifest.permission.RECORD_AUDIO);
            if (addSound)
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // With the SURFACE source, frames come from the recorder's input surface, which
            // startSession adds as a capture target.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // MediaRecorder needs this order: sources, then output format, then file and encoders
            // and video settings, then prepare.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (addSound)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Fixed at 6,000,000 bits per second; fps is rounded, so 29.97 becomes 30.
            recorder.setVideoEncodingBitRate(6000000);
            recorder.setVideoFrameRate(Math.round(fps));
            // Matches the preview size, so one session configuration feeds both surfaces.
            recorder.setVideoSize(mSize.getWidth(), mSize.getHeight());
            recorder.prepare();
            mRecorder = recorder;
            mRecordingPaused = false;
            // Rebuilds the session with the recorder's surface; recording begins in onConfigured.
            // If anything above throws, the catch releases the recorder.
            startSession(recorder);
        } catch (Exception e) {
            Log.e(TAG, "startRecording: " + e);
            releaseRecorder();
        }
    }

    /**
     * Ends the file, goes back to the preview alone and tells the player.
     */
    void stopRecording() {
        // Does nothing without a recorder; otherwise the player is told, even if the recording
        // never started.
        if (mRecorder == null)
            return;
        // Stops and releases first, so the rebuilt session has only the preview surface.
        releaseRecorder();
        if (mDevice != null)
            startSession(null);
        mPlayer.recordingStopped();
    }

    private void releaseRecorder() {
        if (mRecorder == null)
            return;
        try {
            // stop is called only once start has run; MediaRecorder.stop throws a RuntimeException
            // when no valid data was recorded, which is logged, and release still runs.
            if (mRecording)
                mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording: " + e);
        }
        mRecorder.release();
        mRecorder = null;
        mRecording = false;
        mRecordingPaused = false;
    }

    void pauseRecording() {
        // Pauses only an active, unpaused recording; mRecording stays true while paused.
        if (mRecording && !mRecordingPaused) {
            mRecorder.pause();
            mRecordingPaused = true;
        }
    }

    boolean isRecording() {
        return mRecording;
    }

    boolean isRecordingPaused() {
        return mRecordingPaused;
    }

    void startPreview() {
        // Rebuilds the preview only when the device is open and no session exists; initDone is not
        // sent again.
        if (mDevice != null && mSession == null)
            startSession(null);
    }

    void stopPreview() {
        // Closes the session but keeps the device and the surface, so startPreview can rebuild it.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }
}
