/*
 * Sets window layout params so the window's content may extend into display cutout areas on the
 * short edges of the screen.
 */
package com.calvivel.nuts.androidframe;

import android.view.WindowManager;

/**
 * DisplayCutoutCompat
 *
 * Helpers around Android API calls.
 */

public abstract class DisplayCutoutCompat {
    /**
     * layoutInDisplayCutoutMode()
     */
    public static void enableDisplayCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
