/*
 * Runs Main through the Speaker helper with the vocalizer's JNI layer shadowed; texts is read as
 * the list of texts sent to that layer. The tests cover the formatted text reaching the engine,
 * voice and emotion preferences, text with nothing to say, and the limit on retries after an
 * error.
 */
package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.yandex.speechkit.Emotion;
import ru.yandex.speechkit.Voice;
import ru.yandex.speechkit.internal.ShadowVocalizerJniImpl;
import ru.yandex.speechkit.internal.ToneCodec;

@RunWith(RobolectricTestRunner.class)
public class SpeakTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Speaker speaker = new Speaker(context, SpeakTest::idle);
    final List<String> texts = ShadowVocalizerJniImpl.texts;

    /**
     * Sleeps first and then runs pending main-looper tasks, so toasts and callbacks posted during
     * the wait are handled afterwards.
     */
    static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks the condition about every 2 ms and fails with "timed out" once 10 seconds have
     * passed.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle(2))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test
    public void mainSpeaksTheFormattedTextOnItsTrackAndInWavMode() throws Exception {
        Files.writeString(new File(context.getFilesDir(), "Yandex.lexx").toPath(), "кот=к+от\n");
        long workers = HttpVoiceTest.workers();
        Speaker.Result streamed = speaker.speak("Кот пьет молоко.", 300, 100, 10000);
        // spoken holds the formatted text with the stress marks from the lexicon written above.
        // The decoded tones come back lower case without plus signs, and both lack the final full
        // stop.
        assertEquals("К+от пьёт молок+о", streamed.spoken);
        assertEquals("кот пьёт молоко", ToneCodec.decode(streamed.played.toByteArray(), 48000));
        assertTrue(streamed.callback.finished);

        speaker.pref("checkWav", "true");
        Speaker.Result wav = speaker.speak("Кот пьет молоко.", 100, 100, 10000);
        assertEquals(48000, wav.callback.sampleRate);
        assertEquals("кот пьёт молоко", ToneCodec.decode(wav.callback.audio.toByteArray(), 48000));
        assertEquals(0, wav.played.size());
        assertTrue(wav.callback.finished);
        // The first request's worker has ended; the last one's ends with the next request.
        assertTrue(HttpVoiceTest.workers() <= workers + 1);
    }

    @Test
    public void preferencesChooseTheVoiceAndEmotion() {
        speaker.main();
        // Positions 0 to 5 map to these voices in this order; assertEquals needs the very same
        // instance, as Voice has no equals.
        Voice[] voices = {Voice.ALYSS, Voice.ERMIL, Voice.JANE, Voice.OKSANA, Voice.OMAZH, Voice.ZAHAR};
        for (int i = 0; i < voices.length; i++) {
            speaker.pref("pos_Voice", String.valueOf(i));
            assertEquals(voices[i], Main.currentVoice);
            assertTrue(Main.useSpeechKit);
        }
        // Position 7 turns SpeechKit off and selects the filipp voice.
        speaker.pref("pos_Voice", "7");
        assertFalse(Main.useSpeechKit);
        assertEquals("filipp", Main.voiceName);
        speaker.pref("Emotion", "EVIL");
        assertEquals(Emotion.evil, Main.emotion);
        speaker.pref("Emotion", "NEUTRAL");
        assertEquals(Emotion.neutral, Main.emotion);
        // CHEERFUL maps to Emotion.good and also sets the emotion parameter string.
        speaker.pref("Emotion", "CHEERFUL");
        assertEquals(Emotion.good, Main.emotion);
        assertEquals("&emotion=good", Main.emotionParam);
    }

    @Test
    public void textWithoutLettersFinishesAtOnce() throws Exception {
        // With punctuation only, nothing is spoken, no audio comes back, and the callback finishes
        // in under a second.
        Speaker.Result result = speaker.speak("... — !?", 100, 100, 10000);
        assertTrue(result.callback.finished);
        assertNull(result.spoken);
        assertEquals(0, result.audio().length);
        assertTrue(result.millis < 1000);
    }

    @Test
    public void anEngineErrorIsRetriedOnceAndASecondOneEndsTheRetries() throws Exception {
        // texts is a static list, so before includes texts from earlier tests.
        int before = texts.size();
        Speaker.Result result = new Speaker.Result();
        speaker.network(false);
        Thread request = speaker.request("кот", 100, 100, result);
        // The first attempt fails (error 7); the request waits 6 s, then 6 s more once the network is back.
        waitFor(() -> ShadowToast.showedToast("Check Internet Connection"));
        speaker.network(true);
        idle(8000);
        speaker.network(false);
        // Two texts reached the vocalizer: the first try and the single retry.
        waitFor(() -> texts.size() == before + 2);
        idle(1000);
        // A further retry would first tell of the missing network.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("YandexTTS Error"));
        assertFalse(result.callback.finished);
        // The callback finishes only after Main stops and the thread is interrupted, and the count
        // stays at two, so no third attempt was made.
        speaker.main.onStop();
        request.interrupt();
        request.join();
        assertTrue(result.callback.finished);
        assertEquals(before + 2, texts.size());
    }
}
