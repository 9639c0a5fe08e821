package com.calvivel.nuts.androidframe;

/**
 * Camera preview and recording for NutsVideoPlayer.
 */
class NutsCamera {
    private boolean mRecording = false;
    private boolean mRecordingPaused = false;

    NutsCamera() {
    }

    boolean create(NutsVideoPlayer player, String uri, int width, int height) {
        return false;
    }

    void close() {
    }

    void startRecording(String path, float fps, boolean external) {
    }

    void stopRecording() {
    }

    void pauseRecording() {
    }

    boolean isRecording() {
        return mRecording;
    }

    boolean isRecordingPaused() {
        return mRecordingPaused;
    }

    void startPreview() {
    }

    void stopPreview() {
    }
}
