/*
 * Reports the full display size in pixels, its average pixel density and its diagonal in inches.
 * All four values are computed together from the current activity's default display and cached in
 * static fields.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class NutsScreenInfo {
    private static final String TAG = "NUTS-SI";
    private static int LOG = 1;
    private static int screenWidthPixels;
    private static int screenHeightPixels;
    private static float screenSizeInches;
    private static float screenPPI;

    public static int getWidthPixels() {
        // Zero means not yet computed, so the first getter call fills all four values at once.
        if (screenWidthPixels == 0) {
            initScreenInfo();
        }
        return screenWidthPixels;
    }

    public static int getHeightPixels() {
        if (screenHeightPixels == 0) {
            initScreenInfo();
        }
        return screenHeightPixels;
    }

    public static float getScreenSize() {
        if (screenSizeInches == 0) {
            initScreenInfo();
        }
        return screenSizeInches;
    }

    public static float getPPI() {
        if (screenPPI == 0) {
            initScreenInfo();
        }
        return screenPPI;
    }

    private static void initScreenInfo() {
        Activity activity = NutsActivityContainer.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // getRealMetrics measures the whole display, including the areas that system bars cover.
        display.getRealMetrics(displayMetrics);

        screenWidthPixels = displayMetrics.widthPixels;
        screenHeightPixels = displayMetrics.heightPixels;
        screenPPI = (displayMetrics.xdpi + displayMetrics.ydpi) * 0.5f;

        // The pixel diagonal is divided by the density; for example, 1080 by 2400 at 400 ppi gives
        // about 2632 / 400 = 6.58 inches.
        screenSizeInches = (float) Math.sqrt(screenWidthPixels * screenWidthPixels + screenHeightPixels * screenHeightPixels) / screenPPI;
    }
}
