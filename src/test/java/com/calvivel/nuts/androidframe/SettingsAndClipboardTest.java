/*
 * Checks the activity's typed preference store and the clipboard helpers. Ints and strings share
 * one SharedPreferences file named after the bundle id plus ".Settings". A getter returns its
 * default when the key is missing or holds the other type. The clipboard counts only text clips,
 * and any other clip reads as empty.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndClipboardTest {
    @Test
    public void settingsAreKeptPerKindWithDefaults() {
        NutsAndroidActivity activity = Launch.activity();
        // Missing key: the default 7 comes back.
        assertEquals(7, activity.getSharedPreferencesValue("Speed", 7));
        activity.setSharedPreferencesValue("Speed", 120);
        activity.setSharedPreferencesValue("Unit", "km/h");
        assertEquals(120, activity.getSharedPreferencesValue("Speed", 7));
        assertEquals("km/h", activity.getSharedPreferencesValue("Unit", "mph"));
        assertEquals(3, activity.getSharedPreferencesValue("Unit", 3)); // a string read as int gives the default
        // Read straight from the backing file to show where the value is stored.
        assertEquals(120, activity.getSharedPreferences(NutsAndroidActivity.getBundleId() + ".Settings", Context.MODE_PRIVATE).getInt("Speed", 0));

        // An unset string reads as empty rather than null.
        assertEquals("", activity.getStringFromSharedPrefs("token"));
        activity.commitStringToSharedPrefs("token", "abc");
        assertEquals("abc", activity.getStringFromSharedPrefs("token"));
    }

    @Test
    public void clipboardTextRoundTripsAndNonTextClipsCountAsEmpty() {
        NutsAndroidActivity activity = Launch.activity();
        NutsActivityContainer.setClipboardText("copied");
        assertTrue(NutsActivityContainer.clipboardHasText());
        assertEquals("copied", NutsActivityContainer.getClipboardText());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A raw URI clip carries no text.
        clipboard.setPrimaryClip(ClipData.newRawUri("picture", Uri.parse("content://pictures/1")));
        assertFalse(NutsActivityContainer.clipboardHasText());
        assertEquals("", NutsActivityContainer.getClipboardText());
    }
}
