/*
 * Manages speech recognizers keyed by an integer id and reports their events to native code.
 * createInstance asks once for RECORD_AUDIO, caches the audio manager and posts creation to the UI
 * thread, where the instance is stored in a shared map with a locale chosen from a two-letter
 * code. start and stop look up the id and post start or stop tasks to the UI thread; the
 * recognizer is built lazily on start and destroyed on stop. A RecognitionListener forwards
 * status, RMS and results through the native callbacks.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * SpeechRecognition
 *
 * Speech recognizer based on Android speech recognition intent.
 *
 * Notes: Speech recognition requires the Android.RECORD_AUDIO permission.
 */

@SuppressWarnings("SpellCheckingInspection")
public class SpeechRecognition {
    private static final String TAG = "NUTS-SR";
    private static final int LOG = 0;
    /**
     * Shared by every instance and set only by createInstance; startRecognition reads it, so an
     * instance must come from createInstance before it is started.
     */
    private static AudioManager mAudioManager;
    /**
     * Set after the first request, so RECORD_AUDIO is requested at most once per process even when
     * later creations still lack the permission.
     */
    private static boolean askedPermission = false;

    // Instance ID
    private final int mInstanceId;
    /**
     * Instances by id; only createInstanceOnUiThread adds entries and destroyInstance removes
     * them, while start and stop ignore ids that are absent.
     */
    private static final SparseArray<SpeechRecognition> mapInstances = new SparseArray<>();

    /**
     * Created lazily by startRecognition and nulled by stopRecognition and destroy, so a start
     * after a stop builds a new recognizer.
     */
    private SpeechRecognizer mSpeechRecognizer = null;
    /**
     * Newest partial transcript, cleared by start_int, stop_int and stopRecognition; it serves as
     * the fallback when no final match arrives.
     */
    private String mPartialResults;

    // Language preference
    public String languagePreference = "en";  // Defaults to "en" which maps to "en-US"

    // Rms changed event
    private native static void nutsSpeechRms(int id, float rmsMillis);

    /**
     * Status 1 is sent from onReadyForSpeech; status 0 is sent on every error and when
     * stopRecognition releases a recognizer.
     */
    private native static void nutsSpeechStatus(int id, int status);

    private native static void nutsSpeechInit(int id, boolean supported);

    /**
     * With partial false the result is final and may be null after an error.
     */
    private native static void nutsSpeechResult(int id, boolean partial, String result);

    /**
     * A new listener is attached to each recognizer built in startRecognition, and every callback
     * reports under the outer instance's id.
     */
    public class listener implements RecognitionListener {
        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            nutsSpeechStatus(mInstanceId, 0);

