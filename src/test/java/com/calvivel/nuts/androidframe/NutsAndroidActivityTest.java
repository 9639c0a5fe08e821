/*
 * Robolectric test that walks NutsAndroidActivity through create, start, resume, pause, stop and
 * destroy, checking at each step the lines the engine recorded and the platform state left behind.
 * setUp clears the engine's record so the awaited lines come only from this launch.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/** Launch and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class NutsAndroidActivityTest {
    @Before
    public void setUp() {
        NutsEngine.reset();
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The boot counter in the boot preferences before launch; one launch must raise it by
        // exactly one.
        int boots = app.getSharedPreferences("boot", Context.MODE_PRIVATE).getInt("boot", 0);
        ActivityController<NutsAndroidActivity> controller = Robolectric.buildActivity(NutsAndroidActivity.class);
        NutsAndroidActivity activity = controller.create().start().resume().get();

        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof NutsAndroidFrameView);
        assertEquals(boots + 1, app.getSharedPreferences("boot", Context.MODE_PRIVATE).getInt("boot", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The launch asks for permissions with request code 245345, and Bluetooth connect is among
        // them.
        assertEquals(245345, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.BLUETOOTH_CONNECT"));
        assertNotNull(NutsEngine.await("nutsNetworkStateChanged(", 0));
        assertNotNull(NutsEngine.await("nutsFocusChanged(1)", 5000));
        // The first argument of nutsAppPause goes from 0 while resumed to 1 after pause.
        assertNotNull(NutsEngine.await("nutsAppPause(0, 1)", 5000));

        activity.onBackPressed();
        // Back must not finish the activity.
        assertFalse(activity.isFinishing());

        controller.pause();
        assertNotNull(NutsEngine.await("nutsAppPause(1, 1)", 5000));
        controller.stop();
        assertNotNull(NutsEngine.await("nutsFocusChanged(0)", 5000));
        controller.destroy();
        assertTrue(NutsEngine.calls().contains("nutsActivityDeleted()"));
        // Destroy must clear the container's activity and unregister its wifi state receiver from
        // the application.
        assertNull(NutsActivityContainer.getActivity());
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(wrapper.getBroadcastReceiver() instanceof NutsActivityContainer.WifiStateReceiver);
    }
}
