/*
 * Holds the native registration request handle, built from the session, audio source and listener
 * handles, and forwards cancel, start and stopRecording to it. Release has two steps: destroy
 * frees this handle through destroyHandle, then frees the listener binding it keeps.
 */
package ru.yandex.speechkit.internal;

import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.UniProxySession;

public class RegistrationRequestJniImpl extends NativeHandleHolder implements SpeechMarker {

    private final RegistrationListenerJniAdapter listenerJniAdapter;

    public RegistrationRequestJniImpl(UniProxySession vocalizerSession,
                              AudioSourceJniAdapter audioSourceJniAdapter,
                              RegistrationListenerJniAdapter listener,
                              String text,
                              String voice) {
        // A null session or audio source adapter is passed as handle 0, but the listener is
        // dereferenced, so it must not be null.
        setNativeHandle(native_Create(vocalizerSession == null ? 0 : vocalizerSession.getNativeHandle(),
                audioSourceJniAdapter != null ? audioSourceJniAdapter.getNativeHandle() : 0,
                listener.getNativeHandle(),
                text,
                voice));

        listenerJniAdapter = listener;
    }

    private native long native_Create(long vocalizerSessionNativeHandle, long audioSourceJniAdapterHandle,
            long listenerJniAdapterHandle, String text, String voice);

    private native void native_Cancel(long nativeHandle);

    private native void native_Destroy(long nativeHandle);

    private native void native_Start(long nativeHandle);

    private native void native_StopRecording(long nativeHandle);

    /**
     * Cancels the current request.
     */
    public void cancel() {
        native_Cancel(getNativeHandle());
    }

    /**
     * Destroys native part of object and the listener binding.
     */
    @Override
    public void destroy() {
        super.destroy();
        // Runs after the request's own handle is released, so the listener binding outlives the
        // native request that refers to it.
        listenerJniAdapter.destroy();
    }

    @Override
    protected void destroyHandle(long handle) {
        // Cancels before destroying, so a running request is stopped before its native object is
        // freed.
        native_Cancel(handle);
        native_Destroy(handle);
    }

    public void start() {
        native_Start(getNativeHandle());
    }

    public void stopRecording() {
        native_StopRecording(getNativeHandle());
    }
}
