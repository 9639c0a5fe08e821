/*
 * Runnable whose constructor always sets kind 0, so run always passes the stored id and language
 * string to SpeechRecognition.runCreateTask.
 */
package com.calvivel.nuts.androidframe;

/**
 * Kind 0 creates a speech instance.
 */
public final class AudioFocusTask implements Runnable {
    private final int mKind;
    private final int mValue;
    private final Object mTarget;

    public AudioFocusTask(int id, String language) {
        this.mKind = 0;
        this.mValue = id;
        this.mTarget = language;
    }

    @Override
    public final void run() {
        switch (this.mKind) {
            case 0:
                SpeechRecognition.runCreateTask(this.mValue, (String) this.mTarget);
                return;
        }
    }
}
