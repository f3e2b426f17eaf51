package ru.cylenia.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.tts.SynthesisRequest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.LongConsumer;

import ru.yandex.speechkit.internal.ShadowVocalizerJniImpl;
import ru.yandex.speechkit.internal.ToneCodec;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part of the TTS framework and of the settings screen (test code only): sets the
 * engine's preferences, switches the network, and sends text to Main as the framework does, on a
 * synthesis thread of its own, collecting the audio from Main's AudioTrack or from the callback.
 */
public class Speaker {
    /** What one request gave: the callback, the bytes played on AudioTrack, the text the engine spoke. */
    public static class Result {
        public final CollectingCallback callback = new CollectingCallback();
        public final ByteArrayOutputStream played = new ByteArrayOutputStream();
        public String spoken;
        public long millis;

        public byte[] audio() {
            return (callback.audio.size() > 0 ? callback.audio : played).toByteArray();
        }
    }

    final Context context;
    final LongConsumer idle;
    public Main main;

    /** idle lets the main looper run for the given milliseconds while the synthesis thread works. */
    public Speaker(Context context, LongConsumer idle) {
        this.context = context;
        this.idle = idle;
    }

    public void pref(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        if (key.startsWith("check"))
            editor.putBoolean(key, Boolean.parseBoolean(value));
        else if (key.startsWith("pos_"))
            editor.putInt(key, Integer.parseInt(value));
        else
            editor.putString(key, value);
        editor.commit();
    }

    public void network(boolean on) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public Main main() {
        if (main == null)
            main = Robolectric.buildService(Main.class).create().get();
        return main;
    }

    /** Starts a request on a synthesis thread, as the framework does; the thread is returned running. */
    public Thread request(String text, int rate, int pitch, Result result) throws Exception {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        set(request, "setSpeechRate", rate);
        set(request, "setPitch", pitch);
        Main engine = main();
        Thread thread = new Thread(() -> engine.onSynthesizeText(request, result.callback), "SynthThread");
        thread.start();
        return thread;
    }

    static void set(SynthesisRequest request, String setter, int value) throws Exception {
        Method method = SynthesisRequest.class.getDeclaredMethod(setter, int.class);
        method.setAccessible(true);
        method.invoke(request, value);
    }

    /** Speaks the text and waits until Main is done, or stops it (as the framework does) after timeoutMs. */
    public Result speak(String text, int rate, int pitch, long timeoutMs) throws Exception {
        Result result = new Result();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (result.played) {
                result.played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        List<String> texts = ShadowVocalizerJniImpl.texts;
        int before = texts.size();
        long start = System.currentTimeMillis();
        Thread thread = request(text, rate, pitch, result);
        while (thread.isAlive() && System.currentTimeMillis() - start < timeoutMs)
            idle.accept(10);
        if (thread.isAlive()) {
            main.onStop();
            thread.interrupt();
            while (thread.isAlive())
                idle.accept(10);
        }
        result.millis = System.currentTimeMillis() - start;
        idle.accept(0);
        ShadowAudioTrack.removeAudioDataListener(listener);
        result.spoken = texts.size() > before ? texts.get(texts.size() - 1) : null;
        return result;
    }

    /** The start's tts command: speaks, writes the audio to a WAV file and prints what happened. */
    public void tts(List<String> args) throws Exception {
        boolean numbers = args.size() > 3 && args.get(1).matches("\\d+") && args.get(2).matches("\\d+");
        int rate = numbers ? Integer.parseInt(args.get(1)) : 100, pitch = numbers ? Integer.parseInt(args.get(2)) : 100;
        String text = String.join(" ", args.subList(numbers ? 3 : 1, args.size()));
        int toasts = ShadowToast.shownToastCount();
        Result result = speak(text, rate, pitch, 30000);
        byte[] audio = result.audio();
        writeWav(new File(args.get(0)), audio, 48000);
        System.out.println("  spoken: " + (result.spoken == null ? "(nothing)" : result.spoken + " (voice "
                + ShadowVocalizerJniImpl.last.voice + ", emotion " + ShadowVocalizerJniImpl.last.emotion + ")"));
        System.out.println("  heard in the audio: " + ToneCodec.decode(audio, 48000));
        System.out.println("  audio: " + audio.length + " bytes (" + audio.length / 96 + " ms) from "
                + (result.callback.audio.size() > 0 ? "the callback" : "AudioTrack") + " -> " + args.get(0));
        System.out.println("  done: " + result.callback.finished + " after " + result.millis + " ms");
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("  message: " + ShadowToast.getTextOfLatestToast().toString().replace("\n", " "));
    }

    static void writeWav(File file, byte[] pcm, int rate) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
