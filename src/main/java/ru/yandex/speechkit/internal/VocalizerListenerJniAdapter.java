/*
 * Carries synthesizer events to a SynthesizerListener on the thread that built the adapter. The
 * adapter also owns a native listener binding, which it creates in its constructor and releases in
 * destroyHandle. Each package-private Internal method posts a Runnable to a Handler, so listener
 * calls run later on that Handler's looper rather than on the calling thread. The synthesizer is
 * held only weakly: once it has been collected, pending events are silently dropped. Event names
 * map as written: partial synthesis goes to onSynthesisDone, playing begin to onSynthesisStarted,
 * playing done to onSynthesisCancelled, and synthesis done to onPrepared.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Synthesis;
import ru.yandex.speechkit.Synthesizer;
import ru.yandex.speechkit.SynthesizerListener;

@SuppressWarnings("unused")
public class VocalizerListenerJniAdapter extends NativeHandleHolder {

    private final Handler handler;

    private final SynthesizerListener listener;

    /**
     * Held weakly so that the adapter does not keep the synthesizer alive; each posted task
     * re-reads it and skips the listener call when it is null.
     */
    private final WeakReference<Synthesizer> vocalizerRef;

    public VocalizerListenerJniAdapter(SynthesizerListener listener,
                                       WeakReference<Synthesizer> vocalizerRef) {
        this.listener = listener;
        this.vocalizerRef = vocalizerRef;

        // A Handler built with no arguments binds to the current thread's Looper, so the
        // constructor has to run on a thread that has one, typically the main thread.
        this.handler = new Handler();

        // The native binding is created last, after listener, reference and handler are set.
        setNativeHandle(native_ListenerBindingCreate());
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_ListenerBindingDestroy(nativeHandle);
    }

    /**
     * args is captured as final so that the posted Runnable can deliver it after this method has
     * returned.
     */
    void onPartialSynthesisInternal(final Synthesis args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Synthesizer vocalizer = vocalizerRef.get();
                if (vocalizer != null) {
                    listener.onSynthesisDone(vocalizer, args);
                }
            }
        });
    }

    void onPlayingBeginInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Synthesizer vocalizer = vocalizerRef.get();
                if (vocalizer != null) {
                    listener.onSynthesisStarted(vocalizer);
                }
            }
        });
    }

    /**
     * Playback completion is reported to the listener as onSynthesisCancelled.
     */
    void onPlayingDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Synthesizer vocalizer = vocalizerRef.get();
                if (vocalizer != null) {
                    listener.onSynthesisCancelled(vocalizer);
                }
            }
        });
    }

    /**
     * Synthesis completion is reported to the listener as onPrepared.
     */
    void onSynthesisDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Synthesizer vocalizer = vocalizerRef.get();
                if (vocalizer != null) {
                    listener.onPrepared(vocalizer);
                }
            }
        });
    }

    void onVocalizerErrorInternal(final ru.yandex.speechkit.Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Synthesizer vocalizer = vocalizerRef.get();
                if (vocalizer != null) {
                    listener.onError(vocalizer, error);
                }
            }
        });
    }

    private native long native_ListenerBindingCreate();
    private native void native_ListenerBindingDestroy(long handle);
}
