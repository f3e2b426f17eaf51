/*
 * Receives audio-source events, creates its own native handle, and relays the events to a Java
 * AudioSourceListener on the calling thread. Listener and source are both held weakly, and
 * notifyListener drops any event when either has been collected, so this adapter never keeps them
 * alive. The four event methods differ only in the ListenerNotification they pass, which keeps the
 * dereference and null check in one place.
 */
package ru.yandex.speechkit.internal;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;
import ru.yandex.speechkit.Error;

public final class NativeToJavaAudioSourceListenerAdapter extends NativeHandleHolder {
    private final WeakReference<AudioSourceListener> weakListener;
    private final WeakReference<AudioSource> weakSource;

    public NativeToJavaAudioSourceListenerAdapter(
        final AudioSourceListener listener,
        final AudioSource source)
    {
        super();

        this.weakListener = new WeakReference<AudioSourceListener>(listener);
        this.weakSource = new WeakReference<AudioSource>(source);

        setNativeHandle(native_Create());
    }

    @Override
    protected void destroyHandle(final long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    public void onAudioSourceData(final byte[] bytes) {
        // An empty array produces no callback at all; otherwise the bytes are copied into a fresh
        // direct buffer because a listener such as JavaToNativeAudioSourceListenerAdapter rejects
        // any buffer that is not direct.
        if (bytes.length > 0) {
            final ByteBuffer dataBuffer = ByteBuffer.allocateDirect(bytes.length);
            dataBuffer.put(bytes);
            notifyListener(new ListenerNotification() {
                @Override
                public void call(AudioSourceListener listener, AudioSource source) {
                    // An exception from the listener is logged and swallowed, so a failing
                    // listener does not propagate back into the caller.
                    try {
                        listener.onAudioSourceData(source, dataBuffer);
                    }
                    catch (Exception e) {
                        SKLog.e("Failed to deliver audio data to the listener: " + e);
                    }
                }
            });
        }
    }

    public void onAudioSourceError(final Error error) {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(AudioSourceListener listener, AudioSource source) {
                listener.onAudioSourceError(source, error);
            }
        });
    }

    public void onAudioSourceStarted() {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(AudioSourceListener listener, AudioSource source) {
                listener.onAudioSourceStarted(source);
            }
        });
    }

    public void onAudioSourceStopped() {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(AudioSourceListener listener, AudioSource source) {
                listener.onAudioSourceStopped(source);
            }
        });
    }

    private interface ListenerNotification {
        void call(final AudioSourceListener listener, final AudioSource source);
    }

    /**
     * Both references are read once, before the call, so a single notification sees a consistent
     * pair.
     */
    private void notifyListener(final ListenerNotification notification) {
        final AudioSourceListener listener = weakListener.get();
        final AudioSource source = weakSource.get();
        if (listener != null && source != null) {
            notification.call(listener, source);
        }
    }

    private native long native_Create();

    private native void native_Destroy(final long nativeHandle);
}
