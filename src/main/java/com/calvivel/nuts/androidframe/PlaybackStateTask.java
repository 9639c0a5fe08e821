/*
 * Runnable that, for kind 0, casts its target to a video player and passes the stored flag to
 * NutsVideoPlayer.runToggleTask; any other kind returns without effect, and each task carries one
 * fixed request.
 */
package com.calvivel.nuts.androidframe;

/**
 * Runnable dispatched by kind: 0 toggles the video player.
 */
public final class PlaybackStateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public PlaybackStateTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NutsVideoPlayer.runToggleTask((NutsVideoPlayer) this.target, this.enabled);
                return;
        }
    }
}
