/*
 * Starts other apps and system screens from NutsAndroidActivity and NutsActivityContainer and
 * checks the intents Robolectric records. It then checks permission requests and the two ways of
 * showing a message. Each step reads the next started activity, so the calls must stay in this
 * order. Some starts land on the application rather than the activity and are read from there.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Other apps, permissions and messages. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    @Test
    public void intentsForOtherApps() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // Starts made while launching are cleared, so the first one read is the share chooser.
        shadowOf(activity).clearNextStartedActivities();

        activity.shareText("Share", "Trip", "120 km", "");
        // The share intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT
        // extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("120 km", share.getStringExtra(Intent.EXTRA_TEXT));

        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        apk.createNewFile();
        // The apk sits in the app's external files folder, which is why the expected content uri
        // uses the external_files path of the app's provider.
        activity.installUpdate(apk.getPath());
        Launch.until(() -> true);
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calvivel.nuts.androidframe.provider/external_files/update.apk", install.getData().toString());
        // The read grant lets the installing app open the content uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.openAppRating();
        Launch.until(() -> true);
        // The rating page addresses this package by its id.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openNavigator("Helsinki");
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=Helsinki", navigate.getDataString());
        // The navigation intent is pinned to the maps package rather than left open to any
        // handler.
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        activity.watchYoutubeVideo("https://youtu.be/x");
        assertEquals("https://youtu.be/x", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openWebPopup("https://example.org/help");
        Launch.until(() -> true);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup's content view holds the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());

        assertFalse(NutsActivityContainer.launchApp("other.app")); // not from API 30
        assertFalse(NutsActivityContainer.minimizeApp("other.app"));
        // With an empty name, both minimize and restore return true, and restore starts
        // NutsAndroidActivity, as checked next.
        assertTrue(NutsActivityContainer.minimizeApp(""));
        assertTrue(NutsActivityContainer.restoreApp(""));
        assertEquals(NutsAndroidActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        ShadowEnvironment.addExternalDir("storage");
        // The all-files operation is set to errored for this uid and package. The app therefore
        // lacks that access, and the request opens the matching settings screen.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        NutsActivityContainer.requestAllFilesPermission();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsAndMessages() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // Nothing has been granted yet in this test, so the camera check is false.
        assertFalse(NutsActivityContainer.hasPermissions(Manifest.permission.CAMERA));
        NutsActivityContainer.requestAppPermissions(true, Manifest.permission.CAMERA);
        // Exactly one permission, the camera, is asked for.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(NutsActivityContainer.hasPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        // With both camera and audio granted, the camera request returns true.
        assertTrue(NutsActivityContainer.requestCameraPermissions());

        activity.showMessage("Saved");
        activity.showMessage2("Connected");
        Launch.until(() -> true);
        // showMessage goes to the engine, while showMessage2 shows a toast.
        assertTrue(Launch.engineGot("nutsShowMessage(\"Saved\")"));
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }
}
