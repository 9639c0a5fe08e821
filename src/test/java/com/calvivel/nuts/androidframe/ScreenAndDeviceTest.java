/*
 * Checks the screen, brightness, volume and device facts reported by NutsScreenInfo,
 * NutsActivityContainer and the activity under fixed Robolectric qualifiers. Percent values are
 * scaled against the system's own range: brightness against 0 to 255, volume against the stream
 * maximum. Writing brightness needs the write-settings app op; without it, the call only opens the
 * system settings screen. Battery level comes from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screen and sound, device facts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndDeviceTest {
    @Test
    @Config(qualifiers = "w400dp-h800dp-port-xhdpi")
    public void screenAndSound() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        assertEquals(800, NutsScreenInfo.getWidthPixels());
        assertEquals(1600, NutsScreenInfo.getHeightPixels());
        assertEquals(320f, NutsScreenInfo.getPPI(), 0.01f);
        // The diagonal in inches is sqrt(800² + 1600²) = 1788.85 pixels over 320 ppi, about 5.59.
        assertEquals(Math.sqrt(800 * 800 + 1600 * 1600) / 320, NutsScreenInfo.getScreenSize(), 0.01);
        assertTrue(NutsActivityContainer.isScreenOn());

        NutsActivityContainer.setKeepScreenOn(false);
        Launch.until(() -> true);
        assertFalse(NutsAndroidActivity.getView().getKeepScreenOn());
        NutsActivityContainer.lockScreenOrientation();
        // Locking keeps the current orientation, which is portrait under these qualifiers.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        Settings.System.putInt(activity.getContentResolver(), "screen_brightness", 128);
        // 128 of 255 reads as about 50.2 percent.
        assertEquals(128 / 255f * 100, NutsActivityContainer.getScreenBrightness(), 0.01f);
        // Without write access the first call only asks for it.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        NutsActivityContainer.setScreenBrightness(20);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Still 50.2: the refused write changed nothing.
        assertEquals(128 / 255f * 100, NutsActivityContainer.getScreenBrightness(), 0.01f);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        NutsActivityContainer.setScreenBrightness(20);
        Launch.until(() -> true);
        assertEquals(20f, NutsActivityContainer.getScreenBrightness(), 0.01f);
        // 20 percent of 255 is 51, and 51 / 255 reads back as 20.
        assertEquals(51, Settings.System.getInt(activity.getContentResolver(), "screen_brightness", 0));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        NutsActivityContainer.setAudioVolume(50);
        // 50 percent of a maximum of 15 is 7.5, rounded down to 7, which reads back as 46.67
        // percent.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7 / 15f * 100, NutsActivityContainer.getAudioVolume(), 0.01f);

        NutsActivityContainer.setActivity(null);
        NutsActivityContainer.setScreenBrightness(30); // no activity: nothing to change
        // Without an activity the write is skipped and 20 stays.
        assertEquals(20f, NutsActivityContainer.getScreenBrightness(), 0.01f);
    }

    @Test
    public void deviceFacts() {
        NutsAndroidActivity activity = Launch.activity();
        assertEquals(Build.VERSION.SDK_INT, NutsActivityContainer.getApiLevel());
        assertEquals("en", NutsActivityContainer.getLocaleCode());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NutsActivityContainer.getDeviceId());
        assertEquals(Build.MODEL, NutsActivityContainer.getDeviceName());
        // With no launch parameters the result is an empty string, not null.
        assertEquals("", NutsActivityContainer.getLaunchParams());
        // The path is the first external files directory with a trailing slash.
        assertEquals(activity.getExternalFilesDirs(null)[0].getAbsolutePath() + "/", NutsActivityContainer.getExternalStoragePath());
        assertTrue(NutsActivityContainer.getUserDownloadsPath().endsWith("/"));

        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(40, activity.getBatteryLevel());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Plugged into AC power adds 100 to the level, so 40 becomes 140.
        assertEquals(140, activity.getBatteryLevel());
    }
}
