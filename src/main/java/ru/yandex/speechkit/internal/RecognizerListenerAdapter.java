/*
 * Turns recognizer events into RecognizerListener callbacks on the thread that constructed the
 * adapter. Every event method posts a Runnable to one Handler, so callbacks arrive through that
 * thread's Looper in the order the events were posted, asynchronously rather than inside the
 * reporting call. The recognizer is referenced weakly and looked up when each Runnable runs; the
 * listener and the event arguments are held strongly until then.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;
import ru.yandex.speechkit.Track;

public class RecognizerListenerAdapter {
    /**
     * Created with the object, this Handler binds to the constructing thread's Looper, so the
     * adapter must be built on a thread that has one.
     */
    private final Handler handler = new Handler();

    private final RecognizerListener listener;
    /**
     * Weak so that pending or future events do not keep the recognizer reachable; once it has been
     * collected, events are silently dropped.
     */
    private final WeakReference<Recognizer> recognizerRef;

    public RecognizerListenerAdapter(
            final RecognizerListener listener,
            final WeakReference<Recognizer> recognizerRef) {
        this.listener = listener;
        this.recognizerRef = recognizerRef;
    }

    public void onErrorInternal(final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lookup happens at run time, not at post time, so a recognizer collected
                // while the Runnable was queued gets no callback.
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecognizerError(recognizer, error);
                }
            }
        });
    }

    /**
     * A recognized music track is delivered to onTrack.
     */
    public void onMusicResultInternal(final Track track) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onTrack(recognizer, track);
                }
            }
        });
    }

    /**
     * Partial results are delivered to onRecognition along with the endOfUtterance flag exactly as
     * received.
     */
    public void onPartialResultsInternal(final Recognition results, final boolean endOfUtterance) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecognition(recognizer, results, endOfUtterance);
                }
            }
        });
    }

    /**
     * Power updates are queued like every other event, so a busy Looper delivers each value late
     * rather than skipping it.
     */
    public void onPowerUpdatedInternal(final float power) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onPowerUpdate(recognizer, power);
                }
            }
        });
    }

    /**
     * Recognition-done is delivered to onRecognitionFinished.
     */
    public void onRecognitionDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecognitionFinished(recognizer);
                }
            }
        });
    }

    /**
     * Recording-begin is delivered to onListeningStarted.
     */
    public void onRecordingBeginInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onListeningStarted(recognizer);
                }
            }
        });
    }

    /**
     * Recording-done is delivered to onRecordingStopped.
     */
    public void onRecordingDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecordingStopped(recognizer);
                }
            }
        });
    }

    /**
     * Speech-detected is delivered to onSpeechStarted.
     */
    public void onSpeechDetectedInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onSpeechStarted(recognizer);
                }
            }
        });
    }

    /**
     * Speech-ends is delivered to onSpeechEnded.
     */
    public void onSpeechEndsInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule as for the other events: no callback once the recognizer has been
                // collected.
                final Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onSpeechEnded(recognizer);
                }
            }
        });
    }

}
