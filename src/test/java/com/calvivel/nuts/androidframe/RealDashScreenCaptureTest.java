/*
 * Drives screen recording end to end under Robolectric. A reflective helper calls the static
 * startRecording and stopRecording methods of RealDashScreenCapture, and the shadow application
 * shows which foreground service they started or stopped. The service is built by hand so its
 * notification can be read. The capture consent is answered through onActivityResult with a Binder
 * carrying a dynamic proxy as the projection. Two recordings run back to back to show each start
 * launches the service again, and a second test covers a denied microphone permission before
 * recording proceeds.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Screen recording with its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class RealDashScreenCaptureTest {
    @Test
    public void recordsTheScreenWithAForegroundNotification() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Cleared so getNextStartedService returns the capture service rather than anything
        // started during launch.
        shadowOf(activity.getApplication()).clearStartedServices();
        call("startRecording", "capture.mp4");

        Intent serviceIntent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RealDashScreenCaptureService.class.getName(), serviceIntent.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, which is where the
        // service posts the foreground notification that getLastForegroundNotification reads.
        RealDashScreenCaptureService service = Robolectric.buildService(RealDashScreenCaptureService.class, serviceIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Screen Capture", notification.extras.getString(Notification.EXTRA_TEXT));

        // startRecording asks for capture consent through startActivityForResult; its requestCode
        // is passed back below so the activity can match the result to that request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // The system's capture prompt answers with a projection.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    // Each proxied call returns by its return type: true for boolean, 0 for int,
                    // null for all others.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // attachInterface under the interface's descriptor makes a queryLocalInterface lookup on
        // this binder return the proxy itself, so no remote stub is involved.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder));
        call("stopRecording");
        assertTrue(shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("RealDashScreenCaptureService"));

        // A second recording runs its own foreground service again.
        call("startRecording", "second.mp4");
        assertEquals(RealDashScreenCaptureService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // The same binder answers the second consent request.
        request = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder));
        call("stopRecording");
        assertTrue(shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("RealDashScreenCaptureService"));
    }

    @Test
    public void withoutTheMicrophoneTheNextTryRecordsWithoutSound() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // Denied, so startRecording must ask for the microphone before it starts any service.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getApplication()).clearStartedServices();
        call("startRecording", "silent.mp4"); // asks for the microphone
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No service yet: the first call stops at the permission request.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        call("startRecording", "silent.mp4"); // refused
        assertEquals(RealDashScreenCaptureService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        call("stopRecording");
    }

    /**
     * Invokes the first declared method of RealDashScreenCapture with this name as a static method
     * (null target); overloads are not told apart, and an unknown name does nothing.
     */
    private static void call(String name, Object... args) throws Exception {
        for (Method method : RealDashScreenCapture.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
                return;
            }
        }
    }
}
