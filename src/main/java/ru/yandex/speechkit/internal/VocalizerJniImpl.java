/*
 * Java face of a native speech synthesizer. The constructor hands every synthesis setting to
 * native_Create, together with the listener adapter's native handle and an optional session
 * handle, and stores the returned handle. Each public operation then forwards that stored handle
 * to the matching native call. destroyHandle releases whatever handle it is given through
 * native_Destroy, so the native object's lifetime follows the NativeHandleHolder base.
 */
package ru.yandex.speechkit.internal;

import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.Synthesizer;

public class VocalizerJniImpl extends NativeHandleHolder implements Synthesizer {

    public VocalizerJniImpl(VocalizerListenerJniAdapter listener, String text, String uuid, String apiKey, float speechSpeed, String emotion, boolean block, String srcFormat, float speechPitch, UniProxySession sessionHolder, long dstSampleRate, long usePhones) {
        // The session is optional: without one, 0 is passed as its handle.
        long sessionHolderHandle = 0;
        if (sessionHolder != null) {
            sessionHolderHandle = sessionHolder.getNativeHandle();
        }
        // The listener must be non-null, because its native handle is read here; the native side
        // is bound to that listener's binding.
        long nativeHandle = native_Create(listener.getNativeHandle(),
                text,
                uuid,
                apiKey,
                speechSpeed,
                emotion,
                block,
                srcFormat,
                speechPitch,
                sessionHolderHandle,
                dstSampleRate,
                usePhones);

        setNativeHandle(nativeHandle);
    }

    @Override
    public void synthesize(String text, EnqueueMode enqueueMode) {
        // The enqueue mode crosses JNI as its integer value rather than as the enum.
        native_Synthesize(getNativeHandle(), text, enqueueMode.getValue());
    }

    @Override
    public void prepare() {
        native_Prepare(getNativeHandle());
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    @Override
    public void cancel() {
        native_Cancel(getNativeHandle());
    }

    /**
     * Unlike the other operations, play is not an override of the Synthesizer interface.
     */
    public void play() {
        native_Play(getNativeHandle());
    }

    private native long native_Create(long listenerHandle, String text, String uuid, String apiKey, float speechSpeed, String emotion, boolean block, String srcFormat, float speechPitch, long sessionHandle, long dstSampleRate, long usePhones);
    private native void native_Destroy(long handle);
    private native void native_Synthesize(long handle, String text, int enqueueMode);
    private native void native_Prepare(long handle);
    private native void native_Cancel(long handle);
    private native void native_Play(long handle);
}
