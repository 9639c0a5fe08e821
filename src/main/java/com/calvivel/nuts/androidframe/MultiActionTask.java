/*
 * Runnable holding an untyped target, param and extra; for kind 0 it casts them to a video player,
 * an activity and a string and opens the video through NutsVideoPlayer.runOpenTask, and other
 * kinds do nothing.
 */
package com.calvivel.nuts.androidframe;

public final class MultiActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object param;
    public final Object extra;

    public MultiActionTask(Object target, Object param, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.param = param;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NutsVideoPlayer.runOpenTask((NutsVideoPlayer) this.target, (NutsAndroidActivity) this.param, (String) this.extra);
                return;
        }
    }
}
