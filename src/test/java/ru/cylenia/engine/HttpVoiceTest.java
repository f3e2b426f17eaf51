package ru.cylenia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.internal.ToneCodec;

/** Main speaks through an HTTP voice against the stand-in server (TtsServer). */
@RunWith(RobolectricTestRunner.class)
public class HttpVoiceTest {
    static final String TEXT = "привет мир";
    final ByteArrayOutputStream track = new ByteArrayOutputStream(), wav = new ByteArrayOutputStream();
    final List<String> toasts = new ArrayList<>();
    Main main;

    @Before
    public void engine() throws Exception {
        settings(6, false, false);
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> track.write(data, 0, data.length));
        main = Robolectric.buildService(Main.class).create().get();
    }

    /** Chooses the HTTP voice at that position and the switches; the URL points at the server. */
    static void settings(int voice, boolean wavMode, boolean cut) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("pos_Voice", voice).putBoolean("checkWav", wavMode).putBoolean("checkCut", cut)
                .putString("ttsUrl", TtsServer.start()).commit();
    }

    /** Sends the text as the framework does; runs the main looper until the request ends (or the time is up). */
    Thread speak(long maxMillis) throws Exception {
        track.reset();
        wav.reset();
        Thread request = new Thread(() -> main.onSynthesizeText(new SynthesisRequest(TEXT, new Bundle()), new SynthesisCallback() {
            public int getMaxBufferSize() { return 4096; }
            public int start(int rate, int format, int channels) { return 0; }
            public int audioAvailable(byte[] data, int offset, int length) { wav.write(data, offset, length); return 0; }
            public int done() { return 0; }
            public void error() { }
            public void error(int code) { }
            public boolean hasStarted() { return true; }
            public boolean hasFinished() { return false; }
        }));
        request.start();
        for (long end = System.currentTimeMillis() + maxMillis; request.isAlive() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (ShadowToast.shownToastCount() > toasts.size())
                toasts.add(ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return request;
    }

    @After
    public void stop() {
        main.onStop();
        TtsServer.stop();
    }

    @Test
    public void speaksTheTextOnTheTrackAndInWavMode() throws Exception {
        speak(5000);
        assertEquals(TEXT, ToneCodec.decode(track.toByteArray(), 48000));
        settings(6, true, false);
        speak(5000);
        assertEquals(TEXT, ToneCodec.decode(wav.toByteArray(), 48000));
        assertEquals(0, track.size());
    }

    @Test
    public void checkCutDropsTheFirstChunksSixteenForValtz() throws Exception {
        speak(5000);
        int full = track.size();
        settings(9, false, true);
        speak(5000);
        assertEquals(16 * 2304, full - track.size());
        settings(6, true, true);
        speak(5000);
        assertEquals(6 * 2304, full - wav.size());
    }

    @Test
    public void unreachableServerShowsTheErrorRetriesOnceThenStops() throws Exception {
        settings(6, true, false);
        TtsServer.stop();
        Thread request = speak(19000);
        assertEquals(List.of("YandexTTS Error", "YandexTTS Error", "YandexTTS\n  stopped"),
                toasts.stream().map(t -> t.split("\n")[0].equals("YandexTTS Error") ? "YandexTTS Error" : t).toList());
        assertTrue(toasts.get(0).contains("ConnectException"));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, wav.size());
        main.onStop();
        request.interrupt();
    }
}
