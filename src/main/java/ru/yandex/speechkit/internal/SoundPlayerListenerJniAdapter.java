/*
 * Presents a native sound player listener, supplied as a ready-made handle, as a
 * SoundPlayerListener. Each callback forwards to the matching native function with that handle,
 * and releasing the handle calls the native onDestroy hook.
 */
package ru.yandex.speechkit.internal;

public class SoundPlayerListenerJniAdapter extends NativeHandleHolder implements SoundPlayerListener {

    /**
     * The handle is taken from the caller rather than created here, so this object only forwards
     * to it and later releases it.
     */
    public SoundPlayerListenerJniAdapter(long handle) {
        setNativeHandle(handle);
    }

    private native void call_onDestroy(long handle);

    private native void call_onPlayerError(long handle, int errCode);

    private native void call_onPlayingBegin(long handle);

    private native void call_onPlayingDone(long handle);

    @Override
    protected void destroyHandle(long handle) {
        call_onDestroy(handle);
    }

    @Override
    public void onPlayerError(int errCode) {
        call_onPlayerError(getNativeHandle(), errCode);
    }

    @Override
    public void onPlayingBegin() {
        call_onPlayingBegin(getNativeHandle());
    }

    @Override
    public void onPlayingDone() {
        call_onPlayingDone(getNativeHandle());
    }
}
