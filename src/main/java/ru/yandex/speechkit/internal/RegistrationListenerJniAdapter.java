/*
 * Wraps a native registration listener binding and relays each registration event to a
 * VocalizerListener on the thread that built the adapter. Every Internal method posts a runnable
 * to the Handler. The runnable resolves the weak request reference and drops the event if the
 * request has been collected. The events map in turn to onSynthesisFinished, onSynthesisError,
 * onSynthesisStarted and onSpeakingFinished.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.VocalizerListener;

/**
 * Adapter to make interactions with JNI layer simple.
 */
public class RegistrationListenerJniAdapter extends NativeHandleHolder {
    private final VocalizerListener listener;
    /**
     * Held weakly so that this binding does not keep its request reachable, while the request
     * reaches this adapter through its JNI implementation.
     */
    private final WeakReference<SpeechMarker> requestRef;
    private final Handler handler;

    public RegistrationListenerJniAdapter(VocalizerListener listener, 
            WeakReference<SpeechMarker> requestRef) {
        this.listener = listener;
        this.requestRef = requestRef;
        // The no-argument Handler binds to the Looper of the constructing thread. The constructor
        // must therefore run on a thread that has a Looper, and all listener callbacks run on that
        // thread.
        this.handler = new Handler();
        setNativeHandle(native_ListenerBindingCreate());
    }

    private native long native_ListenerBindingCreate();

    private native void native_ListenerBindingDestroy(long nativeHandle);

    @Override
    protected void destroyHandle(long handle) {
        native_ListenerBindingDestroy(handle);
    }

    public void onRegistrationDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisFinished(request);
                }
            }
        });
    }

    public void onRegistrationErrorInternal(final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisError(request, error);
                }
            }
        });
    }

    public void onRegistrationStartRecordingInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisStarted(request);
                }
            }
        });
    }

    public void onRegistrationStopRecordingInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSpeakingFinished(request);
                }
            }
        });
    }
}
