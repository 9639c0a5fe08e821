package com.calvivel.nuts.androidframe;

import n.a0_2;
import n.d0_2;

/**
 * Kind 0 creates a speech instance; kind 1 handles an audio focus change for the player.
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

    public AudioFocusTask(n.b_2 value, int focusChange) {
        this.mKind = 1;
        this.mTarget = value;
        this.mValue = focusChange;
    }

    @Override
    public final void run() {
        switch (this.mKind) {
            case 0:
                SpeechRecognition.runCreateTask(this.mValue, (String) this.mTarget);
                return;
            default:
                n.c_2 focusManager = ((n.b_2) this.mTarget).b;
                focusManager.getClass();
                // The values match AudioManager focus changes: -3 is duck, -2 a transient loss, -1
                // a full loss, and 1 a gain.
                switch (this.mValue) {
                    case -3:
                        focusManager.b(4);
                        return;
                    case -2: {
                        a0_2 playerControl = focusManager.c;
                        if (playerControl != null) {
                            d0_2 player = playerControl.a;
                            // On a transient loss the player is paused without giving up focus.
                            player.A(0, 1, player.m());
                        }
                        focusManager.b(3);
                        return;
                    }
                    case -1: {
                        a0_2 playerControl = focusManager.c;
                        if (playerControl != null) {
                            d0_2 player = playerControl.a;
                            player.A(-1, 2, player.m());
                        }
                        // On a full loss focus is also given up.
                        focusManager.a();
                        focusManager.b(1);
                        return;
                    }
                    // 0 and any unknown value are only logged.
                    case 0:
                    default:
                        a0.d_2.m("Unknown focus change type: ", "AudioFocusManager", this.mValue);
                        return;
                    case 1: {
                        focusManager.b(2);
                        a0_2 playerControl = focusManager.c;
                        if (playerControl != null) {
                            d0_2 player = playerControl.a;
                            player.A(1, 1, player.m());
                        }
                        return;
                    }
                }
        }
    }
}
