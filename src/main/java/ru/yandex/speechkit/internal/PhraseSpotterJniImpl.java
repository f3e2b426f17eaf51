/*
 * Owns a native phrase spotter built from an audio source handle, a listener binding handle, a
 * model path and a logging flag, and forwards prepare, start and stop to it. Both adapters must be
 * non-null because their handles are read unconditionally; destroying this object frees only its
 * own handle.
 */
package ru.yandex.speechkit.internal;

public class PhraseSpotterJniImpl extends NativeHandleHolder {

    private native long native_Create(long audioSourceHandle, long listenerBindingHandle, final String modelPath, final boolean logging);
    private native void native_Destroy(long nativeHandle);

    private native void native_Prepare(long nativeHandle);
    private native void native_Start(long nativeHandle);
    private native void native_Stop(long nativeHandle);

    public PhraseSpotterJniImpl(
            final AudioSourceJniAdapter audioSource,
            final PhraseSpotterListenerJniAdapter listener,
            final String modelPath,
            final boolean logging) {

        final long handle = native_Create(
                audioSource.getNativeHandle(),
                listener.getNativeHandle(),
                modelPath,
                logging
        );

        setNativeHandle(handle);
    }

    @Override
    protected void destroyHandle(final long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    public void prepare() {
        native_Prepare(getNativeHandle());
    }

    public void start() {
        native_Start(getNativeHandle());
    }

    public void stop() {
        native_Stop(getNativeHandle());
        // The stop is also reported to EnergyStats, which additionally hears of stops through the
        // listener's error path.
        EnergyStats.getInstance().onPhraseSpotterStopped();
    }
}
