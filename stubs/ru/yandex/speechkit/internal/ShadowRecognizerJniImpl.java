package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.RecognitionWord;
import ru.yandex.speechkit.SingletonSpeechKit;

/**
 * Stand-in for the native half of RecognizerJniImpl (test code only): the native recognizer listens to
 * the audio source on its own thread, reports recording begin, speech detected, power, partial results,
 * speech ends, recording done, the final recognition and recognition done, in that order; the text is
 * read from the tones in the audio (ToneCodec), '|' separating alternative hypotheses; with biometry
 * requested, the final recognition carries the Biometry of the audio (VoiceSample). Silence gives
 * "no speech" (error 9), no network error 7.
 */
@Implements(RecognizerJniImpl.class)
public class ShadowRecognizerJniImpl {
    @Implementation
    protected long native_Create(long audioSourceHandle, long listenerHandle, String language, String model,
            boolean punctuation, boolean profanityFilter, long vadBeforeSpeechSilenceDuration,
            long vadMaxSpeechDuration, long vadAfterSpeechSilenceDuration, boolean speechStartPartialResults,
            String topic, int sampleRate, int audioFormat, boolean vadEnabled, boolean longSpeechModel,
            long longSpeechPause, boolean performIntermediateResultsIfLongSpeech, boolean logging,
            boolean useEnergyStats, String metadata, long uniProxyHandler, float powerInterval, long startingPause,
            boolean useOpus) {
        // OnlineRecognizer passes its recording timeout (20 s) and its inactivity timeout (5 s) in these places.
        NativeRecognizer recognizer = new NativeRecognizer(audioSourceHandle, NativeHandles.get(listenerHandle),
                vadBeforeSpeechSilenceDuration, vadMaxSpeechDuration);
        recognizer.biometry = logging; // where OnlineRecognizer passes requestBiometry
        return NativeHandles.put(recognizer);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        native_Cancel(handle);
        NativeHandles.remove(handle);
    }

    @Implementation
    protected void native_Cancel(long handle) {
        NativeRecognizer recognizer = NativeHandles.get(handle);
        if (recognizer != null)
            recognizer.quit();
    }

    @Implementation
    protected void native_Prepare(long handle) {
    }

    @Implementation
    protected void native_StartRecording(long handle) {
        NativeHandles.<NativeRecognizer>get(handle).start();
    }

    @Implementation
    protected void native_StopRecording(long handle) {
        NativeRecognizer recognizer = NativeHandles.get(handle);
        if (recognizer != null)
            recognizer.post(recognizer::onStopped);
    }

    /** The recognition of a text: one hypothesis per '|'-separated alternative, best first, with its words. */
    public static Recognition recognition(String text) {
        List<RecognitionHypothesis> hypotheses = new ArrayList<>();
        String[] alternatives = text.split("\\|");
        for (int i = 0; i < alternatives.length; i++) {
            String normalized = alternatives[i].trim();
            float confidence = 1f / (i + 1);
            List<RecognitionWord> words = new ArrayList<>();
            for (String word : normalized.split(" "))
                if (!word.isEmpty())
                    words.add(new RecognitionWord(word, confidence));
            if (!normalized.isEmpty())
                hypotheses.add(new RecognitionHypothesis(words.toArray(new RecognitionWord[0]), normalized, confidence));
        }
        return new Recognition(hypotheses.toArray(new RecognitionHypothesis[0]), null);
    }

    public static class NativeRecognizer extends NativeAudioListener {
        /** Silence that ends an utterance. */
        static final long END_SILENCE_MS = 800;
        final RecognizerListenerJniAdapter listener;
        final long maxRecordingMs, noSpeechMs;
        final ByteArrayOutputStream heard = new ByteArrayOutputStream();
        /** Sample where speech began (-1: none yet) and the end of the last loud chunk. */
        int speechAt, loudUntil;
        String partial;
        boolean biometry;

        public NativeRecognizer(long audioSourceHandle, RecognizerListenerJniAdapter listener, long maxRecordingMs, long noSpeechMs) {
            super(audioSourceHandle);
            this.listener = listener;
            this.maxRecordingMs = maxRecordingMs;
            this.noSpeechMs = noSpeechMs;
        }

        public void start() {
            if (isListening())
                return;
            NetworkState network = NetworkReachabilityHelper.getCurrentNetworkState(SingletonSpeechKit.getInstance().getContext());
            if (!network.isConnected) {
                listener.onErrorInternal(new Error(7, "No network connection: " + network.description));
                return;
            }
            heard.reset();
            speechAt = -1;
            partial = "";
            listen();
        }

        long ms(int samples) {
            return 1000L * samples / sampleRate;
        }

        /** The text heard so far. */
        public String text() {
            return ToneCodec.decode(heard.toByteArray(), sampleRate);
        }

        @Override
        protected void onStarted() {
            listener.onRecordingBeginInternal();
        }

        @Override
        protected void onData(byte[] pcm) {
            int before = heard.size() / 2;
            heard.write(pcm, 0, pcm.length);
            int samples = heard.size() / 2, onset = ToneCodec.onset(pcm, 0);
            listener.onPowerUpdatedInternal(ToneCodec.power(pcm, 0, pcm.length));
            if (onset >= 0)
                loudUntil = samples;
            if (speechAt < 0 && onset >= 0) {
                speechAt = before + onset;
                listener.onSpeechDetectedInternal();
            }
            if (speechAt < 0 ? ms(samples) >= noSpeechMs : ms(samples - loudUntil) >= END_SILENCE_MS || ms(samples) >= maxRecordingMs) {
                onStopped();
                return;
            }
            String text = speechAt < 0 ? "" : text();
            if (!text.isEmpty() && !text.equals(partial)) {
                partial = text;
                listener.onPartialResultsInternal(recognition(text), false);
            }
        }

        @Override
        protected void onError(Error error) {
            if (quit())
                listener.onErrorInternal(error);
        }

        /** Recording ends (the source stopped, the user stopped it or the speech ended): the result, or "no speech". */
        @Override
        protected void onStopped() {
            if (!quit())
                return;
            String text = speechAt < 0 ? "" : text();
            if (text.isEmpty()) {
                listener.onErrorInternal(new Error(9, "No speech detected"));
                return;
            }
            listener.onSpeechEndsInternal();
            listener.onRecordingDoneInternal();
            Recognition result = recognition(text);
            listener.onPartialResultsInternal(biometry ? new Recognition(result.getHypotheses(), VoiceSample.biometry(heard.toByteArray(), sampleRate)) : result, true);
            listener.onRecognitionDoneInternal();
        }
    }
}
