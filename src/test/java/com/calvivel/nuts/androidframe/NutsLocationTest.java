/*
 * Checks how NutsLocation reports GPS state and fixes to the engine. Without location permission,
 * starting GPS leaves status 0. With permission and an enabled provider it begins looking for a
 * fix. Simulated fixes arrive as nutsLocationUpdate calls carrying speed, latitude, longitude,
 * altitude and time. An inaccurate fix and a disabled provider both resend the last good position
 * with zero speed and zero time, and disabling also shows an alert dialog.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** GPS fixes to the engine. */
@RunWith(RobolectricTestRunner.class)
public class NutsLocationTest {
    @Test
    public void accurateFixesReachTheEngineAndADisabledProviderAsks() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        NutsLocation.startGps();
        assertEquals(0, NutsLocation.getStatus()); // no permission

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the second startGps, so this start reaches the
        // searching status instead of stopping at a disabled provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NutsLocation.startGps();
        Launch.until(() -> true);
        assertEquals(6, NutsLocation.getStatus()); // looking for a fix

        shadowOf(locations).simulateLocation(fix(60.1, 24.9, 50f, 12f));
        // A 50 m accuracy is accepted, so the engine gets the fix as fix() built it: speed 12, the
        // coordinates, altitude 10 and time 5000.
        assertTrue(Launch.engineGot("nutsLocationUpdate(12, 60.1, 24.9, 10, 5000)"));
        assertEquals(1, NutsLocation.getStatus());
        // A fix worse than 100 m repeats the last good position, still and without time.
        NutsEngine.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // updates are at least 1 s apart
        shadowOf(locations).simulateLocation(fix(61.0, 25.0, 150f, 30f));
        // An accuracy of 150 m is worse than 100 m, so the new position 61.0, 25.0 is never sent;
        // only the previous one is repeated.
        assertTrue(Launch.engineGot("nutsLocationUpdate(0, 60.1, 24.9, 10, 0)"));

        NutsEngine.reset();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Switching the provider off is enough to resend the last position; no new fix is
        // simulated here.
        assertTrue(Launch.engineGot("nutsLocationUpdate(0, 60.1, 24.9, 10, 0)"));
        assertEquals(4, NutsLocation.getStatus());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Builds a GPS fix with altitude fixed at 10 and time at 5000, so only position, accuracy and
     * speed vary between calls. Its elapsed realtime is the current clock.
     */
    private static Location fix(double latitude, double longitude, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(10);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(5000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
