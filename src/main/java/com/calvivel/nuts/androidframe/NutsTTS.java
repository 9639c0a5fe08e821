package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/*

NUTS Text To Speech manager class that offers interface to create/destroy and speak/cancel speech via Android TTS system.
 */
public class NutsTTS {
    private static final String TAG = "NUTS-TTS";
    private static int LOG = 0;
    private static TextToSpeech mSpeech;
    private static boolean mInitialized = false;
    private static String mSpeakAfterInit;
    /**
     * Only the last text given before init is kept; earlier ones are overwritten and never spoken.
     */
    private static float mSpeakAfterInitPitch = 1.0f;

    /*
    Restart speech. Just speak any single character to let the engine know we are canceling.
    */
    public static void cancelAll() {
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                if (LOG == 1) Log.d(TAG, "cancelAll");
                // QUEUE_FLUSH drops everything that is queued, and the one-letter text is then
                // spoken in its place.
                mSpeech.speak("A", TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }
    /*
    Init speech engine.
    */
    public static void create(String welcome) {
        if (mSpeech == null) {
            Context context = NutsActivityContainer.getActivity();
            // The application context is used so the engine does not hold the activity after it is
            // destroyed.
            mSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Only ERROR is treated as failure, and mInitialized then stays false. Later
                    // speak calls keep overwriting the pending text and nothing is spoken.
                    if (status != TextToSpeech.ERROR) {
                        if (LOG == 1) Log.d(TAG, "create done");
                        mInitialized = true;
                        if (mSpeakAfterInit != null) {
                            speak(mSpeakAfterInit, mSpeakAfterInitPitch);
                            mSpeakAfterInit = null;
                        }
                    }
                    else {
                        if (LOG == 1) Log.e(TAG, "create ERROR: status=" + status);
                    }
                }
            });
        }
    }
    /*
    Shutdown speech engine.
    */
    public static void destroy() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
            if (LOG == 1) Log.d(TAG, "destroy done");
        }
        // This is reset even when no engine exists, so speak queues text until create runs again.
        mInitialized = false;
    }
    /*
    Check if engine is currently playing anything.
    */
    public static boolean isSpeaking() {
        if (mSpeech != null) {
            return mSpeech.isSpeaking();
        }
        else {
            return false;
        }
    }
    /*
    Ask engine to speak the given text. Before the engine is initialized, the text is kept and spoken once init is done.
    */
    public static void speak(String text, float pitch) {
        if (!mInitialized) {
            mSpeakAfterInit = text;
            mSpeakAfterInitPitch = pitch;
        }
        else {
            if (mSpeech != null) {
                // Texts of zero or one character are ignored, so single-letter output such as the
                // cancel marker is never spoken through here.
                if (text.length() > 1) {
                    mSpeech.setPitch(pitch);
                    // QUEUE_ADD appends after anything already speaking instead of interrupting
                    // it.
                    mSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                    if (LOG == 1) Log.d(TAG, "speaking text: " + text);
                }
            }
        }
    }
    /*
    Stop any speech that is currently using Android TTS.
    */
    public static void stop() {
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                if (LOG == 1) Log.d(TAG, "stopping speech");
                mSpeech.stop();
            }
        }
    }
}
