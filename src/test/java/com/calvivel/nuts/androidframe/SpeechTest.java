/*
 * Drives NutsTTS and SpeechRecognition against Robolectric's speech shadows. Text given to NutsTTS
 * before the engine's init callback is held and spoken on a successful init. Later text is added
 * to the queue, and destroy shuts the engine down and drops anything pending. Recognition checks
 * for a recognition service when an instance is created. It reports each listener event to the
 * engine as a nutsSpeech call tagged with the instance id.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** Text to speech and speech recognition. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Test
    public void textToSpeechSpeaksAfterInit() {
        Launch.activity();
        NutsTTS.destroy();
        NutsTTS.create("welcome");
        NutsTTS.speak("first", 1f);
        NutsTTS.speak("queued", 1.5f); // only the last text before init is kept
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until onInit.
        assertNull(shadowOf(tts).getLastSpokenText());
        // A successful init speaks the held text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("queued"), shadowOf(tts).getSpokenTextList());

        NutsTTS.speak("A", 1f); // one letter is not spoken
        NutsTTS.speak("Speed limit", 1f);
        assertEquals(Arrays.asList("queued", "Speed limit"), shadowOf(tts).getSpokenTextList());
        // QUEUE_ADD: new text waits behind what is playing instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        assertFalse(NutsTTS.isSpeaking());
        NutsTTS.stop();
        NutsTTS.cancelAll();
        NutsTTS.destroy();
        assertTrue(shadowOf(tts).isShutdown());

        NutsTTS.create("welcome"); // a new engine speaks nothing old
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(second).getLastSpokenText());
        NutsTTS.destroy();
    }

    @Test
    public void recognitionReportsStatusRmsAndResults() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        SpeechRecognition.createInstance(3, "de");
        assertTrue(Launch.engineGot("nutsSpeechInit(3, false)")); // no recognition service

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech.service";
        service.serviceInfo.name = "speech.service.Recognizer";
        // Registering a resolver for the service interface makes recognition available, so
        // instance 7 reports true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        SpeechRecognition.createInstance(7, "de");
        assertTrue(Launch.engineGot("nutsSpeechInit(7, true)"));
        SpeechRecognition.start(7);
        Launch.until(() -> true);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language code de is sent as the full tag de-DE.
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnRmsChanged(2.5f);
        shadowOf(recognizer).triggerOnPartialResults(new Bundle()); // no matches list
        shadowOf(recognizer).triggerOnPartialResults(results("turn"));
        // After ERROR_NO_MATCH, status 0 is sent and the last partial text, turn, is reported
        // again.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(recognizer).triggerOnResults(results("turn left"));
        assertTrue(Launch.engineGot("nutsSpeechStatus(7, 0)"));
        // The second argument is true for partial results and false for the final one; each end of
        // listening reports status 0.
        assertEquals(Arrays.asList("nutsSpeechStatus(7, 1)", "nutsSpeechRms(7, 2.5)", "nutsSpeechResult(7, true, \"\")", "nutsSpeechResult(7, true, \"turn\")",
                "nutsSpeechStatus(7, 0)", "nutsSpeechResult(7, true, \"turn\")", "nutsSpeechResult(7, false, \"turn left\")", "nutsSpeechStatus(7, 0)"),
                com.calvivel.nuts.engine.NutsEngine.calls().stream().filter(line -> line.startsWith("nutsSpeech") && !line.startsWith("nutsSpeechInit")).collect(java.util.stream.Collectors.toList()));
        SpeechRecognition.destroyInstance(7);
    }

    /**
     * Wraps one text as the results list that the recognizer delivers.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
