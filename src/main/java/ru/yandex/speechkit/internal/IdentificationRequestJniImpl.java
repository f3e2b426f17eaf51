/*
 * Owns the native identification request created from the session, audio source and listener
 * handles plus a JSON grammar string, and forwards cancel, start and stopRecording to it with the
 * current handle. A null session or audio source adapter is passed to native code as handle 0,
 * while the listener adapter must be non-null because its handle is read unconditionally.
 * Destroying this object cancels and frees the native request, then releases the listener adapter
 * it was created with.
 */
package ru.yandex.speechkit.internal;

import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.UniProxySession;

public class IdentificationRequestJniImpl extends NativeHandleHolder implements SpeechMarker {
    private IdentificationListenerJniAdapter listenerJniAdapter;
    private native long native_Create(
            final long sessionNativeHandle,
            final long sourceNativeHandle,
            final long listenerNativeHandler,
            final String jsonGrammar
    );
    private native void native_Destroy(final long nativeHandler);
    private native void native_Cancel(final long nativeHandler);
    private native void native_Start(final long nativeHandler);
    private native void native_StopRecording(final long nativeHandle);

    public IdentificationRequestJniImpl(
            final UniProxySession uniProxySession,
            final AudioSourceJniAdapter audioSourceJniAdapter,
            final IdentificationListenerJniAdapter listenerJniAdapter,
            final String jsonGrammar) {
        final long sessionNativeHandle = uniProxySession == null ? 0 : uniProxySession.getNativeHandle();
        final long sourceNativeHandle = audioSourceJniAdapter != null ? audioSourceJniAdapter.getNativeHandle() : 0;
        final long listenerNativeHandler = listenerJniAdapter.getNativeHandle();
        final long nativeHandler = native_Create(
                sessionNativeHandle,
                sourceNativeHandle,
                listenerNativeHandler,
                jsonGrammar);
        setNativeHandle(nativeHandler);
        this.listenerJniAdapter = listenerJniAdapter;
    }

    /**
     * After destroy the stored handle is 0, so this and the other forwarding calls then pass 0 to
     * native code.
     */
    public void cancel() {
        native_Cancel(getNativeHandle());
    }

    @Override
    public void destroy() {
        super.destroy();
        listenerJniAdapter.destroy();
    }

    @Override
    protected void destroyHandle(final long nativeHandler) {
        native_Cancel(nativeHandler);
        native_Destroy(nativeHandler);
    }

    public void start() {
        native_Start(getNativeHandle());
    }

    public void stopRecording() {
        native_StopRecording(getNativeHandle());
    }
}
