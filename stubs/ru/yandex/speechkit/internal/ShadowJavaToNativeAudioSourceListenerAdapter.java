package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.Error;

/**
 * Stand-in for the native half of JavaToNativeAudioSourceListenerAdapter (test code only): hands the
 * audio source's events to the native listener (a NativeAudioListener) kept under the handle, which
 * handles them on its own thread.
 */
@Implements(JavaToNativeAudioSourceListenerAdapter.class)
public class ShadowJavaToNativeAudioSourceListenerAdapter {
    private static void post(long handle, java.util.function.Consumer<NativeAudioListener> event) {
        NativeAudioListener listener = NativeHandles.get(handle);
        if (listener != null)
            listener.post(() -> event.accept(listener));
    }

    @Implementation
    protected void native_onAudioSourceData(long handle, ByteBuffer data) {
        byte[] pcm = new byte[data.remaining()];
        data.duplicate().get(pcm);
        post(handle, listener -> listener.onData(pcm));
    }

    @Implementation
    protected void native_onAudioSourceError(long handle, int code, String message) {
        post(handle, listener -> listener.onError(new Error(code, message)));
    }

    @Implementation
    protected void native_onAudioSourceStarted(long handle) {
        post(handle, NativeAudioListener::onStarted);
    }

    @Implementation
    protected void native_onAudioSourceStopped(long handle) {
        post(handle, NativeAudioListener::onStopped);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        NativeHandles.remove(handle);
    }
}
