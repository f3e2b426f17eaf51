package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of AudioSourceJniAdapter (test code only): the native audio source is
 * the adapter itself, kept under its handle, so native listeners (NativeAudioListener) subscribe to
 * the Java source through it.
 */
@Implements(AudioSourceJniAdapter.class)
public class ShadowAudioSourceJniAdapter {
    @RealObject
    AudioSourceJniAdapter adapter;

    @Implementation
    protected long native_AudioSourceCreate(int channels, int sampleRate, int sampleSizeBits, int initialState) {
        return NativeHandles.put(adapter);
    }

    @Implementation
    protected long native_AudioSourceDestroy(long handle) {
        NativeHandles.remove(handle);
        return 0;
    }
}
