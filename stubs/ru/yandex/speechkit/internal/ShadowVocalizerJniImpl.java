/*
 * Robolectric shadow of VocalizerJniImpl's native methods: Create copies every argument onto a
 * Vocalizer kept under a handle and in last, and Synthesize logs each text in texts. Each
 * Synthesize flags the previous run's AtomicBoolean and starts a thread with a fresh one, so an
 * older thread stops sending chunks and, if it has not yet reported done, does not. Chunks are 0.1
 * s of PCM (48000 / 10 * 2 = 9600 bytes). Play replays the last encoded PCM, Cancel flags the run
 * and cancels the player, and Destroy also releases the audio track.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.Synthesis;

/**
 * Stand-in for the native half of VocalizerJniImpl (test code only): the online vocalizer. Synthesize
 * turns the text into ToneCodec tones (48 kHz mono 16-bit PCM) on a thread of its own and hands them
 * to the listener adapter as Synthesis chunks, then reports the synthesis done; with no network it
 * reports error 7. With autoPlay (and on play) it plays the audio through SoundPlayerHelper.
 */
@Implements(VocalizerJniImpl.class)
public class ShadowVocalizerJniImpl {
    static final int RATE = 48000, CHUNK = RATE / 10 * 2;

    /** Every text given to synthesize, in order; the last one is what the engine spoke last. */
    public static final List<String> texts = new CopyOnWriteArrayList<>();

    /** The vocalizer created last. */
    public static volatile Vocalizer last;

    /** The native vocalizer: the listener binding and the parameters it was created with. */
    public static class Vocalizer implements SoundPlayerListener {
        VocalizerListenerJniAdapter adapter;
        public String language, voice, emotion, soundFormat, quality;
        public float speed, volume;
        public boolean autoPlay;
        public long sessionHandle, requestTimeoutMs, chunkTimeoutMs;
        AtomicBoolean cancelled = new AtomicBoolean();
        SoundPlayerHelper player;
        byte[] pcm = new byte[0];

        void speak(String text, AtomicBoolean cancelled) {
            if (!connected()) {
                adapter.onVocalizerErrorInternal(new Error(7, "No network connection"));
                return;
            }
            pcm = ToneCodec.encode(text, RATE);
            for (int at = 0; at < pcm.length && !cancelled.get(); at += CHUNK) {
                SoundBuffer sound = new SoundBuffer(new SoundInfo(SoundFormat.PCM, 1, RATE, 2),
                        Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + CHUNK)));
                adapter.onPartialSynthesisInternal(new Synthesis(sound));
                if (autoPlay)
                    player().play(sound);
            }
            if (cancelled.get())
                return;
            adapter.onSynthesisDoneInternal();
            if (autoPlay)
                player().setAllSoundSent();
        }

        synchronized SoundPlayerHelper player() {
            if (player == null)
                player = new SoundPlayerHelper(this, RATE, 1, 2);
            return player;
        }

        @Override
        public void onPlayingBegin() {
            adapter.onPlayingBeginInternal();
        }

        @Override
        public void onPlayingDone() {
            adapter.onPlayingDoneInternal();
        }

        @Override
        public void onPlayerError(int errorCode) {
            adapter.onVocalizerErrorInternal(new Error(errorCode, "Player error"));
        }
    }

    static boolean connected() {
        Context context = SingletonSpeechKit.getInstance().getContext();
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Parameters in the order OnlineVocalizer passes them.
    @Implementation
    protected long native_Create(long listenerHandle, String language, String voice, String emotion, float speed,
                                 String soundFormat, boolean autoPlay, String quality, float volume, long sessionHandle,
                                 long requestTimeoutMs, long chunkTimeoutMs) {
        Vocalizer v = new Vocalizer();
        v.adapter = NativeHandles.get(listenerHandle);
        v.language = language;
        v.voice = voice;
        v.emotion = emotion;
        v.speed = speed;
        v.soundFormat = soundFormat;
        v.autoPlay = autoPlay;
        v.quality = quality;
        v.volume = volume;
        v.sessionHandle = sessionHandle;
        v.requestTimeoutMs = requestTimeoutMs;
        v.chunkTimeoutMs = chunkTimeoutMs;
        last = v;
        return NativeHandles.put(v);
    }

    @Implementation
    protected void native_Prepare(long handle) {
    }

    @Implementation
    protected void native_Synthesize(long handle, String text, int enqueueMode) {
        Vocalizer v = NativeHandles.get(handle);
        texts.add(text);
        v.cancelled.set(true);
        AtomicBoolean cancelled = v.cancelled = new AtomicBoolean();
        new Thread(() -> v.speak(text, cancelled), "Vocalizer").start();
    }

    @Implementation
    protected void native_Play(long handle) {
        Vocalizer v = NativeHandles.get(handle);
        v.player().play(new SoundBuffer(new SoundInfo(SoundFormat.PCM, 1, RATE, 2), v.pcm));
        v.player().setAllSoundSent();
    }

    @Implementation
    protected void native_Cancel(long handle) {
        Vocalizer v = NativeHandles.get(handle);
        v.cancelled.set(true);
        if (v.player != null)
            v.player.cancel();
    }

    @Implementation
    protected void native_Destroy(long handle) {
        native_Cancel(handle);
        Vocalizer v = NativeHandles.get(handle);
        if (v.player != null)
            v.player.releaseAudioTrack();
        NativeHandles.remove(handle);
    }
}
