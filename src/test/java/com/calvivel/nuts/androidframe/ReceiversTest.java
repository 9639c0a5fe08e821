/*
 * Exercises the headset and charger broadcast handlers, which forward state changes to the engine
 * as realdashHeadsetChanged or realdashChargingChanged calls recorded by NutsEngine.calls(). The
 * headset handler drops the first broadcast after it registers. The charger handler acts only when
 * the UsePowerReceiver setting is 1, and on connect it also starts NutsAndroidActivity, from the
 * application context when no activity is held.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Headset and charger. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Test
    public void headsetIgnoresTheFirstBroadcastAfterRegistering() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // State 1 right after launch is the skipped broadcast, so no call is recorded for it.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Launch.until(() -> true);
        assertFalse(NutsEngine.calls().stream().anyMatch(line -> line.startsWith("realdashHeadsetChanged")));
        // State 0 is the first broadcast passed on.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Launch.engineGot("realdashHeadsetChanged(0)"));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(Launch.engineGot("realdashHeadsetChanged(1)"));
    }

    @Test
    public void chargerWorksOnlyWithUsePowerReceiverAndRestartsTheApp() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        RealDashChargerReceiver charger = new RealDashChargerReceiver();
        charger.onReceive(activity, new Intent(Intent.ACTION_POWER_CONNECTED));
        // UsePowerReceiver is unset, so connecting the charger is ignored.
        assertFalse(NutsEngine.calls().stream().anyMatch(line -> line.startsWith("realdashChargingChanged")));

        activity.setSharedPreferencesValue("UsePowerReceiver", 1);
        // Cleared so the next started activity is the one the charger launches.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        charger.onReceive(activity, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(NutsEngine.calls().contains("realdashChargingChanged(1)"));
        assertEquals(NutsAndroidActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        charger.onReceive(activity, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(NutsEngine.calls().contains("realdashChargingChanged(0)"));

        // With no activity the app is started.
        NutsActivityContainer.setActivity(null);
        charger.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NutsAndroidActivity.class.getName(), start.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
