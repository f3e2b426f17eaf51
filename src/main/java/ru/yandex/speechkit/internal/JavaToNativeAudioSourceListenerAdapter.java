/*
 * Presents a native audio-source listener, whose handle it receives ready-made and takes over, as
 * a Java AudioSourceListener. Each callback forwards to native code with the current handle: data
 * as the buffer itself, errors split into their code and message, and start and stop as bare
 * notifications. destroy, or finalization, frees the handle through native_Destroy.
 */
package ru.yandex.speechkit.internal;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;
import ru.yandex.speechkit.Error;

class JavaToNativeAudioSourceListenerAdapter extends NativeHandleHolder
    implements AudioSourceListener {

    JavaToNativeAudioSourceListenerAdapter(final long nativeHandle) {
        super();
        this.setNativeHandle(nativeHandle);
    }

    @Override
    protected void destroyHandle(final long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    @Override
    public void onAudioSourceData(final AudioSource audioSource, final ByteBuffer data)
        throws Exception
    {
        // Only direct buffers are accepted, since JNI code can reach their memory without a copy;
        // a heap buffer raises an Exception to the caller instead of reaching native code.
        if (!data.isDirect()) {
            throw new Exception("data must be a direct ByteBuffer");
        }

        native_onAudioSourceData(getNativeHandle(), data);
    }

    @Override
    public void onAudioSourceError(final AudioSource audioSource, final Error error) {
        native_onAudioSourceError(getNativeHandle(), error.getCode(), error.getMessage());
    }

    @Override
    public void onAudioSourceStarted(final AudioSource audioSource) {
        native_onAudioSourceStarted(getNativeHandle());
    }

    @Override
    public void onAudioSourceStopped(final AudioSource audioSource) {
        native_onAudioSourceStopped(getNativeHandle());
    }

    private native void native_Destroy(final long nativeHandle);

    private native void native_onAudioSourceData(
        final long nativeHandle,
        final ByteBuffer data);

    private native void native_onAudioSourceError(
        final long nativeHandle,
        final int code,
        final String errorMessage);

    private native void native_onAudioSourceStarted(final long nativeHandle);

    private native void native_onAudioSourceStopped(final long nativeHandle);
}
