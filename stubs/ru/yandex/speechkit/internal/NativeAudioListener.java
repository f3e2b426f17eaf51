package ru.yandex.speechkit.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Error;

/**
 * Stand-in for the audio intake of the library's native half (test code only): a native object that
 * listens to a Java audio source (the AudioSourceJniAdapter behind an audio source handle) through a
 * JavaToNativeAudioSourceListenerAdapter and handles the source's events on a thread of its own, as
 * the native recognizer, phrase spotter and biometry requests do.
 */
public abstract class NativeAudioListener {
    protected final AudioSourceJniAdapter source;
    protected final int sampleRate;
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private JavaToNativeAudioSourceListenerAdapter adapter;
    private volatile Thread thread;

    protected NativeAudioListener(long audioSourceHandle) {
        source = NativeHandles.get(audioSourceHandle);
        sampleRate = source.getAudioSource().getSoundInfo().getSampleRate();
    }

    /** The source started recording (on this object's thread). */
    protected abstract void onStarted();

    /** A chunk of 16-bit mono PCM at sampleRate (on this object's thread). */
    protected abstract void onData(byte[] pcm);

    /** The source failed (on this object's thread). */
    protected abstract void onError(Error error);

    /** The source stopped on its own (on this object's thread). */
    protected abstract void onStopped();

    /** Subscribes to the source and handles its events on a new thread until quit. */
    public synchronized void listen() {
        if (thread != null)
            return;
        events.clear();
        adapter = new JavaToNativeAudioSourceListenerAdapter(NativeHandles.put(this));
        Thread own = new Thread(() -> {
            try {
                while (thread == Thread.currentThread()) {
                    Runnable event = events.poll(50, TimeUnit.MILLISECONDS);
                    if (event != null && thread == Thread.currentThread())
                        event.run();
                }
            } catch (InterruptedException ignored) {
            }
        }, getClass().getSimpleName());
        own.setDaemon(true);
        thread = own;
        own.start();
        source.subscribe(adapter);
    }

    /** Runs work on this object's thread, after the events already queued. */
    public void post(Runnable work) {
        events.add(work);
    }

    /**
     * Unsubscribes from the source; no later event is handled. Not for the audio source's own thread.
     * True when it was listening.
     */
    public synchronized boolean quit() {
        if (thread == null)
            return false;
        thread = null;
        source.unsubscribe(adapter);
        adapter.destroy();
        return true;
    }

    public boolean isListening() {
        return thread != null;
    }
}
