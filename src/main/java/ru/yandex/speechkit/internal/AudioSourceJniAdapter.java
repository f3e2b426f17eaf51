/*
 * Wraps an AudioSource with a native handle for the JNI layer. A source that already holds a
 * native handle lends its own; otherwise a native source is created from the source's sound info
 * and current state. Only a handle created here is destroyed here. Listener adapters are attached
 * to and removed from the wrapped source directly.
 */
package ru.yandex.speechkit.internal;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.SoundInfo;

public class AudioSourceJniAdapter extends NativeHandleHolder {

    private final AudioSource audioSource;

    public AudioSourceJniAdapter(AudioSource audioSource) {
        this.audioSource = audioSource;
        final SoundInfo soundInfo = audioSource.getSoundInfo();
        // A borrowed handle remains the responsibility of the source that holds it, which is why
        // destroyHandle checks the same condition.
        long handle = audioSource instanceof NativeHandleHolder ?
                ((NativeHandleHolder)audioSource).getNativeHandle() :
                native_AudioSourceCreate(
                    soundInfo.getChannelCount(),
                    soundInfo.getSampleRate(),
                    soundInfo.getSampleSize(),
                    audioSource.getState()
                );
        setNativeHandle(handle);
    }

    private native long native_AudioSourceCreate(
        int channels, int sample_rate, int sample_size_bits, int initial_state
    );

    private native long native_AudioSourceDestroy(long handle);

    @Override
    protected void destroyHandle(long handle) {
        // Leaves a borrowed handle to its owning source and destroys only the one created in the
        // constructor.
        if (!(audioSource instanceof NativeHandleHolder)) {
            native_AudioSourceDestroy(handle);
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Releases the handle through destroy() when the object is collected, even if it was never
        // destroyed explicitly.
        destroy();
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void subscribe(JavaToNativeAudioSourceListenerAdapter listenerAdapter) {
        audioSource.addListener(listenerAdapter);
    }

    public void unsubscribe(JavaToNativeAudioSourceListenerAdapter listenerAdapter) {
        audioSource.removeListener(listenerAdapter);
    }
}
