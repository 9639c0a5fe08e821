/*
 * Sets two activity flags to true, so the activity turns the screen on and shows above the lock
 * screen; neither flag is cleared here.
 */
package com.calvivel.nuts.androidframe;

/**
 * LockScreenCompat
 *
 * Helpers around Android API calls.
 */

public abstract class LockScreenCompat {
    /**
     * setTurnScreenOn
     */
    public static void enableTurnScreenOn(NutsAndroidActivity activity){
        activity.setTurnScreenOn(true);
    }

    /**
     * setShowWhenLocked
     */
    public static void enableShowWhenLocked(NutsAndroidActivity activity){
        activity.setShowWhenLocked(true);
    }
}
