/*
 * Drives Main end to end over HTTP through the Speaker helper, against the local TtsServer that is
 * started before each test and stopped after it. Played audio and callback audio are decoded back
 * to text with ToneCodec at 48000 Hz, so a check passes only if the whole text came through.
 * Toasts seen while Speaker waits are collected in messages.
 */
package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.speechkit.internal.ToneCodec;

/** Main speaks through an HTTP voice against the stand-in server (TtsServer). */
@RunWith(RobolectricTestRunner.class)
public class HttpVoiceTest {
    static final String TEXT = "привет мир";
    final List<String> messages = new ArrayList<>();
    /**
     * Speaker calls this while it waits. It runs pending main-looper tasks, adds the latest toast
     * when the toast count has grown past messages, then sleeps; at most one toast is taken per
     * call.
     */
    final Speaker speaker = new Speaker(RuntimeEnvironment.getApplication(), millis -> {
        ShadowLooper.idleMainLooper();
        if (ShadowToast.shownToastCount() > messages.size())
            messages.add(ShadowToast.getTextOfLatestToast());
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    });

    @Before
    public void httpVoice() throws Exception {
        // Selects voice position 6 and points ttsUrl at the server just started.
        speaker.pref("pos_Voice", "6");
        speaker.pref("ttsUrl", TtsServer.start());
    }

    @After
    public void stopServer() {
        TtsServer.stop();
    }

    /** The worker threads Main started for requests that are still running. */
    static long workers() {
        // Counts live threads with speakWithLooper anywhere on their stack, whatever the thread is
        // named.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("speakWithLooper"))).count();
    }

    @Test
    public void speaksTheTextOnTheTrackAndInWavMode() throws Exception {
        long workers = workers();
        Speaker.Result streamed = speaker.speak(TEXT, 100, 100, 5000);
        assertEquals(TEXT, ToneCodec.decode(streamed.played.toByteArray(), 48000));
        assertTrue(streamed.callback.finished);

        speaker.pref("checkWav", "true");
        Speaker.Result wav = speaker.speak(TEXT, 100, 100, 5000);
        assertEquals(TEXT, ToneCodec.decode(wav.callback.audio.toByteArray(), 48000));
        // In WAV mode the audio goes only to the callback and nothing to the track, and the
        // workers of both requests have ended.
        assertEquals(0, wav.played.size());
        assertEquals(workers, workers());
    }

    @Test
    public void checkCutDropsTheFirstChunksSixteenForValtz() throws Exception {
        int full = speaker.speak(TEXT, 100, 100, 5000).played.size();
        speaker.pref("checkCut", "true");
        // One chunk is 2304 bytes, so six dropped chunks remove 13824 bytes on the track, and
        // voice 9 in WAV mode loses sixteen, 36864 bytes, measured against the same full length.
        assertEquals(6 * 2304, full - speaker.speak(TEXT, 100, 100, 5000).played.size());
        speaker.pref("pos_Voice", "9");
        speaker.pref("checkWav", "true");
        assertEquals(16 * 2304, full - speaker.speak(TEXT, 100, 100, 5000).callback.audio.size());
    }

    @Test
    public void unreachableServerShowsTheErrorRetriesOnceThenStops() throws Exception {
        TtsServer.stop();
        // Expected: the connection error for the first try, the same error for the single retry,
        // then the stopped notice, with two tones played, no audio, and an end before the time
        // given.
        Speaker.Result result = speaker.speak(TEXT, 100, 100, 18600);
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("YandexTTS Error\njava.net.ConnectException"));
        assertEquals(messages.get(0), messages.get(1));
        assertEquals("YandexTTS\n  stopped", messages.get(2));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, result.played.size());
        assertTrue(result.millis < 18600);
    }

    @Test
    public void audioThatCannotBeDecodedEndsTheRequestAndTheNextOnePlays() throws Exception {
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            // Answers every request with status 200 and four zero bytes, which cannot be decoded
            // as audio.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        broken.start();
        speaker.pref("ttsUrl", "http://127.0.0.1:" + broken.getAddress().getPort() + "/generate");
        assertTrue(speaker.speak(TEXT, 100, 100, 5000).millis < 5000);
        broken.stop(0);
        speaker.pref("ttsUrl", TtsServer.url());
        assertEquals(TEXT, ToneCodec.decode(speaker.speak(TEXT, 100, 100, 5000).played.toByteArray(), 48000));
    }
}
