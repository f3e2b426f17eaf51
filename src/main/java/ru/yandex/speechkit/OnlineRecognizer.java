/*
 * Collects recognition settings in a Builder and turns them into one of two implementations,
 * chosen once in the constructor. The platform recognizer receives only the language, the listener
 * and the VAD flag. RecognizerJniImpl receives every setting plus an adapter around the audio
 * source. Public calls are synchronized and forwarded to that implementation until destroy clears
 * it; after that they only log an error. The listener adapters get only a weak reference to this
 * object to pass to callbacks.
 */
package ru.yandex.speechkit;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.yandex.speechkit.internal.AudioSourceJniAdapter;
import ru.yandex.speechkit.internal.GoogleRecognizerImpl;
import ru.yandex.speechkit.internal.RecognizerJniImpl;
import ru.yandex.speechkit.internal.RecognizerListenerAdapter;
import ru.yandex.speechkit.internal.RecognizerListenerJniAdapter;
import ru.yandex.speechkit.internal.SKLog;

/**
 * Recognizes speech from an audio source, online or with the platform recognizer.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class OnlineRecognizer implements Recognizer {
    // After construction these settings are read only by toString; the implementation already
    // received their values.
    private final Language language;
    private OnlineModel onlineModel;
    private final boolean finishAfterFirstUtterance;
    private final long recordingTimeoutMs;
    private final long inactiveTimeoutMs;
    private final long waitForResultTimeoutMs;
    private final boolean waitForConnection;
    private final SoundFormat soundFormat;
    private final int encodingBitrate;
    private final int encodingComplexity;
    private final boolean disableAntimat;
    private final boolean vadEnabled;
    private final long silenceBetweenUtterancesMs;
    private final boolean enablePunctuation;
    private final boolean requestBiometry;
    private final AudioSourceJniAdapter audioSource;
    private final boolean enableMusicRecognition;
    private final String grammar;
    private final UniProxySession session;
    private final float newEnergyWeight;
    private final long reachabilityTimeoutMs;
    private final boolean usePlatformRecognizer;
    private final boolean enableManualPunctuation;
    // Null after destroy; every forwarding method checks it first.
    private Recognizer recognizerImpl;

    private OnlineRecognizer(final RecognizerListener recognizerListener,
                             final AudioSource audioSource, final Language language,
                             final OnlineModel model,
                             final boolean finishAfterFirstUtterance, final long recordingTimeoutMs, final long inactiveTimeoutMs, final long waitForResultTimeoutMs,
                             final boolean waitForConnection,
                             final SoundFormat soundFormat, final int encodingBitrate, final int encodingComplexity, final boolean disableAntimat, final boolean vadEnabled, final long silenceBetweenUtterancesMs, final boolean enablePunctuation,
                             final boolean requestBiometry,
                             final boolean enableMusicRecognition,
                             final String grammar, final UniProxySession session,
                             final float newEnergyWeight,
                             final long reachabilityTimeoutMs,
                             final boolean usePlatformRecognizer,
                             final boolean enableManualPunctuation) {
        SKLog.logMethod();
        this.language = language;
        this.onlineModel = model;
        this.finishAfterFirstUtterance = finishAfterFirstUtterance;
        this.recordingTimeoutMs = recordingTimeoutMs;
        this.inactiveTimeoutMs = inactiveTimeoutMs;
        this.waitForResultTimeoutMs = waitForResultTimeoutMs;
        this.waitForConnection = waitForConnection;
        this.soundFormat = soundFormat;
        this.encodingBitrate = encodingBitrate;
        this.encodingComplexity = encodingComplexity;
        this.disableAntimat = disableAntimat;
        this.vadEnabled = vadEnabled;
        this.silenceBetweenUtterancesMs = silenceBetweenUtterancesMs;
        this.enablePunctuation = enablePunctuation;
        this.enableManualPunctuation = enableManualPunctuation;
        this.requestBiometry = requestBiometry;
        // RecognizerJniImpl receives this AudioSourceJniAdapter wrapper rather than the caller's
        // AudioSource.
        this.audioSource = new AudioSourceJniAdapter(audioSource);
        this.enableMusicRecognition = enableMusicRecognition;
        this.grammar = grammar;
        this.session = session;
        this.newEnergyWeight = newEnergyWeight;
        this.reachabilityTimeoutMs = reachabilityTimeoutMs;
        this.usePlatformRecognizer = usePlatformRecognizer;
        // An anonymous helper lets the choice be one expression assigned to recognizerImpl. It is
        // called once, with the adapter and a WeakReference to this object.
        this.recognizerImpl = new Object() {
            public Recognizer create(AudioSourceJniAdapter audioSource, WeakReference<Recognizer> reference) {
                // With the platform recognizer only language.getValue(), the listener and
                // vadEnabled are used; the audio source and all other settings are not passed.
                if (usePlatformRecognizer) {
                    return new GoogleRecognizerImpl(language.getValue(), new RecognizerListenerAdapter(recognizerListener, reference), vadEnabled);
                } else {
                    RecognizerListenerJniAdapter listenerAdapter = new RecognizerListenerJniAdapter(recognizerListener, reference);
                    // A null model is passed as an empty name. The fifth argument is the literal
                    // true, not a Builder setting.
                    return new RecognizerJniImpl(audioSource, listenerAdapter, language, model != null ? model.getName() : "", true, finishAfterFirstUtterance, recordingTimeoutMs, inactiveTimeoutMs, waitForResultTimeoutMs, waitForConnection, soundFormat.getValue(), encodingBitrate, encodingComplexity, disableAntimat, vadEnabled, silenceBetweenUtterancesMs, enablePunctuation, requestBiometry, enableMusicRecognition, grammar, session, newEnergyWeight, reachabilityTimeoutMs, enableManualPunctuation);
                }
            }
        }.create(this.audioSource, new WeakReference<Recognizer>(this));
    }

    // Destroys the implementation once and drops it. Later calls do nothing, and the forwarding
    // methods only log.
    @Override
    public synchronized void destroy() {
        if (recognizerImpl != null) {
            recognizerImpl.destroy();
            recognizerImpl = null;
        }
    }

    // If the owner never called destroy, the implementation is still released when this object is
    // collected.
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    // Like startRecording and stopRecording, it forwards only while the implementation exists.
    @Override
    public synchronized void prepare() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.prepare();
    }

    @Override
    public synchronized void startRecording() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.startRecording();
    }

    @Override
    public synchronized void stopRecording() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.stopRecording();
    }

    @Override
    public String toString() {
        return "OnlineRecognizer{" +
                ", language=" + language +
                ", onlineModel=" + onlineModel +
                ", finishAfterFirstUtterance=" + finishAfterFirstUtterance +
                ", recordingTimeoutMs=" + recordingTimeoutMs +
                ", inactiveTimeoutMs=" + inactiveTimeoutMs +
                ", waitForResultTimeoutMs=" + waitForResultTimeoutMs +
                ", waitForConnection=" + waitForConnection +
                ", soundFormat=" + soundFormat +
                ", encodingBitrate=" + encodingBitrate +
                ", encodingComplexity=" + encodingComplexity +
                ", disableAntimat=" + disableAntimat +
                ", vadEnabled=" + vadEnabled +
                ", silenceBetweenUtterancesMs=" + silenceBetweenUtterancesMs +
                ", enablePunctuation=" + enablePunctuation +
                ", requestBiometry=" + requestBiometry +
                ", enableMusicRecognition=" + enableMusicRecognition +
                ", grammar=" + grammar +
                ", enableManualPunctuation=" + enableManualPunctuation +
                ", newEnergyWeight=" + newEnergyWeight +
                ", reachabilityTimeoutMs=" + reachabilityTimeoutMs +
                ", usePlatformRecognizer=" + usePlatformRecognizer +
                "}";
    }

    public interface OnlineRecognizerListener {
        void onResult(String preferredLanguage, List<String> supportedLanguages);

        void onSpeechEnded();
    }

    // Every field starts at a default, so build works right after construction; fields without a
    // setter keep their default.
    public static class Builder {
        private final Language language;
        private final RecognizerListener listener;
        private OnlineModel onlineModel;
        private UniProxySession session;
        private boolean usePlatformRecognizer;
        private boolean finishAfterFirstUtterance = true;
        /**
         * Default timeouts in milliseconds: 20000 = 20 s, 5000 = 5 s, 10000 = 10 s.
         */
        private long recordingTimeoutMs = 20000;
        private long inactiveTimeoutMs = 5000;
        private long waitForResultTimeoutMs = 10000;
        private boolean waitForConnection = false;
        /**
         * This is evaluated whenever a Builder is created. SingletonSpeechKit must already hold a
         * Context, and every Builder makes its own audio source.
         */
        private AudioSource audioSource = new SpeechSourceImpl.Builder(
                SingletonSpeechKit.getInstance().getContext()).build();
        private SoundFormat soundFormat = SoundFormat.OPUS;
        private String grammar = "";
        private int encodingBitrate = 24000;
        private int encodingComplexity = 0;
        private boolean disableAntimat = false;
        private boolean vadEnabled = true;
        private long silenceBetweenUtterancesMs = 0;
        private boolean enablePunctuation = true;
        private boolean requestBiometry = false;
        private boolean enableMusicRecognition = false;
        private boolean enableManualPunctuation = false;
        private float newEnergyWeight = 0.9f;
        private long reachabilityTimeoutMs = 5000;

        /**
         * Grammar constructor: the model is fixed to an OnlineModel named "onthefly", and the
         * given grammar replaces the empty default.
         */
        public Builder(final Language language, final String grammar,
                       final RecognizerListener listener) {
            this.language = language;
            this.onlineModel = new OnlineModel("onthefly");
            this.listener = listener;
            this.grammar = grammar;
        }

        /**
         * Model constructor: the grammar stays empty, and a null model reaches RecognizerJniImpl
         * as an empty name.
         */
        public Builder(final Language language, final OnlineModel model,
                       final RecognizerListener listener) {
            this.language = language;
            this.onlineModel = model;
            this.listener = listener;
        }

        /**
         * Each call builds a new recognizer, but recognizers built from the same Builder share its
         * audioSource instance.
         */
        public OnlineRecognizer build() {
            return new OnlineRecognizer(listener, audioSource, language, onlineModel, finishAfterFirstUtterance, recordingTimeoutMs, inactiveTimeoutMs, waitForResultTimeoutMs, waitForConnection, soundFormat, encodingBitrate, encodingComplexity,
                    disableAntimat, vadEnabled, silenceBetweenUtterancesMs, enablePunctuation, requestBiometry, enableMusicRecognition, grammar, session, newEnergyWeight, reachabilityTimeoutMs, usePlatformRecognizer, enableManualPunctuation);
        }

        public Builder setDisableAntimat(boolean disableAntimat) {
            this.disableAntimat = disableAntimat;
            return this;
        }

        /**
         * Enable punctuation in recognizer results
         */
        public Builder setEnablePunctuation(boolean enablePunctuation) {
            this.enablePunctuation = enablePunctuation;
            return this;
        }

        /**
         * Request voice biometry
         */
        public Builder setRequestBiometry(boolean requestBiometry) {
            this.requestBiometry = requestBiometry;
            return this;
        }

        @Override
        public String toString() {
            return "OnlineRecognizer.Builder{" +
                    "language=" + language +
                    ", onlineModel=" + onlineModel +
                    ", finishAfterFirstUtterance=" + finishAfterFirstUtterance +
                    ", recordingTimeout=" + recordingTimeoutMs +
                    ", inactiveTimeout=" + inactiveTimeoutMs +
                    ", waitForResultTimeout=" + waitForResultTimeoutMs +
                    ", waitForConnection=" + waitForConnection +
                    ", recognizerListener=" + listener +
                    ", audioSource=" + audioSource +
                    ", soundFormat=" + soundFormat +
                    ", encodingBitrate=" + encodingBitrate +
                    ", encodingComplexity=" + encodingComplexity +
                    ", disableAntimat=" + disableAntimat +
                    ", vadEnabled=" + vadEnabled +
                    ", silenceBetweenUtterancesMs=" + silenceBetweenUtterancesMs +
                    ", enablePunctuation=" + enablePunctuation +
                    ", requestBiometry=" + requestBiometry +
                    ", enableMusicRecognition=" + enableMusicRecognition +
                    ", grammar=" + grammar +
                    ", session='" + session + '\'' +
                    ", newEnergyWeight=" + newEnergyWeight +
                    ", reachabilityTimeoutMs=" + reachabilityTimeoutMs +
                    ", usePlatformRecognizer=" + usePlatformRecognizer +
                    '}';
        }
    }
}
