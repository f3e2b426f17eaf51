package ru.yandex.speechkit.internal;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.yandex.speechkit.Biometry;
import ru.yandex.speechkit.Error;

/**
 * Stand-in for the voice side of the library's native half (test code only): listens, as a
 * NativeAudioListener, to the audio source behind a native source handle and collects one sample
 * (until 300 ms of silence after speech, 3 s of silence, or stop); computes from it a voiceprint (how
 * often each tone sounds) and a Biometry; keeps the speakers registered on the voice server.
 */
class VoiceSample extends NativeAudioListener {
    /** The voice server's registered speakers: id to voiceprint. */
    static final Map<String, float[]> speakers = new ConcurrentHashMap<>();

    interface Events {
        void started();

        /** A chunk of audio has come (the phrase spotter reads the sample here). */
        default void heard(VoiceSample sample) {
        }

        /** The sample has ended: its audio, or an error. */
        void ended(byte[] pcm, int sampleRate, Error error);
    }

    private final Events events;
    private final boolean endAtSilence;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private boolean heard;
    private long received;
    private volatile boolean ended;

    /** A sample of the source behind the native handle; endAtSilence: it ends itself after speech or 3 s of silence. */
    VoiceSample(long sourceHandle, Events events, boolean endAtSilence) {
        super(sourceHandle);
        this.events = events;
        this.endAtSilence = endAtSilence;
    }

    /** Ends the sample on its own thread, reporting it unless cancelled. */
    void end(boolean report, Error error) {
        if (ended)
            return;
        ended = true;
        post(() -> {
            quit();
            if (report)
                events.ended(take(), sampleRate, error);
        });
    }

    /** Takes the audio collected since speech began. */
    byte[] take() {
        byte[] bytes = pcm.toByteArray();
        pcm.reset();
        heard = false;
        return bytes;
    }

    /** True when the audio holds speech followed by the given seconds of silence. */
    boolean speechThenSilence(double seconds) {
        byte[] bytes = pcm.toByteArray();
        return heard && ToneCodec.onset(bytes, Math.max(0, bytes.length / 2 - (int) (seconds * sampleRate))) < 0;
    }

    @Override
    protected void onData(byte[] chunk) {
        if (ended)
            return;
        received += chunk.length;
        heard |= ToneCodec.onset(chunk, 0) >= 0;
        if (heard)
            pcm.write(chunk, 0, chunk.length);
        events.heard(this);
        if (endAtSilence && (speechThenSilence(0.3) || !heard && received >= 3 * 2 * sampleRate))
            end(true, null);
    }

    @Override
    protected void onError(Error error) {
        end(true, error);
    }

    @Override
    protected void onStarted() {
        events.started();
    }

    @Override
    protected void onStopped() {
        end(true, null);
    }

    /** How often each tone sounds in the sample, as a unit vector; all zero for silence. */
    static float[] voiceprint(byte[] pcm, int sampleRate) {
        String text = ToneCodec.decode(pcm, sampleRate).replace(" ", "");
        float[] print = new float[ToneCodec.ALPHABET.length()];
        for (char c : text.toCharArray())
            print[ToneCodec.ALPHABET.indexOf(c)]++;
        double norm = 0;
        for (float v : print)
            norm += v * v;
        for (int i = 0; i < print.length && norm > 0; i++)
            print[i] /= Math.sqrt(norm);
        return print;
    }

    /** The registered speaker whose voiceprint is closest to the sample's (cosine at least 0.9), or null. */
    static String identify(float[] print) {
        String best = null;
        double bestScore = 0.9;
        for (Map.Entry<String, float[]> speaker : speakers.entrySet()) {
            double score = 0;
            for (int i = 0; i < print.length; i++)
                score += print[i] * speaker.getValue()[i];
            if (score >= bestScore) {
                bestScore = score;
                best = speaker.getKey();
            }
        }
        return best;
    }

    /**
     * Biometry of the sample: the higher its tones, the more female and younger the voice; the louder,
     * the more joyful; the share of Cyrillic letters spoken gives the ru-RU score.
     */
    static Biometry biometry(byte[] pcm, int sampleRate) {
        String text = ToneCodec.decode(pcm, sampleRate).replace(" ", "");
        double pitch = 0, cyrillic = 0;
        for (char c : text.toCharArray()) {
            pitch += ToneCodec.ALPHABET.indexOf(c) / (double) ToneCodec.ALPHABET.length();
            cyrillic += c >= 'а' && c <= 'я' || c == 'ё' ? 1 : 0;
        }
        float high = (float) (text.isEmpty() ? 0.5 : pitch / text.length());
        float ru = (float) (text.isEmpty() ? 0 : cyrillic / text.length());
        float joy = Math.min(1, ToneCodec.power(pcm, 0, pcm.length) * 5);
        float child = high * high, adult = 1 - child;
        return new Biometry(60 - 50 * high, 1 - high, high, child, adult,
                new Biometry.Group(child, 0, 0, (1 - high) * adult, high * adult, 0, 0),
                new Biometry.Emotion(0, 0, joy, 1 - joy, 0),
                new Biometry.LanguageScore[]{new Biometry.LanguageScore("ru-RU", ru), new Biometry.LanguageScore("en-US", 1 - ru)});
    }
}
