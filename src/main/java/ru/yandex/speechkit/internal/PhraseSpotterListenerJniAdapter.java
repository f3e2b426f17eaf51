/*
 * Turns phrase spotter events into PhraseSpotterListener callbacks posted to the Handler of the
 * thread that constructed the adapter, after creating a native listener binding stored through
 * NativeHandleHolder. The spotter is held weakly and read when each Runnable runs, so events are
 * dropped once it has been collected, while the listener itself is held strongly.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;

public final class PhraseSpotterListenerJniAdapter extends NativeHandleHolder {

    private native long native_listenerBindingCreate();
    private native void native_listenerBindingDestroy(final long nativeHandle);

    private final PhraseSpotterListener phraseSpotterListener;
    private final WeakReference<PhraseSpotter> phraseSpotterRef;
    private final Handler handler;



    public PhraseSpotterListenerJniAdapter(final PhraseSpotterListener phraseSpotterListener,
                                           final WeakReference<PhraseSpotter> phraseSpotterRef) {
        this.phraseSpotterListener = phraseSpotterListener;
        this.phraseSpotterRef = phraseSpotterRef;
        // Handler() binds to the constructing thread's Looper, so construction needs a thread that
        // has one.
        this.handler = new Handler();
        setNativeHandle(native_listenerBindingCreate());
    }

    @Override
    protected void destroyHandle(final long nativeHandle) {
        native_listenerBindingDestroy(nativeHandle);
    }

    private void onPhraseSpottedInternal(final String phrase, final int phraseId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onPhraseDetected(phraseSpotter, phrase, phraseId);
                }
            }
        });
    }

    private void onPhraseSpotterErrorInternal(final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onError(phraseSpotter, error);
                }
                // EnergyStats is told the spotter stopped even when the spotter itself has been
                // collected, so the stats do not depend on whether the listener callback ran.
                EnergyStats.getInstance().onPhraseSpotterStopped();
            }
        });
    }

    private void onPhraseSpotterStartedInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onStarted(phraseSpotter);
                }
                // Likewise, the start is recorded regardless of the spotter's reachability, and
                // after the listener's onStarted callback.
                EnergyStats.getInstance().onPhraseSpotterStarted();
            }
        });
    }
}
