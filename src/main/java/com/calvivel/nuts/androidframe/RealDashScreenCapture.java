/*
 * Records the screen into an MP4 file by feeding a media projection into a MediaRecorder, with all
 * state kept in static fields shared across calls. startRecording builds the output path, asks for
 * the microphone permission if it is missing, starts RealDashScreenCaptureService, reads the
 * display metrics and shows the system capture consent screen. The activity must pass its result
 * on to onActivityResult, which takes the projection, configures and prepares the recorder, points
 * a virtual display at the recorder's surface and starts recording. stopRecording tears all of
 * this down and is also the cleanup path when preparation fails.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;

class RealDashScreenCapture {
    private static final String TAG = "NUTS-SC";
    private static final int LOG = 1;

    /**
     * Created once, on the first permitted startRecording; while it is non-null the display-metrics
     * read is skipped.
     */
    private static MediaProjectionManager mediaProjectionManager;
    private static MediaProjection mediaProjection;
    /**
     * If a recorder already exists when a result arrives, it is reused. stopRecording and the
     * prepare-failure path release it and set it to null, so the next result builds a fresh one.
     */
    private static MediaRecorder mediaRecorder;
    private static VirtualDisplay virtualDisplay;
    /**
     * Final, so getMetrics fills the same object in place; its width, height and density size the
     * virtual display.
     */
    private static final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Marks the consent request so that onActivityResult ignores results from other requests.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 12414315;
    private static String videoOutputFile;
    private static boolean askedMicrophonePermission;
    /**
     * Non-null means the capture service has been started. startRecording starts it only while
     * this is null, and stopRecording stops it and clears the field, so the next recording starts
     * it again.
     */
    private static Intent screenCaptureIntent = null;

    /**
     * Mirrors the display at its measured size and density onto the recorder's input surface, so
     * mediaRecorder must already be prepared when this runs.
     */
    private static VirtualDisplay createVirtualDisplay() {
        if(LOG != 0) Log.d(TAG, "createVirtualDisplay");
        return MediaCompat.createVirtualDisplay(mediaProjection,
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.densityDpi,
                mediaRecorder.getSurface());
    }

    /**
     * A cancelled consent or another request code changes no state, and the service started by
     * startRecording is left running.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
            if(LOG != 0) Log.d(TAG, "onActivityResult");
            try {
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode,data);
                if(mediaRecorder==null) mediaRecorder = new MediaRecorder();
                if(LOG != 0) Log.d(TAG, "starting mediaRecorder with " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

                // Sound is added only if the microphone permission is granted at this moment.
                // MediaRecorder requires the audio source to be set before the output format and
                // the audio encoder after it, which is why the check appears twice.
                boolean addSound = NutsActivityContainer.hasPermissions(Manifest.permission.RECORD_AUDIO);
                if(addSound) {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(videoOutputFile);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                if(addSound) {
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                }
                // 6000000 bits per second comes to about 45 MB of video per minute. The encoded
                // size is fixed at 1920x1080, whatever size was read into displayMetrics.
                mediaRecorder.setVideoEncodingBitRate(6000000);
                mediaRecorder.setVideoFrameRate(30);
                mediaRecorder.setVideoSize(1920, 1080);
                // prepare must come before createVirtualDisplay, because the recorder's surface is
                // only usable after it; start comes last, once the display is drawing into that
                // surface.
                mediaRecorder.prepare();
                virtualDisplay = createVirtualDisplay();
                mediaRecorder.start();
                if(LOG != 0) Log.d(TAG, "mediaRecorder.start complete");

            } catch(IOException e) {
                if(LOG != 0) Log.d(TAG, "exception: " + e.toString());
                // The recorder never started, so it is only released; stopRecording then ends the
                // projection and the service.
                mediaRecorder.release();
                mediaRecorder = null;
                stopRecording();
            }
        }
    }

    /**
     * Writes to the shared Movies directory under the given file name. If the microphone
     * permission is missing, it is requested at most once per process, and no recording starts on
     * that call; later calls record without sound.
     */
    private static void startRecording(String filename) {
        // For example, the file name run.mp4 becomes the Movies directory's absolute path followed
        // by /run.mp4. The path is stored so onActivityResult can hand it to the recorder.
        videoOutputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + filename;
        if(LOG != 0) Log.d(TAG, videoOutputFile);

        String[] requiredPermission = {Manifest.permission.RECORD_AUDIO};

        if(NutsActivityContainer.hasPermissions(requiredPermission) == false && askedMicrophonePermission==false) {
            NutsActivityContainer.requestAppPermissions(false, requiredPermission);
            askedMicrophonePermission = true;
        } else {
            // everything ok, lets go!
            NutsAndroidActivity activity = NutsActivityContainer.getActivity();
            if (screenCaptureIntent == null) {
                if(LOG != 0) Log.d(TAG, "Launching screen capture service");
                screenCaptureIntent = new Intent(activity, RealDashScreenCaptureService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceCompat.startForegroundService(activity, screenCaptureIntent);
                }else{
                    activity.startService(screenCaptureIntent);
                }
            }
            if (mediaProjectionManager == null) {
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            if(LOG != 0) Log.d(TAG, "starting screen capture intent");
            // Recording begins only when the consent result reaches onActivityResult with this
            // request code.
            activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
        }
    }

    /**
     * Every resource is checked for null and then cleared, so a second call, or a call before
     * anything started, does nothing more. The recorder is stopped before the display that feeds
     * it is released, and the projection under that display is stopped after that.
     */
    private static void stopRecording() {
        if(LOG != 0) Log.d(TAG, "stop recording");
        if(mediaRecorder!=null) {
            if(LOG != 0) Log.d(TAG, "stopping mediaRecorder");
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if(virtualDisplay!=null) {
            if(LOG != 0) Log.d(TAG, "releasing virtualDisplay");
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if(mediaProjection!=null) {
            if(LOG != 0) Log.d(TAG, "stopping mediaProjection");
            mediaProjection.stop();
            mediaProjection = null;
        }
        if(screenCaptureIntent!=null) {
            NutsActivityContainer.getActivity().stopService(screenCaptureIntent);
            screenCaptureIntent = null;
        }
    }
}
