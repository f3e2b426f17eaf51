package ru.cylenia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import app.sound.SoundPlayer;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineModel;
import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.OnlineVocalizer;
import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.Sounds;
import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.SpeechSourceImpl;
import ru.yandex.speechkit.Synthesis;
import ru.yandex.speechkit.Synthesizer;
import ru.yandex.speechkit.SynthesizerListener;
import ru.yandex.speechkit.SynthesizerListener2;
import ru.yandex.speechkit.Track;
import ru.yandex.speechkit.VocalizerListener;
import ru.yandex.speechkit.internal.IdentificationRequest;
import ru.yandex.speechkit.internal.RegistrationRequest;

/**
 * The start's commands for the library calls that no screen reaches (test code only): each one makes
 * the call as an app would, with the microphone fed from a WAV file (the `mic` command), waits for the
 * library's callbacks and prints them. It holds no program logic.
 */
class LibraryCommands {
    private final Start start;
    /** Bytes written to any AudioTrack since the listener was installed. */
    private final AtomicLong played = new AtomicLong();

    LibraryCommands(Start start) {
        this.start = start;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // The app using the library holds the microphone permission.
        shadowOf((Application) start.context.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (SingletonSpeechKit.getInstance().getContext() == null) {
            try {
                SingletonSpeechKit.getInstance().initialize(start.context, "start");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void print(String line) {
        System.out.println("  " + line);
    }

    /** Lets the screen and the workers run until done says so, at most the given milliseconds. */
    private void await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            start.idle(50);
        start.idle(0);
        if (!done.getAsBoolean())
            print("(no answer in " + millis + " ms)");
    }

    void execute(String name, List<String> args) throws Exception {
        switch (name) {
            case "spot" -> spot(args.get(0), args.get(1));
            case "vocalize" -> vocalize(args.get(0), args.size() > 1 ? args.get(1) : null);
            case "recognize" -> recognize(args.get(0), args.size() > 1 && args.get(1).equals("biometry"));
            case "register" -> register(args.get(0), args.size() > 1 ? args.get(1) : "speaker1");
            case "identify" -> identify(args.get(0));
            case "sound" -> sound(args.get(0), args.size() > 1 && args.get(1).equals("listener"));
            default -> throw new IllegalArgumentException("unknown command: " + name);
        }
    }

    void spot(String model, String wav) throws Exception {
        start.execute("mic " + wav);
        AtomicBoolean done = new AtomicBoolean();
        PhraseSpotter spotter = new PhraseSpotter.Builder(model, new PhraseSpotterListener() {
            @Override
            public void onStarted(PhraseSpotter phraseSpotter) {
                print("started");
            }

            @Override
            public void onPhraseDetected(PhraseSpotter phraseSpotter, String phrase, int i) {
                print("phrase detected: \"" + phrase + "\", index " + i);
                done.set(true);
            }

            @Override
            public void onError(PhraseSpotter phraseSpotter, Error error) {
                print("error " + error.getCode() + ": " + error.getMessage());
                done.set(true);
            }
        }).build();
        spotter.prepare();
        spotter.start();
        await(done::get, 10000);
        spotter.stop();
        spotter.destroy();
    }

    void vocalize(String text, String wav) throws Exception {
        java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
        AtomicBoolean done = new AtomicBoolean();
        long before = played.get();
        int[] chunks = {0};
        OnlineVocalizer vocalizer = new OnlineVocalizer.Builder(Language.RUSSIAN, new SynthesizerListener() {
            // The library's adapter reports playing begin as onSynthesisStarted, playing done as
            // onSynthesisCancelled and synthesis done as onPrepared.
            @Override
            public void onPrepared(Synthesizer synthesizer) {
                print("synthesis done (onPrepared), " + chunks[0] + " chunks");
            }

            @Override
            public void onSynthesisCancelled(Synthesizer synthesizer) {
                print("playing done (onSynthesisCancelled), " + (played.get() - before) + " bytes played");
                done.set(true);
            }

            @Override
            public void onSynthesisStarted(Synthesizer synthesizer) {
                print("playing begins (onSynthesisStarted)");
            }

            @Override
            public void onSynthesisDone(Synthesizer synthesizer, Synthesis synthesis) {
                chunks[0]++;
                audio.writeBytes(synthesis.getAudio().getData());
            }

            @Override
            public void onError(Synthesizer synthesizer, Error error) {
                print("error " + error.getCode() + ": " + error.getMessage());
                done.set(true);
            }
        }).build();
        vocalizer.prepare();
        vocalizer.synthesize(text, Synthesizer.EnqueueMode.INTERRUPT);
        await(done::get, 10000);
        vocalizer.destroy();
        if (wav != null)
            java.nio.file.Files.write(java.nio.file.Paths.get(wav), RecognizerStart.wav(audio.toByteArray(), 48000));
    }

    void recognize(String wav, boolean biometry) throws Exception {
        start.execute("mic " + wav);
        AtomicBoolean done = new AtomicBoolean();
        OnlineRecognizer recognizer = new OnlineRecognizer.Builder(Language.RUSSIAN, new OnlineModel("queries"), new RecognizerListener() {
            @Override
            public void onRecognition(Recognizer recognizer, Recognition result, boolean isFinal) {
                if (!isFinal)
                    return;
                for (RecognitionHypothesis hypothesis : result.getHypotheses())
                    print(String.format(Locale.ROOT, "hypothesis \"%s\" (%.2f)", hypothesis.getNormalized(), hypothesis.getConfidence()));
                print("result: \"" + result.getBestResultText() + "\"");
                if (result.getBiometry() != null)
                    print("biometry: " + result.getBiometry());
                done.set(true);
            }

            @Override
            public void onRecognizerError(Recognizer recognizer, Error error) {
                print("error " + error.getCode() + ": " + error.getMessage());
                done.set(true);
            }

            @Override
            public void onListeningStarted(Recognizer recognizer) {
            }

            @Override
            public void onSpeechStarted(Recognizer recognizer) {
            }

            @Override
            public void onSpeechEnded(Recognizer recognizer) {
            }

            @Override
            public void onRecordingStopped(Recognizer recognizer) {
            }

            @Override
            public void onRecognitionFinished(Recognizer recognizer) {
            }

            @Override
            public void onPowerUpdate(Recognizer recognizer, float volume) {
            }

            @Override
            public void onTrack(Recognizer recognizer, Track track) {
            }
        }).setRequestBiometry(biometry).build();
        recognizer.prepare();
        recognizer.startRecording();
        await(done::get, 15000);
        recognizer.destroy();
    }

    void register(String wav, String id) throws Exception {
        start.execute("mic " + wav);
        AtomicBoolean done = new AtomicBoolean();
        RegistrationRequest request = new RegistrationRequest(null, new SpeechSourceImpl.Builder(start.context).build(), new VocalizerListener() {
            // The library's adapter reports recording start as onSynthesisStarted, recording stop as
            // onSpeakingFinished and registration done as onSynthesisFinished.
            @Override
            public void onSynthesisStarted(SpeechMarker speechMarker) {
                print("recording started");
            }

            @Override
            public void onSpeakingFinished(SpeechMarker speechMarker) {
                print("recording stopped");
            }

            @Override
            public void onSynthesisFinished(SpeechMarker speechMarker) {
                print("registered \"" + id + "\"");
                done.set(true);
            }

            @Override
            public void onSynthesisError(SpeechMarker speechMarker, Error error) {
                print("error " + error.getCode() + ": " + error.getMessage());
                done.set(true);
            }
        }, id, null);
        request.start();
        await(done::get, 10000);
        request.destroy();
    }

    void identify(String wav) throws Exception {
        start.execute("mic " + wav);
        AtomicBoolean done = new AtomicBoolean();
        IdentificationRequest request = new IdentificationRequest(null, new SpeechSourceImpl.Builder(start.context).build(), new SynthesizerListener2() {
            // The library's adapter reports recording start and stop as synthesis started and
            // completed, and the speaker's id as a chunk.
            @Override
            public void onSynthesisStarted(SpeechMarker synthesizer) {
                print("recording started");
            }

            @Override
            public void onSynthesisCompleted(SpeechMarker synthesizer) {
                print("recording stopped");
            }

            @Override
            public void onChunkReceived(SpeechMarker synthesizer, String text) {
                print("identified \"" + text + "\"");
                done.set(true);
            }

            @Override
            public void onSynthesisError(SpeechMarker synthesizer, Error error) {
                print("error " + error.getCode() + ": " + error.getMessage());
                done.set(true);
            }
        }, "");
        request.start();
        await(done::get, 10000);
        request.destroy();
    }

    void sound(String which, boolean listener) {
        SoundBuffer sound = switch (which) {
            case "start" -> Sounds.getStartSound();
            case "cancel" -> Sounds.getCancelSound();
            case "finish" -> Sounds.getFinishSound();
            case "wait" -> Sounds.getWaitSound();
            default -> throw new IllegalArgumentException("unknown sound: " + which);
        };
        if (sound.getSoundInfo() == null) {
            print("no sound");
            return;
        }
        long duration = SoundBuffer.calculateDurationMs(sound);
        print(which + ": " + sound.getSoundInfo() + ", " + sound.getData().length + " bytes, " + duration + " ms");
        long before = played.get();
        AtomicBoolean done = new AtomicBoolean();
        if (listener)
            SoundPlayer.getInstance().playWithListener(sound, () -> {
                print("onDone");
                done.set(true);
            });
        else
            SoundPlayer.getInstance().play(sound);
        await(() -> done.get() || !listener && played.get() - before >= sound.getData().length, duration + 3000);
        print((played.get() - before) + " bytes played");
    }
}
