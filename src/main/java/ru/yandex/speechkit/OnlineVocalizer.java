/*
 * Wraps a synthesis implementation created once from Builder settings; each setting object is
 * passed on as its value. prepare, synthesize and cancel are synchronized and forwarded, and after
 * destroy they only log an error. destroy tears down both the implementation and the listener
 * adapter, which holds only a weak reference to this object.
 */
package ru.yandex.speechkit;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.VocalizerJniImpl;
import ru.yandex.speechkit.internal.VocalizerListenerJniAdapter;

/**
 * Class for online text synthesis
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class OnlineVocalizer implements Synthesizer {

    // Read only by toString after construction; the implementation received their values in the
    // constructor.
    private final Language language;
    private final Voice voice;
    private final Emotion emotion;
    private final float speed;
    private final SoundFormat soundFormat;
    private final boolean autoPlay;
    private final Quality quality;
    private final float serverRequestVolume;
    private final UniProxySession session;
    private final long requestTimeoutMs;
    private final long chunkTimeoutMs;
    // Both this and listenerAdapter become null together in destroy.
    private VocalizerJniImpl vocalizerImpl;
    private VocalizerListenerJniAdapter listenerAdapter;

    private OnlineVocalizer(SynthesizerListener synthesizerListener, Language language, Voice voice,
                            Emotion emotion, float speed, SoundFormat soundFormat,
                            boolean autoPlay, Quality quality, float serverRequestVolume,
                            UniProxySession session, long requestTimeoutMs, long chunkTimeoutMs) {
        SKLog.logMethod();
        this.language = language;
        this.voice = voice;
        this.emotion = emotion;
        this.speed = speed;
        this.soundFormat = soundFormat;
        this.autoPlay = autoPlay;
        this.quality = quality;
        this.serverRequestVolume = serverRequestVolume;
        this.session = session;
        this.requestTimeoutMs = requestTimeoutMs;
        this.chunkTimeoutMs = chunkTimeoutMs;

        // The adapter is created first because the implementation takes it as its listener.
        listenerAdapter = new VocalizerListenerJniAdapter(synthesizerListener, new WeakReference<Synthesizer>(this));
        // Calls getValue on language, voice, emotion, soundFormat and quality, so a null in any of
        // them throws here. The Builder sets defaults for all of them except language.
        vocalizerImpl = new VocalizerJniImpl(listenerAdapter, language.getValue(), voice.getValue(), emotion.getValue(), speed, soundFormat.getValue(), autoPlay, quality.getValue(), serverRequestVolume, session, requestTimeoutMs, chunkTimeoutMs);
    }

    @Override
    public synchronized void cancel() {
        if (vocalizerImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerImpl.cancel();
    }

    // The null check guards both teardowns, so the implementation and then the adapter are
    // destroyed only on the first call.
    @Override
    public synchronized void destroy() {
        if (vocalizerImpl != null) {
            vocalizerImpl.destroy();
            vocalizerImpl = null;
            listenerAdapter.destroy();
            listenerAdapter = null;
        }
    }

    // If the owner never called destroy, the implementation and adapter are still released when
    // this object is collected.
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    @Override
    public synchronized void prepare() {
        if (vocalizerImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerImpl.prepare();
    }

    // utterance and enqueueMode are passed through unchanged to the implementation.
    @Override
    public synchronized void synthesize(String utterance, EnqueueMode enqueueMode) {
        if (vocalizerImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerImpl.synthesize(utterance, enqueueMode);
    }

    @Override
    public String toString() {
        return "OnlineVocalizer{" +
                ", language=" + language +
                ", voice=" + voice +
                ", emotion=" + emotion +
                ", speed=" + speed +
                ", soundFormat=" + soundFormat +
                ", autoPlay=" + autoPlay +
                ", quality=" + quality +
                ", serverRequestVolume=" + serverRequestVolume +
                ", requestTimeoutMs='" + requestTimeoutMs + '\'' +
                ", chunkTimeoutMs='" + chunkTimeoutMs + '\'' +
                '}';
    }

    /**
     * Builder for OnlineVocalizer
     */
    public static class Builder {
        /**
         * language and listener come only from the constructor; session stays null and the other
         * fields keep the defaults below unless a setter changes them.
         */
        private Language language;
        private SynthesizerListener listener;
        private Voice voice = Voice.JANE;
        private Emotion emotion = Emotion.neutral;
        private float speed = 1.f;
        private SoundFormat soundFormat = SoundFormat.OPUS;
        private Quality quality = Quality.ultraHigh;
        private boolean autoPlay = true;
        private float serverRequestVolume = 1.0f;
        private UniProxySession session;
        /**
         * Both timeouts default to 5000 ms, i.e. 5 s.
         */
        private long requestTimeoutMs = 5000;
        private long chunkTimeoutMs = 5000;

        public Builder(Language language, SynthesizerListener listener) {
            this.language = language;
            this.listener = listener;
        }

        /**
         * Each call creates a new OnlineVocalizer and implementation from the current values; a
         * null language throws in the constructor.
         */
        public OnlineVocalizer build() {
            return new OnlineVocalizer(listener, language, voice, emotion, speed, soundFormat, autoPlay, quality, serverRequestVolume, session, requestTimeoutMs, chunkTimeoutMs);
        }

        /**
         * Normally when text to synthesis is specified, it is played automatically, but this behavior could be changed here.
         */
        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Add emotional tint to vocalized text
         */
        public Builder setEmotion(Emotion emotion) {
            this.emotion = emotion;
            return this;
        }

        /**
         * Timeout for server request, stored in {@link TimeUnit#MILLISECONDS}
         */
        public Builder setRequestTimeout(long duration, TimeUnit unit) {
            // TimeUnit.convert truncates, so 1500 MICROSECONDS becomes 1 ms; it saturates at
            // Long.MAX_VALUE instead of overflowing.
            this.requestTimeoutMs = TimeUnit.MILLISECONDS.convert(duration, unit);
            return this;
        }

        /**
         * Multiply generated sound speed
         */
        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        /**
         * Timeout for awaiting data chunks, stored in {@link TimeUnit#MILLISECONDS}
         */
        public Builder setChunkTimeout(long duration, TimeUnit unit) {
            // The same conversion applies here, e.g. 2 SECONDS is stored as 2000.
            this.chunkTimeoutMs = TimeUnit.MILLISECONDS.convert(duration, unit);
            return this;
        }

        /**
         * Speaker to vocalize text with
         */
        public Builder setVoice(Voice voice) {
            this.voice = voice;
            return this;
        }

        @Override
        public String toString() {
            return "OnlineVocalizer.Builder{" +
                    "listener=" + listener +
                    ", language=" + language +
                    ", voice=" + voice +
                    ", emotion=" + emotion +
                    ", speed=" + speed +
                    ", soundFormat=" + soundFormat +
                    ", quality=" + quality +
                    ", autoPlay=" + autoPlay +
                    ", serverRequestVolume=" + serverRequestVolume +
                    ", session='" + session + '\'' +
                    ", requestTimeoutMs='" + requestTimeoutMs + '\'' +
                    ", chunkTimeoutMs='" + chunkTimeoutMs + '\'' +
                    '}';
        }
    }

}
