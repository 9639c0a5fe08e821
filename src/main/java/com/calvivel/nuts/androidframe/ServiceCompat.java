/*
 * Wraps three platform calls: releasing an audio focus request, registering a broadcast receiver
 * on the activity, and starting a foreground service.
 */
package com.calvivel.nuts.androidframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * ServiceCompat
 *
 * Helpers around Android API calls.
 */

public abstract class ServiceCompat {
    /**
     * The request passed here should be the same AudioFocusRequest object that was used to gain
     * focus.
     */
    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * registerReceiverCompat()
     *
     * Registers the receiver with the Context.RECEIVER_EXPORTED flag.
     */
    public static void registerReceiverCompat(NutsAndroidActivity activity, BroadcastReceiver receiver, IntentFilter intentFilter) {
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver, not only
        // broadcasts from this app.
        activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Starts the foreground service
     */
    public static void startForegroundService (NutsAndroidActivity activity, Intent service){
        activity.startForegroundService(service);
    }
}
