/*
 * Exercises the speech library's phrase spotter, speaker registration and identification,
 * vocalizer, recognizer, player helper, sound player and speech source under Robolectric, with the
 * microphone reading ToneCodec-encoded text. setUp grants recording, initialises
 * SingletonSpeechKit and adds an AudioTrack data listener that sums every byte played. Tests
 * record each callback as a string in events and compare the whole list, so the order and number
 * of callbacks are checked as well as results. The work runs off the test thread, so await
 * alternates real sleeps with main-looper time until a condition holds or about ten seconds have
 * passed.
 */
package ru.yandex.speechkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import app.sound.SoundPlayer;
import ru.yandex.speechkit.internal.IdentificationRequest;
import ru.yandex.speechkit.internal.NativeHandles;
import ru.yandex.speechkit.internal.RegistrationRequest;
import ru.yandex.speechkit.internal.SoundPlayerHelper;
import ru.yandex.speechkit.internal.SoundPlayerListener;
import ru.yandex.speechkit.internal.ToneCodec;

/** The library's calls that no screen reaches, on the native stand-in, the microphone saying tones. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Callback names in arrival order; await's conditions count them.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Total bytes written to any AudioTrack since setUp, across all tracks.
     */
    final AtomicLong played = new AtomicLong();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SingletonSpeechKit.getInstance().initialize(app, "key");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    /** The microphone says the text in tones, then stays silent. */
    static void say(String text) {
        // The text becomes 16 kHz PCM, which the recorder source below hands out in whatever sizes
        // the recorder asks for.
        byte[] pcm = ToneCodec.encode(text, 16000);
        AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                byte[] chunk = new byte[size];
                // at is the read offset. It keeps growing past the end, so once the text is used
                // up every chunk stays all zeros, which is silence.
                int from = at.getAndAdd(size);
                if (from < pcm.length)
                    System.arraycopy(pcm, from, chunk, 0, Math.min(size, pcm.length - from));
                // duplicate() writes through a view with its own position, so the caller's buffer
                // position is left where it was.
                buffer.duplicate().put(chunk);
                try {
                    // Pausing 5 ms per read paces the recording instead of letting it run through
                    // the data at full speed.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read, even past the text, so the recorder never sees a
                // short read.
                return size;
            }
        });
    }

    /**
     * At most 400 rounds of 25 ms looper time plus a 25 ms sleep. It returns without failing on
     * timeout, leaving the following assert to show what is missing, and the last idle runs tasks
     * already due.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phraseSpotterReportsThePhraseOfItsModelThatIsSaid() throws Exception {
        File model = File.createTempFile("model", ".txt");
        // One phrase per line. The phrase said is the second, and the expected event pairs it with
        // 1, so the index counts from zero.
        Files.writeString(model.toPath(), "алиса\nок гугл\n");
        say("ок гугл");
        PhraseSpotter spotter = new PhraseSpotter.Builder(model.getPath(), new PhraseSpotterListener() {
            public void onStarted(PhraseSpotter phraseSpotter) {
                events.add("started");
            }

            public void onPhraseDetected(PhraseSpotter phraseSpotter, String phrase, int i) {
                events.add(phrase + " " + i);
            }

            public void onError(PhraseSpotter phraseSpotter, Error error) {
                events.add("error " + error.getCode());
            }
        }).build();
        spotter.prepare();
        spotter.start();
        // Waits for exactly two events, started and the detection; an error in their place makes
        // the list assert fail.
        await(() -> events.size() == 2);
        spotter.destroy();
        assertEquals(List.of("started", "ок гугл 1"), events);
    }

    /** Hears the registration's and identification's events (reported through synthesis-named callbacks). */
    class RequestEvents implements VocalizerListener, SynthesizerListener2 {
        /**
         * Both requests signal their start through onSynthesisStarted and their end of recording
         * through either stop callback, so both are logged as stop. Registration success arrives
         * as onSynthesisFinished, and an identified speaker's name arrives through
         * onChunkReceived.
         */
        public void onSynthesisStarted(SpeechMarker marker) {
            events.add("start");
        }

        public void onSpeakingFinished(SpeechMarker marker) {
            events.add("stop");
        }

        public void onSynthesisCompleted(SpeechMarker marker) {
            events.add("stop");
        }

        public void onSynthesisFinished(SpeechMarker marker) {
            events.add("registered");
        }

        public void onChunkReceived(SpeechMarker marker, String id) {
            events.add("speaker " + id);
        }

        public void onSynthesisError(SpeechMarker marker, Error error) {
            events.add("error " + error.getCode());
        }
    }

    /** Registers (as "anna") or identifies the sample the microphone says. */
    void request(boolean register, String text) throws Exception {
        say(text);
        // Remembers the count so the wait looks for this request's own three events: start, stop
        // and then a result or an error.
        int before = events.size();
        SpeechSourceImpl source = new SpeechSourceImpl.Builder(RuntimeEnvironment.getApplication()).build();
        if (register) {
            RegistrationRequest request = new RegistrationRequest(null, source, new RequestEvents(), "anna", null);
            request.start();
            // destroy runs only after the three events, so the request is not torn down
            // mid-recognition.
            await(() -> events.size() == before + 3);
            request.destroy();
        } else {
            IdentificationRequest request = new IdentificationRequest(null, source, new RequestEvents(), "");
            request.start();
            await(() -> events.size() == before + 3);
            request.destroy();
        }
    }

    @Test
    public void identificationNamesTheRegisteredSpeakerOfAMatchingSample() throws Exception {
        // The same sample is registered and then identified, so identification must name anna.
        request(true, "привет мир");
        request(false, "привет мир");
        assertEquals(List.of("start", "stop", "registered", "start", "stop", "speaker anna"), events);
    }

    @Test
    public void destroyedRequestsLeaveNoNativeObjectBehind() throws Exception {
        // The two marker handles bracket every native object the requests create in between; get
        // returning null for each means destroy released all of them.
        long first = NativeHandles.put("");
        request(true, "привет мир");
        request(false, "привет мир");
        long last = NativeHandles.put("");
        for (long handle = first + 1; handle < last; handle++)
            assertNull(NativeHandles.get(handle));
    }

    @Test
    public void requestsReportErrorsForSilenceAndForAnUnknownVoice() throws Exception {
        // Silence yields error 9 for both kinds of request. Identifying a sample that differs from
        // the registered one yields error 10, even though the registration in between succeeded.
        request(true, "");
        request(true, "привет мир");
        request(false, "");
        request(false, "ок гугл");
        assertEquals(List.of("start", "stop", "error 9", "start", "stop", "registered",
                "start", "stop", "error 9", "start", "stop", "error 10"), events);
    }

    @Test
    public void vocalizerPlaysWhatItSynthesizesItself() throws Exception {
        OnlineVocalizer vocalizer = new OnlineVocalizer.Builder(Language.RUSSIAN, new SynthesizerListener() {
            // Playing begin comes as onSynthesisStarted, playing done as onSynthesisCancelled.
            public void onPrepared(Synthesizer synthesizer) {
                events.add("synthesized");
            }

            public void onSynthesisCancelled(Synthesizer synthesizer) {
                events.add("played " + played.get());
            }

            public void onSynthesisStarted(Synthesizer synthesizer) {
                events.add("playing");
            }

            public void onSynthesisDone(Synthesizer synthesizer, Synthesis synthesis) {
            }

            public void onError(Synthesizer synthesizer, Error error) {
                events.add("error " + error.getCode());
            }
        }).build();
        // The vocalizer synthesises and plays by itself, so the bytes played must equal the text
        // encoded at 48 kHz; the expected order puts the playing event before the prepared one.
        vocalizer.synthesize("привет", Synthesizer.EnqueueMode.INTERRUPT);
        await(() -> events.size() == 3);
        vocalizer.destroy();
        assertEquals(List.of("playing", "synthesized", "played " + ToneCodec.encode("привет", 48000).length), events);
    }

    /** Also: the listener hears each step of the recognition under its own name, in order. */
    @Test
    public void recognizerWithBiometryGivesTheTextAndTheSpeakersBiometry() throws Exception {
        say("привет мир");
        // A one-element array lets the anonymous listener store the final recognition for the
        // asserts.
        Recognition[] result = new Recognition[1];
        OnlineRecognizer recognizer = new OnlineRecognizer.Builder(Language.RUSSIAN, new OnlineModel("queries"), new RecognizerListener() {
            public void onRecognition(Recognizer recognizer, Recognition recognition, boolean isFinal) {
                if (isFinal)
                    result[0] = recognition;
            }

            public void onRecognizerError(Recognizer recognizer, Error error) {
                events.add("error " + error.getCode());
            }

            public void onListeningStarted(Recognizer recognizer) {
                events.add("listening");
            }

            public void onSpeechStarted(Recognizer recognizer) {
                events.add("speech");
            }

            public void onSpeechEnded(Recognizer recognizer) {
                // Logs whether the final result is still missing when speech ends; the assert
                // expects it to be missing.
                events.add("speech ended " + (result[0] == null));
            }

            public void onRecordingStopped(Recognizer recognizer) {
                events.add("stopped");
            }

            public void onRecognitionFinished(Recognizer recognizer) {
                events.add("finished " + (result[0] != null));
            }

            public void onPowerUpdate(Recognizer recognizer, float volume) {
            }

            public void onTrack(Recognizer recognizer, Track track) {
            }
        }).setRequestBiometry(true).build();
        recognizer.prepare();
        recognizer.startRecording();
        // Waits for at least five events; the exact list assert then rejects any extra event or
        // error.
        await(() -> events.size() >= 5);
        recognizer.destroy();
        assertEquals(List.of("listening", "speech", "speech ended true", "stopped", "finished true"), events);
        assertEquals("привет мир", result[0].getBestResultText());
        Biometry biometry = result[0].getBiometry();
        // With biometry requested, the first language score is exactly 1, and the male and female
        // scores add up to 1 within 1e-6.
        assertEquals(1f, biometry.getLanguageScores()[0].getScore(), 0);
        assertEquals(1f, biometry.getMaleScore() + biometry.getFemaleScore(), 1e-6);
    }

    /** Stereo; the second session underruns between its two buffers. */
    @Test
    public void playerHelperTellsTheEndOfEachSessionOnceAndEndsItsThreadOnRelease() throws Exception {
        // A copy-on-write list, since the test thread reads it while the helper may call the
        // listener from its player thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Threads alive before the helper exists, so the PlayerThread it starts can be picked out
        // by name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SoundPlayerHelper helper = new SoundPlayerHelper(new SoundPlayerListener() {
            public void onPlayingBegin() {
                heard.add("begin");
            }

            public void onPlayingDone() {
                heard.add("done");
            }

            public void onPlayerError(int errorCode) {
                heard.add("error " + errorCode);
            }
        }, 16000, 2, 2);
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PlayerThread") && !before.contains(t)).findFirst().get();
        // 6400 bytes of 16-bit stereo is 1600 frames, which at 16 kHz is 100 ms of sound.
        SoundBuffer sound = new SoundBuffer(new SoundInfo(SoundFormat.PCM, 2, 16000, 2), new byte[6400]);
        // The first session sends one buffer. The second sends two with a 200 ms pause after the
        // first, longer than its 100 ms of sound, so the track runs dry in between.
        for (int buffers = 1; buffers <= 2; buffers++) {
            for (int i = buffers; i > 0; i--) {
                helper.play(sound);
                Thread.sleep(i > 1 ? 200 : 0);
            }
            // sent is logged before setAllSoundSent. The expected list has done once per session
            // and only after sent, despite the mid-session underrun, and begin only once.
            heard.add("sent");
            helper.setAllSoundSent();
            int size = heard.size();
            await(() -> heard.size() > size);
        }
        helper.releaseAudioTrack();
        // releaseAudioTrack must end the player thread; join waits up to 5 s before the liveness
        // check.
        thread.join(5000);
        assertEquals(List.of("begin", "sent", "done", "sent", "done"), heard);
        assertFalse(thread.isAlive());
    }

    @Test
    public void soundPlayerPlaysTheLibrarysSoundsAndTellsTheListenerWhenDone() throws Exception {
        SoundBuffer sound = Sounds.getFinishSound();
        SoundPlayer.getInstance().playWithListener(sound, () -> events.add("done"));
        await(() -> !events.isEmpty());
        assertEquals(List.of("done"), events);
        // The bytes written to AudioTrack must equal the sound's data exactly, with nothing added
        // or dropped.
        assertEquals(sound.getData().length, played.get());
    }

    @Test
    public void soundPlayerTellsASecondSoundDoneOnlyWhenItHasPlayed() throws Exception {
        SoundBuffer first = Sounds.getFinishSound();
        // Silence with the first sound's format and four times its length.
        SoundBuffer second = new SoundBuffer(first.getSoundInfo(), new byte[first.getData().length * 4]);
        SoundPlayer.getInstance().playWithListener(first, () -> events.add("first"));
        SoundPlayer.getInstance().playWithListener(second, () -> events.add("second"));
        // Looper time just past the first sound's length fires only the first listener; adding the
        // second's length fires the second too, so each done follows its sound's real duration.
        ShadowLooper.idleMainLooper(SoundBuffer.calculateDurationMs(first) + 10, TimeUnit.MILLISECONDS);
        assertEquals(List.of("first"), events);
        ShadowLooper.idleMainLooper(SoundBuffer.calculateDurationMs(second), TimeUnit.MILLISECONDS);
        assertEquals(List.of("first", "second"), events);
    }

    /** The state is 0 while idle and 1 while recording. */
    @Test
    public void speechSourceReportsItsState() throws Exception {
        // Adding a listener starts recording, which shows as state 1, and removing the only
        // listener takes the state back to 0.
        say("привет");
        SpeechSourceImpl source = new SpeechSourceImpl.Builder(RuntimeEnvironment.getApplication()).build();
        assertEquals(0, source.getState());
        AudioSourceListener listener = new AudioSourceListener() {
            public void onAudioSourceData(AudioSource audioSource, ByteBuffer buffer) {
            }

            public void onAudioSourceError(AudioSource audioSource, Error error) {
            }

            public void onAudioSourceStarted(AudioSource audioSource) {
            }

            public void onAudioSourceStopped(AudioSource audioSource) {
            }
        };
        source.addListener(listener);
        await(() -> source.getState() == 1);
        assertEquals(1, source.getState());
        source.removeListener(listener);
        assertEquals(0, source.getState());
    }
}
