/*
 * Static helpers that connect Android's platform speech recognizer to SpeechKit types. They build
 * the recognize-speech intent, map SpeechRecognizer error codes to SpeechKit Error objects, and
 * convert result bundles to Recognition objects. They also query the platform's language details
 * through an ordered broadcast. Instances cannot be created.
 */
package ru.yandex.speechkit.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.RecognitionWord;

public final class GoogleRecognitionHelper {
    /**
     * Filled once in the static block with nine entries, matching the initial capacity. Several
     * platform codes share a SpeechKit code: both network errors map to 7; the client, busy and
     * permission errors map to 13; speech timeout and no match map to 9.
     */
    private static final SparseArray<ru.yandex.speechkit.Error> ERRORS =
            new SparseArray<ru.yandex.speechkit.Error>(9);

    static {
        ERRORS.put(SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                new ru.yandex.speechkit.Error(7, "Network operation timed out."));
        ERRORS.put(SpeechRecognizer.ERROR_NETWORK,
                new ru.yandex.speechkit.Error(7, "Network related errors."));
        ERRORS.put(SpeechRecognizer.ERROR_AUDIO,
                new ru.yandex.speechkit.Error(2, "Audio recording error."));
        ERRORS.put(SpeechRecognizer.ERROR_SERVER,
                new ru.yandex.speechkit.Error(8, "Server sends error status."));
        ERRORS.put(SpeechRecognizer.ERROR_CLIENT,
                new ru.yandex.speechkit.Error(13, "Other client side errors."));
        ERRORS.put(SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                new ru.yandex.speechkit.Error(9, "No speech input."));
        ERRORS.put(SpeechRecognizer.ERROR_NO_MATCH,
                new ru.yandex.speechkit.Error(9, "No speech input."));
        ERRORS.put(SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                new ru.yandex.speechkit.Error(13, "RecognitionService busy."));
        ERRORS.put(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                new ru.yandex.speechkit.Error(13, "Insufficient permissions."));
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private GoogleRecognitionHelper() {
        throw new UnsupportedOperationException("GoogleRecognitionHelper instances are prohibited!");
    }

    /**
     * Requests partial results and the web-search language model for the given language, naming
     * the caller's package.
     */
    static Intent buildPlatformRecognitionIntent(String packageName, String lang) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        return intent;
    }

    /**
     * Known codes return the same shared Error each time. Unknown codes get a new Error with code
     * 13; platform code 42 gives "Unknown SpeechRecognizer error with code = 42".
     */
    static ru.yandex.speechkit.Error convertPlatformErrorToYSKError(int error) {
        ru.yandex.speechkit.Error result = ERRORS.get(error);
        if (result == null) {
            result = new ru.yandex.speechkit.Error(13, "Unknown SpeechRecognizer error with code = " + error);
        }
        return result;
    }

    /**
     * Returns null for a missing or empty result list, and callers skip null. Each string becomes
     * one hypothesis; the first gets confidence 1 and the rest 0, and every word takes its
     * hypothesis's confidence. Example: ["call mom", "call tom"] gives two hypotheses, the first
     * with words call and mom at 1.0.
     */
    static Recognition convertToYSKResults(Bundle results) {
        ArrayList<String> googleResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (googleResults == null || googleResults.size() == 0) {
            SKLog.d("Recognition results are null");
            return null;
        }
        RecognitionHypothesis[] yandexResults = new RecognitionHypothesis[googleResults.size()];
        for (int i = 0; i < googleResults.size(); i++) {
            final String hypString = googleResults.get(i);
            final float confidence = i == 0 ? 1.0f : 0.0f;
            // Splitting on single spaces turns a run of spaces into empty words; trim then only
            // strips other surrounding whitespace.
            String[] words = hypString.split(" ");
            RecognitionWord[] recognitionWords = new RecognitionWord[words.length];
            for (int j = 0; j < words.length; j++) {
                final String word = words[j].trim();
                recognitionWords[j] = new RecognitionWord(word, confidence);
            }
            yandexResults[i] = new RecognitionHypothesis(recognitionWords, hypString, confidence);
        }
        return new Recognition(yandexResults, null);
    }

    /**
     * Sends an ordered broadcast whose final receiver reads the collected result. The listener is
     * held weakly, so if it has been collected the outcome is dropped.
     */
    public static void requestLanguageSettings(
            final Context context,
            final WeakReference<OnlineRecognizer.OnlineRecognizerListener> listenerWeakReference
    ) {
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final OnlineRecognizer.OnlineRecognizerListener listener = listenerWeakReference.get();
                // RESULT_OK with extras leads to onResult, with each value null if absent; a
                // different result code or missing extras leads to onSpeechEnded instead.
                if (getResultCode() == Activity.RESULT_OK) {
                    // Passing false returns null instead of creating an empty bundle.
                    Bundle results = getResultExtras(false);
                    if (results != null) {
                        String prefLang = null;
                        ArrayList<String> supportedLangs = null;

                        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                            prefLang = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                        }
                        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                            supportedLangs = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                        }

                        if (listener != null) {
                            listener.onResult(prefLang, supportedLangs);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onSpeechEnded();
                }
            }
        };

        Intent languageSettingsRequestingIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The initial result code is RESULT_OK, so it stays OK unless a receiver changes it.
        context.getApplicationContext().sendOrderedBroadcast(languageSettingsRequestingIntent, null, broadcastReceiver, null, Activity.RESULT_OK, null, null);
    }
}