            // A speech timeout or any error other than no-match sends a null final result and
            // posts a stop. On ERROR_NO_MATCH the last partial text is sent with partial true and
            // no stop is posted, so the recognizer stays allocated.
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                nutsSpeechResult(mInstanceId, false, null);
                stop_int();
            } else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                //Use partial results
                nutsSpeechResult(mInstanceId, true, mPartialResults);
            } else {
                // Any other error: no result, stop listening
                nutsSpeechResult(mInstanceId, false, null);
                stop_int();
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Rebuilt on each callback, so it holds only the newest top alternative: partials
            // "hel" then "hello" leave "hello", and an empty or missing list leaves "".
            mPartialResults = "";

            ArrayList<String> matchesList = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if ((matchesList != null) && (matchesList.size() > 0)) {
                mPartialResults = mPartialResults + matchesList.get(0);
            }
            nutsSpeechResult(mInstanceId, true, mPartialResults);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            nutsSpeechStatus(mInstanceId, 1);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matchesList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // First or default alternative
            String txt = "";
            if ((matchesList != null) && (matchesList.size() > 0)) {
                txt = txt + matchesList.get(0);
            }
            // Example: results ["turn left", "turn lift"] give "turn left"; a missing or empty
            // list, or an empty top alternative, falls back to the last partial text, which may
            // itself be empty.
            if (txt.isEmpty()) {
                txt = mPartialResults;
            }
            nutsSpeechResult(mInstanceId, false, txt);

            // Posts the stop to the UI thread, where the recognizer is cancelled and destroyed, so
            // the next start creates a fresh one.
            stop_int();
        }

        @Override
        public void onRmsChanged(float rmsDB) {
            // Passes the platform's dB level through unchanged.
            nutsSpeechRms(mInstanceId, rmsDB);
        }
    }

    public static void runStartTask(SpeechRecognition sr) {
        sr.startRecognition();
    }

    /**
     * Reached from AudioFocusTask, which createInstance posts to the UI thread.
     */
    public static void runCreateTask(int id, String language) {
        createInstanceOnUiThread(id, language);
    }

    public static void runStopTask(SpeechRecognition sr) {
        sr.stopRecognition();
    }

    //
    // Constructor
    //

    public SpeechRecognition(int id) {
        mInstanceId = id;
    }

    /**
     * Create an instance of the speech recognizer.
     */
    public static void createInstance(int id, String language) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        final String[] permissions = new String[]{ Manifest.permission.RECORD_AUDIO};

        //Check for permissions
        if (!NutsActivityContainer.hasPermissions(permissions)) {
            if (askedPermission == false) {
                NutsActivityContainer.requestAppPermissions(false, permissions);
                askedPermission = true;
            }
        }

        // Cache the audio manager; the recognizer itself is created on the UI thread
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }

        // Creation is posted rather than run here, so nutsSpeechInit arrives later on the UI
        // thread, and it goes ahead even while RECORD_AUDIO is still missing.
        activity.runOnUiThread(new AudioFocusTask(id, language));
    }

    /**
     * Destroys an existing instance of the speech recognizer
     *
     * @param id instance number.
     */
    public static void destroyInstance(int id) {
        // Exceptions from destroy are swallowed so the id is still removed; an absent id is a
        // no-op.
        SpeechRecognition sr = mapInstances.get(id);
        if (sr != null) {
            try{
                sr.destroy();
            } catch (Exception err) {
            }
        }
        mapInstances.remove(id);
    }

    private static void createInstanceOnUiThread(int id, String language) {
        // Remove previous instances, if any
        SpeechRecognition sr = mapInstances.get(id);
        // Recreating an existing id releases the old recognizer first, so the id maps to a single
        // live instance.
        if (sr != null){
            // In case we are running it
           destroyInstance(id);
        }

        sr = new SpeechRecognition(id);
        // When recognition is unavailable the new instance is not stored, so later start and stop
        // calls for this id do nothing.
        if (sr.isSupported() == false) {
            nutsSpeechInit(id, false);
        } else {
            mapInstances.put(id, sr);

            // Language
            String preference;
            // Matching is exact and case-sensitive: "fr" gives "fr-FR", while "FR" or "ja" fall to
            // the default "en-US".
            switch (language) {
                case "en" -> preference = "en-US";
                case "es" -> preference = "es-ES";
                case "fr" -> preference = "fr-FR";
                case "pt" -> preference = "pt-PT";
                case "it" -> preference = "it-IT";
                case "de" -> preference = "de-DE";
                case "nl" -> preference = "nl-NL";
                case "ru" -> preference = "ru-RU";
                case "tr" -> preference = "tr-TR";
                case "ar" -> preference = "ar-AE";
                case "zh" -> preference = "zh-Hans";
                case "sv" -> preference = "sv-SE";
                case "fi" -> preference = "fi-FI";
                case "cs" -> preference = "cs-CZ";
                case "pl" -> preference = "pl-PL";
                case "hu" -> preference = "hu-HU";
                default -> preference = "en-US";
            }
            sr.languagePreference = preference;
            // Done
            nutsSpeechInit(id, true);
        }
    }

    /**
     * Start the listener.
     */
    private void startRecognition() {
        // Android context
        Context context = NutsActivityContainer.getActivity();

        // Reused across starts until a stop nulls it; the listener is attached once, when the
        // recognizer is built.
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            mSpeechRecognizer.setRecognitionListener(new listener());
        }

        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Choose dictation mode
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePreference);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Up to five alternatives are requested, but the listener only ever uses the first.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);

        // Mute the music stream while listening starts and restore the previous volume a second later.
        int volumeCache = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: music at volume 7 drops to 0 now and returns to 7 after 1000 ms, overriding any
        // change made in between.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // new Handler() binds to the calling thread's looper; this runs from a task posted to the
        // UI thread, which has one.
        Handler handler = new Handler();
        handler.postDelayed(() -> mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCache, 0), 1000);

        // Exceptions from startListening are swallowed, so a failed start produces no status or
        // result.
        try {
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.startListening(recognizerIntent);
            }
        } catch (Exception err) {}
    }

    /**
     * Stop recognition
     */
    private void stopRecognition() {
        mPartialResults = "";

        // With no recognizer, stopping only clears the partial text and sends no status.
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.cancel();
                // If cancel or destroy throws, the field keeps the old recognizer, which the next
                // start reuses; status 0 is sent either way.
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            } catch (Exception err) {
            }
            nutsSpeechStatus(mInstanceId, 0);
        }
    }

    /**
     * Start Recognition
     * @param id instance number
     */
    public static void start(int id) {
        // Ids with no stored instance are ignored.
        SpeechRecognition sr = mapInstances.get(id);
        if (sr != null) {
            sr.start_int();
        }
    }

    /**
     * Stop Recognition
     * @param id instance number
     */
    public static void stop(int id) {
        SpeechRecognition sr = mapInstances.get(id);
        if (sr != null) {
            sr.stop_int();
        }
    }

    /**
     * Destroys the speech recognizer instance.
     */
    public void destroy (){
        // Unlike stopRecognition, this neither cancels first nor reports a status.
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            } catch (Exception err) {}
        }
    }

    /**
     * Returns TRUE if the device supports speech recognition
     * @return true/false
     */
    public boolean isSupported() {
        // Uses the current activity as the context, so an activity must be present.
        Context context = NutsActivityContainer.getActivity();
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void start_int() {
        Activity activity = NutsActivityContainer.getActivity();

        // Cleared before posting, so a stale transcript from an earlier session is never used as a
        // fallback.
        mPartialResults = "";

        if(activity != null) {
            // Kind 0 makes SpeechFilePickerTask call runStartTask on the UI thread; with no
            // activity the start is silently dropped.
            activity.runOnUiThread(new SpeechFilePickerTask(0, this));
        }
    }

    public void stop_int() {
        mPartialResults = "";

        Activity activity = NutsActivityContainer.getActivity();
        if(activity != null) {
            // Kind 1 routes to stopRecognition on the UI thread; with no activity only the partial
            // text is cleared.
            activity.runOnUiThread(new SpeechFilePickerTask(1, this));
        }
    }
}
