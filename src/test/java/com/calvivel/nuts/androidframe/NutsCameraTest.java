/*
 * Drives NutsVideoPlayer against a Robolectric camera service. The first test registers a front
 * and a back camera and grants the permissions. It then opens the camera source, checks that the
 * engine is told, and records a clip and stops it. The second test grants no permissions and
 * checks that create fails and that the permission dialog is asked for only once. Each engine call
 * is matched by its text, and the last create argument (61, 62, 63) is echoed there as the player
 * id.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Camera preview and recording through NutsVideoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class NutsCameraTest {
    @Test
    public void cameraPreviewsAndRecords() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // Both permissions are granted before anything opens, so neither create nor startRecording
        // finds a permission missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The front camera is registered under id "0" and the back camera under id "1".
        shadowOf(cameras).addCamera("0", front);
        shadowOf(cameras).addCamera("1", back);

        NutsVideoPlayer player = new NutsVideoPlayer();
        assertTrue(player.create("CAMERA", 5, 1280, 720, 61));
        assertTrue(Launch.engineGot("nutsVideoInit(61, true)"));
        // The width reported is the 1280 that was asked for in create.
        assertEquals(1280, player.getVideoWidth());
        assertTrue(player.canRecord());

        File clip = new File(activity.getFilesDir(), "clip.mp4");
        player.startRecording(clip.getPath(), 30, false);
        // Recording is awaited rather than read once, because the flag is only expected to turn
        // true some time after startRecording.
        assertTrue(Launch.until(player::isRecording));
        player.stop();
        assertTrue(Launch.engineGot("nutsVideoRecordingStopped(61)"));
        assertFalse(player.isRecording());
        player.destroy();
    }

    @Test
    public void withoutPermissionsCreateFailsAndAsksOnce() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // The asked-once flag is static, so it is set back to false through reflection before the
        // first create. Otherwise an earlier request in the same run could suppress the request
        // checked below.
        Field asked = NutsActivityContainer.class.getDeclaredField("mAskedCameraPermission");
        asked.setAccessible(true);
        asked.set(null, false);

        assertFalse(new NutsVideoPlayer().create("CAMERA", 5, 640, 480, 62));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(new NutsVideoPlayer().create("CAMERA", 5, 640, 480, 63));
        // The same request object proves that the second failing create made no new permission
        // request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
