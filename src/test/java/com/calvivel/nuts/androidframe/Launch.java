package com.calvivel.nuts.androidframe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvivel.nuts.engine.NutsEngine;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the launched app and waiting for what it does on other threads. */
final class Launch {
    private Launch() {}

    /** A launched NutsAndroidActivity, with the engine's lines forgotten. */
    static NutsAndroidActivity activity() {
        // Reset first, so lines from an earlier launch cannot satisfy later checks.
        NutsEngine.reset();
        return Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
    }

    /** Runs the main looper, moving the clock on, until the condition holds; false after 10 s. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, separate from the looper's clock, which moves 10 ms per pass.
        long end = System.currentTimeMillis() + 10000;
        // A condition that already holds returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Runs due main-looper work and moves its clock 10 ms; the sleep gives other threads
            // time to act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return true;
    }

    /** Whether the engine received a line that starts with prefix, running the main looper meanwhile. */
    static boolean engineGot(String prefix) throws InterruptedException {
        return engineGot(prefix, "");
    }

    /** The same for a line that also ends with suffix. */
    static boolean engineGot(String prefix, String suffix) throws InterruptedException {
        return until(() -> NutsEngine.calls().stream().anyMatch(line -> line.startsWith(prefix) && line.endsWith(suffix)));
    }
}
