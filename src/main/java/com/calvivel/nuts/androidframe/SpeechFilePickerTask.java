/*
 * Runnable dispatched by kind: 0 starts and 1 stops a SpeechRecognition target, while any other
 * kind treats the target as a path string for NutsFilePicker.nutsFileSelectPath.
 */
package com.calvivel.nuts.androidframe;

public final class SpeechFilePickerTask implements Runnable {
    private final int mKind;
    private final Object mTarget;

    public SpeechFilePickerTask(int mKind, Object target) {
        this.mKind = mKind;
        this.mTarget = target;
    }

    @Override
    public final void run() {
        switch(this.mKind){
            case 0:
                SpeechRecognition.runStartTask((SpeechRecognition) this.mTarget);
                break;
            case 1:
                SpeechRecognition.runStopTask((SpeechRecognition) this.mTarget);
                break;
            default:
                NutsFilePicker.nutsFileSelectPath((String) this.mTarget);
                break;
        }
    }
}
