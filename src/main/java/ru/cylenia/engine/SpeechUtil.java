package ru.cylenia.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.BaseSpeechKit;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineVocalizer;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.Synthesis;
import ru.yandex.speechkit.Synthesizer;
import ru.yandex.speechkit.SynthesizerListener;

/**
 * Helpers shared by the engine and the lexicon editor: messages, byte and network utilities, and
 * speaking an editor line through the same vocalizer or HTTP API that Main uses.
 */
class SpeechUtil {

    /**
     * Serves a byte array to MediaExtractor or MediaPlayer.
     */
    static class ByteArrayDataSource extends MediaDataSource {
        private final byte[] data;

        ByteArrayDataSource(byte[] data) {
            this.data = data;
        }

        /**
         * Returns -1 at or past the end, which MediaDataSource reads as end of stream. Otherwise
         * it copies at most size bytes: with 10 bytes, position 8 and size 4 it copies 2.
         */
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            if (position >= data.length)
                return -1;
            // The result never exceeds size, so the cast to int keeps the value.
            int count = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        /**
         * Holds no resource of its own to release.
         */
        @Override
        public void close() {
        }
    }

    // Callers run on worker threads, so the toast is posted to the main looper.
    static void showMessage(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Must run on the UI thread with a context that can show a window, such as an Activity.
     */
    static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // A null first array counts as empty.
    static byte[] concatBytes(byte[] first, byte[] second) {
        int length = first == null ? 0 : first.length;
        // second must not be null, because its length is read without a check.
        byte[] result = new byte[length + second.length];
        if (first != null)
            System.arraycopy(first, 0, result, 0, length);
        System.arraycopy(second, 0, result, length, second.length);
        return result;
    }

    /**
     * False when the service is absent or no network is active; a network that is still connecting
     * counts as unavailable.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * post runs the reset on the button's UI thread, because callers arrive from player and worker
     * threads.
     */
    private static void restoreColour(View button) {
        button.post(() -> button.setBackgroundColor(0xff222222));
    }

    /**
     * Runs on a worker thread: fetches the MP3 for the text from the HTTP API, as Main does, and
     * plays it. Returns the playing MediaPlayer, or null when the fetch or playback fails.
     */
    static MediaPlayer fetchSpeech(Context context, String text, View button) {
        try {
            MediaPlayer player = new MediaPlayer();
            // The whole MP3 is fetched before playback starts, so this call blocks for the entire
            // request.
            player.setDataSource(new ByteArrayDataSource(Main.fetchMp3(text)));
            // The listener is set before start, so even a clip that ends at once restores the
            // button.
            player.setOnCompletionListener(mp -> restoreColour(button));
            // Synchronous prepare is acceptable here only because callers are off the UI thread.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            showMessage(context, "YandexTTS Error\n" + e);
            restoreColour(button);
            return null;
        }
    }

    /**
     * Speaks the text with the voice and emotion Main uses; the vocalizer plays it itself. Called
     * on the UI thread, whose looper the listener callbacks arrive on.
     */
    static Synthesizer synthesize(Context context, String text, View button) {
        // The editor may run without the engine service, so the library is initialised as Main does.
        try {
            // This runs on every call. A failed initialisation is only reported, and synthesis
            // still goes ahead.
            SingletonSpeechKit.getInstance().initialize(context.getApplicationContext(), "YOUR_API_KEY");
        } catch (BaseSpeechKit.SpeechKitException e) {
            showMessage(context, "Initialization Error " + e);
        }
        Synthesizer synthesizer = new OnlineVocalizer
                .Builder(Language.RUSSIAN, new SynthesizerListener() {
                    @Override
                    public void onPrepared(Synthesizer synthesizer) {
                    }

                    // The SDK's adapter delivers "playing done" here.
                    @Override
                    public void onSynthesisCancelled(Synthesizer synthesizer) {
                        restoreColour(button);
                    }

                    @Override
                    public void onSynthesisStarted(Synthesizer synthesizer) {
                    }

                    @Override
                    public void onSynthesisDone(Synthesizer synthesizer, Synthesis synthesis) {
                    }

                    // The error is reported and the button restored; no retry happens here.
                    @Override
                    public void onError(Synthesizer synthesizer, ru.yandex.speechkit.Error error) {
                        showMessage(context, "YandexTTS Error\n" + error);
                        restoreColour(button);
                    }
                })
                .setVoice(Main.currentVoice)
                .setEmotion(Main.emotion)
                .setChunkTimeout(6000, TimeUnit.MILLISECONDS)
                .setRequestTimeout(6000, TimeUnit.MILLISECONDS)
                .setAutoPlay(true)
                .build();

        synthesizer.prepare();
        // INTERRUPT clears this synthesizer's queue before the text. The synthesizer is returned
        // so the caller can hold on to it.
        synthesizer.synthesize(text, Synthesizer.EnqueueMode.INTERRUPT);
        return synthesizer;
    }
}
