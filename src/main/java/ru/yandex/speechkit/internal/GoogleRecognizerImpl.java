/*
 * Implements the SpeechKit Recognizer on top of Android's SpeechRecognizer and relays its
 * callbacks to a RecognizerListenerAdapter. startRecording installs a fresh platform listener and
 * starts listening. The running flag marks an active session and is cleared by stop, cancel, a
 * reported error or final results. After destroy, every call logs a warning and returns. Speech
 * begin and end are forwarded only with VAD enabled, and some no-match and network errors are
 * suppressed.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.SingletonSpeechKit;

public class GoogleRecognizerImpl implements Recognizer {
    /**
     * A no-match arriving within this many milliseconds of startRecording is treated as noise
     * rather than reported.
     */
    private static final long TOO_SHORT_TIME_MS = 500;

    private final RecognizerListenerAdapter listener;
    private final Intent intent;
    private boolean vadEnabled;

    private SpeechRecognizer androidRecognizer;
    private Context context;

    /**
     * The last platform error seen by any listener instance. It is kept across sessions and stays
     * -1 until the first error.
     */
    private int prevError = -1;
    private long startTime;

    private boolean destroyed;
    private boolean running;

    /**
     * Reads the context from the SpeechKit singleton, so that context must be set before
     * construction.
     */
    public GoogleRecognizerImpl(String lang, RecognizerListenerAdapter listener, boolean vadEnabled) {
        SKLog.logMethod();
        this.listener = listener;
        this.vadEnabled = vadEnabled;
        context = SingletonSpeechKit.getInstance().getContext();
        intent = GoogleRecognitionHelper.buildPlatformRecognitionIntent(context.getPackageName(), lang);
        androidRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        androidRecognizer.setRecognitionListener(createRecognitionListener());
    }

    private RecognitionListener createRecognitionListener() {
        return new RecognitionListener() {
            /** Set once the recognizer reports it is ready for speech */
            private boolean readyForSpeech;

            @Override
            public void onBeginningOfSpeech() {
                if (vadEnabled) {
                    listener.onSpeechDetectedInternal();
                }
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                // Not used
            }

            @Override
            public void onEndOfSpeech() {
                if (vadEnabled) {
                    listener.onSpeechEndsInternal();
                }
            }

            @Override
            public void onError(int error) {
                // A no-match before readiness or right after the start is not reported
                long dt = System.currentTimeMillis() - startTime;
                // Example: ERROR_NO_MATCH 300 ms after start is suppressed; 2 s after start, with
                // readiness reported, it is passed on. Other codes are reported unless the network
                // case below applies.
                boolean shouldReportError = !(error == SpeechRecognizer.ERROR_NO_MATCH
                        && (!readyForSpeech || dt < TOO_SHORT_TIME_MS));
                // A network error right after a no-match is ignored while the network is connected
                boolean isWiFiProblem = error == SpeechRecognizer.ERROR_NETWORK
                        && prevError == SpeechRecognizer.ERROR_NO_MATCH
                        && context != null
                        && NetworkReachabilityHelper.getCurrentNetworkState(context).isConnected;
                if (isWiFiProblem) {
                    shouldReportError = false;
                }
                if (shouldReportError) {
                    listener.onErrorInternal(GoogleRecognitionHelper.convertPlatformErrorToYSKError(error));
                    // Suppressed errors leave running set, so the session still counts as active.
                    running = false;
                }
                // Recorded even when suppressed, so that a following network error can be matched
                // against it.
                prevError = error;
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                // Not used
            }

            @Override
            public void onPartialResults(Bundle results) {
                Recognition rec = GoogleRecognitionHelper.convertToYSKResults(results);
                if (rec != null) {
                    listener.onPartialResultsInternal(rec, false);
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                readyForSpeech = true;
                listener.onRecordingBeginInternal();
            }

            @Override
            public void onResults(Bundle results) {
                // Final results go through the partial-results callback with the final flag set,
                // before recording done (unless stopRecording reported it) and recognition done.
                Recognition rec = GoogleRecognitionHelper.convertToYSKResults(results);
                if (rec != null) {
                    listener.onPartialResultsInternal(rec, true);
                }
                if (running) {
                    listener.onRecordingDoneInternal();
                }
                listener.onRecognitionDoneInternal();
                running = false;
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                listener.onPowerUpdatedInternal(rmsdB);
            }
        };
    }

    /**
     * Only stops the platform recognizer if a session is active, and sends no listener callback.
     */
    public void cancel() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Cancel was called on a destroyed object");
            return;
        }
        if (running) {
            androidRecognizer.cancel();
            running = false;
        }
    }

    @Override
    public void destroy() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Destroy was called on a destroyed object");
            return;
        }
        // The platform recognizer is destroyed only when recognition is available, but the object
        // is marked destroyed either way.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            androidRecognizer.destroy();
        }
        destroyed = true;
        running = false;
    }

    @Override
    public void prepare() {
        // Nothing needs preparing here; only the destroyed check applies.
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Prepare was called on a destroyed object");
            return;
        }
    }

    @Override
    public void startRecording() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Start was called on a destroyed object");
            return;
        }
        if (running) {
            SKLog.w("Already running");
            return;
        }
        // When recognition is unavailable, error 2 is sent to the listener and running stays
        // false.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.onErrorInternal(new ru.yandex.speechkit.Error(2,
                    "Platform recognition not available"));
            return;
        }
        startTime = System.currentTimeMillis();
        // A fresh listener, so readiness for speech counts from this start.
        androidRecognizer.setRecognitionListener(createRecognitionListener());
        // Listening starts before running is set, and a repeated start is rejected above while
        // running is true.
        androidRecognizer.startListening(intent);
        running = true;
    }

    @Override
    public void stopRecording() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Stop was called on a destroyed object");
            return;
        }
        if (running) {
            androidRecognizer.stopListening();
            // Recording done is reported here and running is cleared, so onResults does not report
            // it a second time.
            listener.onRecordingDoneInternal();
            running = false;
        }
    }
}
