package com.calvivel.nuts.androidframe;

import j.a0_2;

import j0.c0_2;

import n.d0_2;
import n.z_2;

/**
 * Runnable dispatched by kind: 0 toggles the video player, any other value sets the c0_2 player
 * flag.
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
            default:
                boolean enabled = this.enabled;
                c0_2 wrapper = (c0_2) this.target;
                wrapper.getClass();
                int ignored = a0_2.a;
                d0_2 player = wrapper.c.a;
                // Event 23 is sent only when the flag actually changes.
                if (player.T != enabled) {
                    player.T = enabled;
                    z_2 event = new z_2(enabled);
                    player.l.e(23, event);
                    return;
                }
                return;
        }
    }
}
