/*
 * Turns identification events into SynthesizerListener2 callbacks on the thread that built the
 * adapter, after creating a native listener binding whose handle is stored through
 * NativeHandleHolder. Each public event method posts a Runnable to a Handler made in the
 * constructor, so the listener runs on that thread's Looper in posting order rather than inside
 * the reporting call. The request is held only weakly: each Runnable reads it when it runs and
 * drops the event if the request has been collected by then. Identification done maps to
 * onChunkReceived with the uuid, errors map to onSynthesisError, and recording start and stop map
 * to onSynthesisStarted and onSynthesisCompleted.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.SynthesizerListener2;

public class IdentificationListenerJniAdapter extends NativeHandleHolder {

    private native long native_ListenerBindingCreate();
    private native void native_ListenerBindingDestroy(final long nativeHandle);

    private final SynthesizerListener2 listener;
    private final WeakReference<SpeechMarker> requestRef;
    private final Handler handler;

    public IdentificationListenerJniAdapter(final SynthesizerListener2 listener, final WeakReference<SpeechMarker> requestRef) {
        this.listener = listener;
        this.requestRef = requestRef;
        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one.
        this.handler = new Handler();
        setNativeHandle(native_ListenerBindingCreate());
    }

    @Override
    protected void destroyHandle(final long nativeHandler) {
        native_ListenerBindingDestroy(nativeHandler);
    }

    public void onIdentificationDoneInternal(final String uuid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onChunkReceived(request, uuid);
                }
            }
        });
    }

    public void onIdentificationErrorInternal(final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisError(request, error);
                }
            }
        });
    }

    public void onIdentificationStartRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisStarted(request);
                }
            }
        });
    }

    public void onIdentificationStopRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SpeechMarker request = requestRef.get();
                if (request != null) {
                    listener.onSynthesisCompleted(request);
                }
            }
        });
    }
}
