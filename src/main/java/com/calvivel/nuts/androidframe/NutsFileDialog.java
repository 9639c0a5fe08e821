package com.calvivel.nuts.androidframe;

import android.app.Activity;

/**
 * In-app file and folder chooser.
 */
public class NutsFileDialog extends Activity {
}
