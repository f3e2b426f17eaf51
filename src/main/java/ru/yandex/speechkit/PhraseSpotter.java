/*
 * Wraps a native phrase spotter behind a synchronized prepare/start/stop/destroy lifecycle. The
 * constructor builds a listener adapter and an audio source adapter. It passes both, with the
 * model path and logging flag, to PhraseSpotterJniImpl, which does the spotting work. Once destroy
 * runs, the impl field is null, and every later lifecycle call only logs an error and returns.
 * Instances come only from Builder, and finalize calls destroy when the object is collected.
 */
package ru.yandex.speechkit;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.internal.AudioSourceJniAdapter;
import ru.yandex.speechkit.internal.PhraseSpotterJniImpl;
import ru.yandex.speechkit.internal.PhraseSpotterListenerJniAdapter;
import ru.yandex.speechkit.internal.SKLog;

/**
* Listens for the phrases of a model in audio from an audio source.
* Reports its events to a {@link PhraseSpotterListener}.
*/
public final class PhraseSpotter {

    /**
     * Null after destroy; prepare, start and stop test this field to detect a destroyed spotter.
     */
    private PhraseSpotterJniImpl phraseSpotterImpl;

    private PhraseSpotterListenerJniAdapter listenerAdapter;

    private AudioSourceJniAdapter audioSourceAdapter;

    private final boolean loggingEnabled;

    private final String modelPath;

    private PhraseSpotter(final String path, final AudioSource source, final PhraseSpotterListener listener, boolean loggingEnabled) {
        SKLog.logMethod();

        this.modelPath = path;
        this.loggingEnabled = loggingEnabled;

        // The adapter gets a weak reference to this spotter, so it can hand the spotter to
        // listener callbacks without keeping it reachable itself.
        listenerAdapter = new PhraseSpotterListenerJniAdapter(listener, new WeakReference<>(this));

        // When no source is given, a default speech source is built from the shared SpeechKit
        // context with a sample rate of 16000.
        audioSourceAdapter = new AudioSourceJniAdapter(source != null ? source : new SpeechSourceImpl.Builder(
                SingletonSpeechKit.getInstance().getContext()
        ).setSampleRate(16000).build());

        // Created last because it takes both adapters built above.
        phraseSpotterImpl = new PhraseSpotterJniImpl(audioSourceAdapter, listenerAdapter, path, loggingEnabled);
    }

    /**
     * Releases the resources used by the phrase spotter.
     */
    public synchronized void destroy() {
        if (phraseSpotterImpl != null) {
            // The native stop is skipped when the native handle is already 0.
            if (phraseSpotterImpl.getNativeHandle() != 0){
                phraseSpotterImpl.stop();
            }
            // The impl is destroyed before the listener adapter, and clearing the impl makes a
            // repeated destroy, such as the one from finalize, a no-op.
            phraseSpotterImpl.destroy();
            phraseSpotterImpl = null;

            listenerAdapter.destroy();
            listenerAdapter = null;

            audioSourceAdapter = null;
        }
    }

    /**
     * Prepares the phrase spotter. Logs an error if it has been destroyed.
     */
    public synchronized void prepare() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }

        phraseSpotterImpl.prepare();
    }

    /**
     * Starts phrase spotting. Logs an error if the phrase spotter has been destroyed.
     */
    public synchronized void start() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }

        phraseSpotterImpl.start();
    }

    /**
     * Stops phrase spotting. Logs an error if the phrase spotter has been destroyed.
     */
    public synchronized void stop() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }

        phraseSpotterImpl.stop();
    }

    /**
     * Runs destroy when the object is collected; because destroy checks for a null impl, this has
     * no effect after an explicit destroy.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    @Override
    public String toString() {
        return "PhraseSpotter{" +
                "phraseSpotterImpl=" + phraseSpotterImpl +
                ", phraseSpotterListenerJniAdapter=" + listenerAdapter +
                ", audioSourceJniAdapter=" + audioSourceAdapter +
                ", modelPath='" + modelPath + '\'' +
                ", isLoggingEnabled='" + loggingEnabled + '\'' +
                '}';
    }

    public static class Builder {
        private PhraseSpotterListener listener;
        /**
         * audioSource and loggingEnabled start as null and false; build passes them through, and a
         * null source selects the default source in the constructor.
         */
        private boolean loggingEnabled = false;
        private AudioSource audioSource;

        private final String modelPath;

        public Builder(final String modelPath, final PhraseSpotterListener listener) {
            this.listener = listener;
            this.modelPath = modelPath;
        }

        public PhraseSpotter build() {
            return new PhraseSpotter(modelPath, audioSource, listener, loggingEnabled);
        }

        @Override
        public String toString() {
            return "PhraseSpotter.Builder{" +
                    "listener=" + listener +
                    ", modelPath='" + modelPath + '\'' +
                    ", isLoggingEnabled='" + loggingEnabled + '\'' +
                    ", audioSource=" + audioSource + '}';
        }
    }
}
