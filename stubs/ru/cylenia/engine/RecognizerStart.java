package ru.cylenia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.AudioRecord;
import android.os.Bundle;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.gui.RecognizerActivity;

/**
 * The start's recognizer commands (test code only): the microphone fed from a WAV file or silence,
 * the network switched off and on, the recognizer screen opened as another app opens it, the
 * microphone permission answered, a hypothesis chosen, and the screen's result printed.
 */
public final class RecognizerStart {
    private RecognizerStart() {
    }

    static void execute(Start start, String name, List<String> args) throws Exception {
        switch (name) {
            case "mic" -> microphone(args.get(0).equals("silence") ? null : Files.readAllBytes(Paths.get(args.get(0))));
            case "grant", "deny" -> {
                String[] permission = {Manifest.permission.RECORD_AUDIO};
                if (name.equals("grant"))
                    shadowOf((Application) start.context.getApplicationContext()).grantPermissions(permission);
                else
                    shadowOf((Application) start.context.getApplicationContext()).denyPermissions(permission);
                ShadowActivity.PermissionsRequest request = start.activity == null ? null : shadowOf(start.activity).getLastRequestedPermission();
                if (request != null && !start.activity.isFinishing()) {
                    start.activity.onRequestPermissionsResult(request.requestCode, permission, new int[]{
                            name.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                    start.idle(0);
                }
            }
            case "network" -> {
                ConnectivityManager connectivity = (ConnectivityManager) start.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setActiveNetworkInfo(args.get(0).equals("off") ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            }
            case "choose" -> {
                ListView list = (ListView) start.view("ys_hypotheses_list");
                int position = Integer.parseInt(args.get(0));
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                start.idle(0);
            }
            case "result" -> {
                ShadowActivity shadow = shadowOf(start.activity);
                int code = shadow.getResultCode();
                System.out.println("  result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code))
                        + (start.activity.isFinishing() ? " (finished)" : " (still open)"));
                Intent data = shadow.getResultIntent();
                Bundle extras = data == null ? null : data.getExtras();
                if (extras != null)
                    for (String key : extras.keySet())
                        System.out.println("  " + key + ": " + extras.get(key));
            }
            default -> throw new IllegalArgumentException("unknown command: " + name);
        }
    }

    /** Feeds each new microphone (AudioRecord) the WAV file's speech, then silence; all silence for null. */
    public static void microphone(byte[] wav) {
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r ->
                new Microphone(wav == null ? new byte[0] : pcm(wav, r.getSampleRate()), r.getSampleRate())));
    }

    /** A 16-bit mono PCM WAV file. */
    public static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    /** Opens the recognizer screen with ru.yandex.speechkit.gui.NAME extras given as NAME=VALUE. */
    static Activity open(Start start, List<String> args) throws Exception {
        if (SingletonSpeechKit.getInstance().getContext() == null)
            SingletonSpeechKit.getInstance().initialize(start.context, "YOUR_API_KEY");
        // The phone's media volume is up, so the screen plays its sounds.
        AudioManager audio = (AudioManager) start.context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        Intent intent = new Intent(start.context, RecognizerActivity.class);
        for (String arg : args.subList(1, args.size())) {
            String key = "ru.yandex.speechkit.gui." + arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+"))
                intent.putExtra(key, Integer.parseInt(value));
            else
                intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
        start.activity = activity;
        start.idle(0);
        return activity;
    }

    /** 16-bit mono PCM at the given rate from a 16-bit PCM WAV file (channels mixed, resampled linearly). */
    static byte[] pcm(byte[] wav, int rate) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, fileRate = rate, at = 12;
        while (at + 8 <= wav.length) {
            String chunk = new String(wav, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = in.getInt(at + 4);
            if (chunk.equals("fmt ")) {
                channels = in.getShort(at + 10);
                fileRate = in.getInt(at + 12);
            } else if (chunk.equals("data")) {
                int frames = Math.min(size, wav.length - at - 8) / 2 / channels;
                int count = (int) ((long) frames * rate / fileRate);
                ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) {
                    double x = (double) i * fileRate / rate;
                    int j = (int) x;
                    double f = x - j, sum = 0;
                    for (int c = 0; c < channels; c++) {
                        double a = in.getShort(at + 8 + (j * channels + c) * 2);
                        double b = j + 1 < frames ? in.getShort(at + 8 + ((j + 1) * channels + c) * 2) : a;
                        sum += a + (b - a) * f;
                    }
                    out.putShort((short) Math.round(sum / channels));
                }
                return out.array();
            }
            at += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("not a PCM WAV file");
    }

    /** A microphone that says the PCM, then stays silent, at the pace of real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        final int rate;
        long started = -1, delivered;

        Microphone(byte[] pcm, int rate) {
            this.pcm = pcm;
            this.rate = rate;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            if (started < 0)
                started = System.nanoTime();
            byte[] chunk = new byte[size];
            if (delivered < pcm.length)
                System.arraycopy(pcm, (int) delivered, chunk, 0, (int) Math.min(size, pcm.length - delivered));
            buffer.duplicate().put(chunk);
            delivered += size;
            long due = started + delivered * 1_000_000_000L / (2L * rate) - System.nanoTime();
            try {
                if (due > 0)
                    Thread.sleep(due / 1_000_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
