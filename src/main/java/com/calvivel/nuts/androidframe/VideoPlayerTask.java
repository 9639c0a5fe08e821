/*
 * Runnable that drives one video player through NutsVideoPlayer's static tasks: kind 0 starts it,
 * kind 1 stops it, and any other kind releases it.
 */
package com.calvivel.nuts.androidframe;

public final class VideoPlayerTask implements Runnable {
    public final int kind;
    public final NutsVideoPlayer player;

    public VideoPlayerTask(NutsVideoPlayer nutsVideoPlayer, int kind) {
        this.kind = kind;
        this.player = nutsVideoPlayer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NutsVideoPlayer.runStartTask(this.player);
                return;
            case 1:
                NutsVideoPlayer.runStopTask(this.player);
                return;
            // Every kind other than 0 and 1, negative values included, releases the player.
            default:
                NutsVideoPlayer.runReleaseTask(this.player);
                return;
        }
    }
}
