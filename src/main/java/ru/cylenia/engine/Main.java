/*
 * Implements an Android text-to-speech service that speaks Russian text in one of two ways: the
 * SpeechKit SDK vocalizer for voice positions 0–5, or an HTTP request whose MP3 reply is decoded
 * with MediaCodec. onSynthesizeText formats the text and starts a worker thread with its own
 * Looper to fetch or synthesize it. It then polls in 50 ms steps until synthesis ends, the request
 * is stopped, or retries run out. Plain boolean and array fields carry the state between the
 * binder thread, the worker threads, the timer task and the codec callbacks. By default audio
 * plays through a private 48 kHz AudioTrack; with the "checkWav" preference it goes to the
 * SynthesisCallback instead.
 */
package ru.cylenia.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.media.ToneGenerator;
import android.media.audiofx.LoudnessEnhancer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.BaseSpeechKit;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.Synthesis;
import ru.yandex.speechkit.Voice;
import ru.yandex.speechkit.Emotion;
import ru.yandex.speechkit.OnlineVocalizer;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.Synthesizer;
import ru.yandex.speechkit.SynthesizerListener;

public class Main extends TextToSpeechService implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Runs every 50 ms from onCreate until onDestroy cancels the timer; it only acts on the
     * AudioTrack path, since collectWav returns at once.
     */
    class PlaybackTickTask extends TimerTask {
        @Override
        public void run() {
            if (collectWav)
                return;
            // Without checkBuffer the request ends on a wall-clock estimate: 50 ms is taken off
            // the decoded duration each tick, and once under half a second is left, synthesizing
            // is cleared so onSynthesizeText can return early. Example: 2,000,000 µs reaches
            // 450,000 after 31 ticks (about 1.55 s). While durationUs is zero or negative it only
            // keeps falling and never enters the window, until decodeAsync sets a new duration.
            if (!checkBuffer) {
                durationUs -= 50000;
                if (durationUs > 0 && durationUs < 500000) {
                    synthesizing = false;
                    durationUs = 0;
                }
            }
            // Hands a fetched MP3 to the async decoder exactly once. decoding stays true until the
            // codec is released (by the codec callback, or by decodeAsync when setting it up
            // fails), so a second buffer cannot start decoding over the first; mp3Data is cleared
            // so the same audio is not replayed.
            if (!decoding && audioReady && !stopped && mp3Data != null) {
                decoding = true;
                decodeAsync(mp3Data);
                if (checkBuffer)
                    synthesizing = false;
                audioReady = false;
                mp3Data = null;
            }
        }
    }

    /**
     * One listener is made per synthesizer; it keeps the request text so that a failure can put it
     * back into pendingText for a retry.
     */
    private class TtsSynthesizerListener implements SynthesizerListener {
        private final String inputText;

        TtsSynthesizerListener(String text) {
            inputText = text;
        }

        @Override
        public void onSynthesisCancelled(Synthesizer synthesizer) {
        }

        @Override
        public void onSynthesisDone(Synthesizer synthesizer, Synthesis synthesis) {
            // With collectWav each chunk is appended to wavData, which onSynthesizeText feeds to
            // the callback. Otherwise the chunk goes straight to the AudioTrack, and write errors,
            // for example after onStop released the track, are ignored.
            byte[] chunk = synthesis.getAudio().getData();
            int length = chunk.length;
            if (collectWav)
                wavData = SpeechUtil.concatBytes(wavData, chunk);
            else if (useSpeechKit && !stopped && length > 0) {
                try {
                    audioTrack.write(chunk, 0, length);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onPrepared(Synthesizer synthesizer) {
            // Setting playingBuffer with readOffset at 0 is what lets the collectWav loop in
            // onSynthesizeText start reading wavData from its beginning.
            if (collectWav) {
                readOffset = 0;
                playingBuffer = true;
            }
            // Clears the request and all retry state, so the wait loop in onSynthesizeText can
            // end.
            synthesizing = false;
            hasError = false;
            retryCount = 0;
            pendingText = "";
        }

        @Override
        public void onError(Synthesizer synthesizer, ru.yandex.speechkit.Error error) {
            toneGen.startTone(ToneGenerator.TONE_DTMF_D, 50);
            SpeechUtil.showMessage(context, "YandexTTS Error\n" + error);
            pendingText = inputText;
            // A first error sets retryCount to 1; an error while hasError is still set sets it to
            // 6, which passes the limit of 5 in onSynthesizeText, so a failed retry ends the
            // request.
            retryCount = hasError ? 6 : 1;
            hasError = true;
            synthesizer.cancel();
        }

        @Override
        public void onSynthesisStarted(Synthesizer synthesizer) {
        }
    }

    static boolean useSpeechKit = true;
    static char[] yoPositions;
    static long dictionaryModified;

    /**
     * Query fragment for the HTTP request, kept in step with emotion by loadPreferences.
     */
    static String emotionParam = "&emotion=good";
    // The HTTP API's address; the "ttsUrl" preference can point it elsewhere.
    static final String DEFAULT_TTS_URL = "https://tts.voicetech.yandex.net/generate";
    static String ttsUrl = DEFAULT_TTS_URL;
    static String[] regexPatterns;
    static String[] regexReplacements;
    static String[] phrasePatterns;

    static String[] phraseReplacements;
    static String[] userWords;
    static String[] userReplacements;

    /**
     * Speaker name for the HTTP path; loadPreferences only changes it for voice positions 6 and
     * above, and "valtz" also raises the number of chunks trimmed by both decoders.
     */
    static String voiceName = "ermil";
    static String[] wordEndings;
    static boolean userDictionaryLoaded;
    static String[] yoWords;
    static String[] stressWords;
    static String[] stressedForms;

    static String[] recentLines = new String[15];
    static boolean phrasesLoaded;
    static boolean regexLoaded;
    static boolean stressLoaded;
    static boolean yoLoaded;

    /**
     * SDK voice, set only for voice positions 0–5.
     */
    static Voice currentVoice = Voice.ERMIL;
    static Emotion emotion = Emotion.good;
    private WifiManager wifiManager;
    private boolean synthesizing;
    private final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
    private String[] voiceNames;
    private AudioTrack audioTrack;
    private SharedPreferences prefs;
    private boolean checkBuffer;
    private boolean collectWav;
    private boolean cutSilence;
    private boolean playingBuffer;
    private boolean stopped;
    private boolean audioReady;
    private boolean decoding;
    private boolean loudnessEnabled;
    private int retryCount;
    private int readOffset;
    private Context context;
    private boolean hasError;

    private LoudnessEnhancer loudnessEnhancer;

    private File lexiconFile;

    private byte[] mp3Data;
    private byte[] wavData;
    private WifiManager.WifiLock wifiLock;
    private Synthesizer synthesizer;
    // The looper of the worker thread that built the synthesizer; its listener calls run there.
    private Looper synthesizerLooper;
    private String pendingText;
    private long durationUs;
    /**
     * Eight times the minimum buffer for 48 kHz mono 16-bit PCM; used as the AudioTrack buffer
     * size.
     */
    private final int bufferSize;
    private final Timer timer = new Timer();

    public Main() {
        audioTrack = null;
        loudnessEnhancer = null;
        synthesizer = null;
        wifiLock = null;
        mp3Data = null;
        wavData = null;
        pendingText = "";
        durationUs = 0L;

        bufferSize = AudioTrack.getMinBufferSize(
                48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
    }

    /**
     * Decodes MP3 bytes on the calling thread and passes each PCM chunk to the SynthesisCallback;
     * onSynthesizeText uses it only on the collectWav HTTP path.
     */
    private void decodeAndPlay(SynthesisCallback callback, byte[] audioData) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            // Number of leading decoder chunks dropped when trimming the start
            int skipChunks = voiceName.equals("valtz") ? 16 : 6;
            // The whole MP3 sits in memory, and only track 0 is read.
            extractor.setDataSource(new SpeechUtil.ByteArrayDataSource(audioData));
            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            codec = MediaCodec.createDecoderByType("audio/mpeg");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            codec.configure(format, null, null, 0);
            codec.start();

            boolean inputDone = false;
            boolean outputDone = false;
            // The loop runs until the output reaches end of stream, so output still held inside
            // the codec after the final input buffer is drained too.
            while (!outputDone) {
                // A timeout of -1 waits indefinitely for a buffer, so this loop only advances as
                // the codec consumes input; no input is asked for after the end of stream.
                int inputIdx = inputDone ? -1 : codec.dequeueInputBuffer(-1);
                if (inputIdx >= 0) {
                    ByteBuffer inputBuf = codec.getInputBuffer(inputIdx);
                    int sampleSize = extractor.readSampleData(inputBuf, 0);
                    if (sampleSize >= 0) {
                        codec.queueInputBuffer(inputIdx, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    } else {
                        codec.queueInputBuffer(inputIdx, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }

                int outputIdx = codec.dequeueOutputBuffer(info, -1);
                if (outputIdx >= 0) {
                    ByteBuffer outputBuf = codec.getOutputBuffer(outputIdx);
                    if (outputBuf != null) {
                        // info.size bytes are copied out before the buffer is released back to the
                        // codec.
                        byte[] chunk = new byte[info.size];
                        outputBuf.get(chunk);
                        outputBuf.clear();
                        // Chunks are dropped while the request is stopped, when the SDK path is
                        // active, or, with cutSilence, for the first skipChunks chunks. Example:
                        // voice "valtz" drops the first 16 chunks and any other voice drops 6.
                        if (stopped || useSpeechKit || (cutSilence && skipChunks > 0)) {
                            skipChunks--;
                        } else if (chunk.length > 0) {
                            try {
                                callback.audioAvailable(chunk, 0, chunk.length);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outputIdx, false);
                }
            }

            // On success the codec is stopped before release; the error branch releases both
            // objects and shows the exception text.
            codec.stop();
            codec.release();
            extractor.release();
        } catch (Exception e) {
            if (codec != null)
                codec.release();
            extractor.release();
            SpeechUtil.showMessage(context, "decode " + e);
        }
    }

    /**
     * Starts a callback-driven decode that writes PCM into the AudioTrack and returns at once. The
     * tick task calls it after setting decoding, and the codec callbacks clear decoding when they
     * release the codec.
     */
    private void decodeAsync(byte[] audioData) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setEnabled(loudnessEnabled);
            }

            extractor.setDataSource(new SpeechUtil.ByteArrayDataSource(audioData));
            codec = MediaCodec.createDecoderByType("audio/mpeg");

            // MediaCodec needs the callback to be set before configure for asynchronous mode, so
            // this comes ahead of configure and start below.
            codec.setCallback(new MediaCodec.Callback() {
                private boolean outputDone;
                private boolean inputDone;
                int skipChunks = voiceName.equals("valtz") ? 16 : 6;

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    codec.release();
                    extractor.release();
                    decoding = false;
                }

                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    // After end of stream has been queued, or output is finished, further input
                    // buffers are left unused.
                    if (outputDone | inputDone)
                        return;
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer == null)
                        return;
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize >= 0) {
                        codec.queueInputBuffer(index, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    } else {
                        codec.queueInputBuffer(index, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    if (out != null) {
                        // The buffer is read from its start as little-endian 16-bit PCM.
                        out.rewind();
                        out.order(ByteOrder.LITTLE_ENDIAN);
                        if (stopped || useSpeechKit || (cutSilence && skipChunks > 0))
                            skipChunks--;
                        else {
                            try {
                                // WRITE_BLOCKING holds the codec callback until the track accepts
                                // the data, so decoding keeps pace with playback.
                                audioTrack.write(out, out.remaining(), AudioTrack.WRITE_BLOCKING);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    outputDone |= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                    // The codec is torn down at end of stream or as soon as the request is
                    // stopped; clearing decoding lets the tick task start the next MP3.
                    if (outputDone || stopped) {
                        codec.stop();
                        codec.release();
                        extractor.release();
                        decoding = false;
                    }
                }
            });

            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            // The track duration in microseconds starts the countdown in PlaybackTickTask.
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            // Nothing will be decoded: the codec and extractor are released and the request ends.
            if (codec != null)
                codec.release();
            extractor.release();
            decoding = false;
            synthesizing = false;
            SpeechUtil.showMessage(context, "decode_async " + e);
        }
    }

    private void speakWithLooper(String text) {
        // Each worker thread gets its own Looper, which the SDK listener callbacks run on.
        // Looper.loop() returns once the looper quits: after the fetch on the HTTP path, or when
        // the synthesizer is destroyed.
        Looper.prepare();
        if (useSpeechKit)
            synthesizeWithSdk(text);
        else
            fetchYandexAudio(text);
        Looper.loop();
    }

    /**
     * Runs on a fresh worker thread from the retry branch of onSynthesizeText and re-sends
     * whatever pendingText holds when it starts; pendingText is cleared once the call returns.
     */
    private void retryPendingText() {
        Looper.prepare();
        if (useSpeechKit)
            synthesizeWithSdk(pendingText);
        else
            fetchYandexAudio(pendingText);
        pendingText = "";
        Looper.loop();
    }

    private void loadPreferences() {
        // Runs from onCreate and again on every preference change, whatever the key. Example:
        // position 1 selects ERMIL on the SDK path, while position 7 uses voiceNames[7] in lower
        // case on the HTTP path. Positions 6 and up leave currentVoice unchanged.
        int voicePos = prefs.getInt("pos_Voice", 1);

        useSpeechKit = voicePos < 6;
        collectWav = prefs.getBoolean("checkWav", false);
        checkBuffer = prefs.getBoolean("checkBuf", false);
        cutSilence = prefs.getBoolean("checkCut", false);
        loudnessEnabled = prefs.getBoolean("checkAmp", false);
        ttsUrl = prefs.getString("ttsUrl", DEFAULT_TTS_URL);

        switch (voicePos) {
            case 0 -> currentVoice = Voice.ALYSS;
            case 1 -> currentVoice = Voice.ERMIL;
            case 2 -> currentVoice = Voice.JANE;
            case 3 -> currentVoice = Voice.OKSANA;
            case 4 -> currentVoice = Voice.OMAZH;
            case 5 -> currentVoice = Voice.ZAHAR;
            // voiceNames must already be loaded, which is why onCreate reads the string array
            // before it calls this.
            default -> voiceName = voiceNames[voicePos].toLowerCase();
        }

        // Only "NEUTRAL" and "EVIL" are recognised; any other value, or no value, falls back to
        // good.
        String emotionPref = prefs.getString("Emotion", "GOOD");
        switch (emotionPref) {
            case "NEUTRAL" -> {
                emotion = Emotion.neutral;
                emotionParam = "&emotion=neutral";
            }
            case "EVIL" -> {
                emotion = Emotion.evil;
                emotionParam = "&emotion=evil";
            }
            default -> {
                emotion = Emotion.good;
                emotionParam = "&emotion=good";
            }
        }
    }

    // Shared with the editor's SpeechUtil.fetchSpeech.
    static byte[] fetchMp3(String text) throws Exception {
        // Builds a GET request with the URL-encoded text, MP3 format, Russian language, and the
        // current speaker and emotion.
        String encodedText = URLEncoder.encode(text, "utf-8");
        URL url = new URL(ttsUrl + "?text=" + encodedText
                + "&format=mp3&lang=ru-RU&speaker=" + voiceName + emotionParam + "&key=YOUR_API_KEY");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setUseCaches(false);
            // Both timeouts are 6 s, so a stalled connection fails into the retry handling of the
            // caller.
            connection.setReadTimeout(6000);
            connection.setConnectTimeout(6000);

            // HttpURLConnection throws an IOException here for error status codes, so only a
            // successful reply body is returned.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[65535];
            int len;
            // The whole reply is collected in memory in reads of up to 65535 bytes.
            while ((len = is.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            baos.close();
            return baos.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void fetchYandexAudio(String text) {
        try {
            // On success audioReady hands mp3Data to the tick task on the AudioTrack path, or to
            // the wait loop on the collectWav path.
            mp3Data = fetchMp3(text);
            pendingText = "";
            retryCount = 0;
            hasError = false;
            audioReady = true;
        } catch (Exception e) {
            toneGen.startTone(ToneGenerator.TONE_DTMF_D, 50);
            SpeechUtil.showMessage(context, "YandexTTS Error\n" + e);
            pendingText = text;
            // Same retry bookkeeping as TtsSynthesizerListener.onError: 1 on a first failure, 6 on
            // a repeated one.
            retryCount = hasError ? 6 : 1;
            hasError = true;
        }
        // The HTTP path leaves nothing for the worker's looper to run.
        Looper.myLooper().quit();
    }

    /**
     * Runs on a worker thread whose Looper is already prepared; the SDK listener calls are
     * delivered on that looper.
     */
    private void synthesizeWithSdk(String inputText) {
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(loudnessEnabled);
        }

        // Only one synthesizer is kept, and the previous one is destroyed (and its worker's looper
        // quit) before the new one is built.
        if (synthesizer != null) {
            synthesizer.destroy();
            synthesizerLooper.quit();
            synthesizer = null;
        }
        // Remembered so that the next request, onStop or onDestroy can quit this worker's loop.
        synthesizerLooper = Looper.myLooper();

        // With auto-play off, audio comes only through onSynthesisDone. Chunk and request timeouts
        // are 6 s to match the HTTP path.
        synthesizer = new OnlineVocalizer
                .Builder(Language.RUSSIAN, new TtsSynthesizerListener(inputText))
                .setVoice(currentVoice)
                .setEmotion(emotion)
                .setChunkTimeout(6000, TimeUnit.MILLISECONDS)
                .setRequestTimeout(6000, TimeUnit.MILLISECONDS)
                .setAutoPlay(false)
                .build();

        synthesizer.prepare();
        // INTERRUPT mode makes this text replace any utterance still queued on this synthesizer.
        synthesizer.synthesize(inputText, Synthesizer.EnqueueMode.INTERRUPT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        context = getApplicationContext();
        voiceNames = getResources().getStringArray(R.array.Voice_array);
        // The tick task starts before SDK set-up, so it runs even if initialization fails below.
        timer.schedule(new PlaybackTickTask(), 0, 50);

        try {
            SingletonSpeechKit.getInstance().initialize(context, "&key=YOUR_API_KEY".replace("&key=", ""));
            SingletonSpeechKit.getInstance().setUuid(UUID.randomUUID().toString());
        } catch (BaseSpeechKit.SpeechKitException e) {
            toneGen.startTone(ToneGenerator.TONE_DTMF_D, 150);
            SpeechUtil.showMessage(context, "Initialization Error " + e);
        }

        // Replacement tables and the user dictionary are loaded before any request can format
        // text.
        RussianTextFormatter.loadReplacementTables(context.getResources());
        lexiconFile = new File(getFilesDir(), "Yandex.lexx");
        RussianTextFormatter.loadDictionaryFile(lexiconFile);
        // This is the default shared-preferences file name, the one PreferenceManager uses for the
        // package.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadPreferences();
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late preference change cannot reload settings while resources
        // are released.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Cancelling the timer stops PlaybackTickTask for good.
        timer.cancel();
        if (synthesizer != null)
            synthesizer.destroy();
        if (synthesizerLooper != null)
            synthesizerLooper.quit();
        if (audioTrack != null)
            audioTrack.release();
        if (wifiLock != null)
            wifiLock.release();
        toneGen.release();
        super.onDestroy();
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        return "ru-ru-x-YandexTTS";
    }

    @Override
    protected String[] onGetLanguage() {
        // Reports Russian, country code RUS, and no variant.
        return new String[]{"rus", "RUS", ""};
    }

    @Override
    public List<android.speech.tts.Voice> onGetVoices() {
        List<android.speech.tts.Voice> voices = new ArrayList<>();
        Set<String> features = onGetFeaturesForLanguage("rus", "RUS", "");
        String voiceName = onGetDefaultVoiceNameFor("rus", "RUS", "");
        // Publishes a single voice with normal quality and latency, flagged as not needing the
        // network.
        voices.add(new android.speech.tts.Voice(voiceName,
                new Locale("rus", "RUS", ""), android.speech.tts.Voice.QUALITY_NORMAL, android.speech.tts.Voice.LATENCY_NORMAL, false, features));
        return voices;
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        // lang is not checked: any language with an empty country gives LANG_AVAILABLE, and with a
        // country gives LANG_COUNTRY_AVAILABLE. Example: ("eng", "USA", "") gives
        // LANG_COUNTRY_AVAILABLE.
        return country.isEmpty() ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }

    @Override
    protected synchronized int onLoadLanguage(String lang, String country, String variant) {
        return onIsLanguageAvailable(lang, country, variant);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        loadPreferences();
    }

    @Override
    protected void onStop() {
        // stopped ends the wait loop in onSynthesizeText and makes both decoders drop their
        // output, and the async one release its codec; onSynthesizeText clears it again on the
        // next request.
        stopped = true;
        hasError = false;
        playingBuffer = false;
        synthesizing = false;
        readOffset = 0;
        retryCount = 0;
        pendingText = "";
        wavData = null;
        mp3Data = null;

        if (synthesizer != null) {
            synthesizer.destroy();
            synthesizerLooper.quit();
            synthesizer = null;
        }
        if (audioTrack != null) {
            // The track is released and nulled, so the next request builds a new one together with
            // a new LoudnessEnhancer.
            audioTrack.release();
            audioTrack = null;
        }
        if (wifiLock != null) {
            // The Wi-Fi lock is held from the first request until a stop or destroy, and is taken
            // again on the next request.
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * synchronized lets only one request run at a time; this thread stays blocked in the wait loop
     * until the request finishes.
     */
    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        stopped = false;
        int maxBufferSize = 0;
        // The callback is always told 48 kHz 16-bit mono, whichever output path is used.
        callback.start(48000, AudioFormat.ENCODING_PCM_16BIT, 1);
        if (wifiLock == null && wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifi:Lock");
            wifiLock.acquire();
        }

        // The user dictionary is loaded again on each request, so edits take effect without
        // restarting the service.
        if (lexiconFile != null)
            RussianTextFormatter.loadDictionaryFile(lexiconFile);
        if (collectWav) {
            // On the collectWav path wavData is handed over in pieces no larger than this.
            maxBufferSize = callback.getMaxBufferSize();
        } else {
            if (audioTrack == null) {
                audioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                        new AudioFormat.Builder()
                                .setSampleRate(48000)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                );

                audioTrack.play();

                try {
                    if (loudnessEnhancer != null)
                        loudnessEnhancer.release();
                    // The enhancer is tied to the track's audio session with a target gain of 750
                    // millibels; if creating it fails it stays null and the enable calls skip it.
                    loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
                    loudnessEnhancer.setTargetGain(750);
                } catch (Exception ignored) {
                    loudnessEnhancer = null;
                }
            }

            // Soften the requested rate and pitch around 100%
            int ratePercent = request.getSpeechRate();
            // Values above 100% keep a quarter of the excess, and values below keep half of the
            // shortfall, using integer division. Example: rate 300 gives 150 (speed 1.5), 50 gives
            // 75 (0.75), and 102 gives 100.
            if (ratePercent > 100)
                ratePercent = (ratePercent - 100) / 4 + 100;
            else
                ratePercent = 100 - (100 - ratePercent) / 2;

            int pitchPercent = request.getPitch();
            if (pitchPercent > 100)
                pitchPercent = (pitchPercent - 100) / 4 + 100;
            else
                pitchPercent = 100 - (100 - pitchPercent) / 2;

            float speed = ratePercent / 100.0F;
            float pitch = pitchPercent / 100.0F;

            PlaybackParams params = audioTrack.getPlaybackParams();
            // Parameters are only changed when they differ, and they only affect the AudioTrack
            // path.
            if (params.getSpeed() != speed || params.getPitch() != pitch)
                audioTrack.setPlaybackParams(params.setPitch(pitch).setSpeed(speed));
        }

        String text = RussianTextFormatter.formatText(request.getCharSequenceText().toString());
        // Text without letters ends the request at once, with no network call.
        if (!RussianTextFormatter.containsLetter(text)) {
            callback.done();
            return;
        }

        RussianTextFormatter.recentText = RussianTextFormatter.pushRecentLine(text);
        // The worker thread does the fetch or synthesis, so this thread is free to poll.
        new Thread(() -> speakWithLooper(text)).start();

        synthesizing = true;
        // The loop keeps waiting while synthesis runs, while an error awaits retry, or while
        // buffered collectWav audio is still being fed, and always ends once stopped is set.
        while ((synthesizing || hasError || (collectWav && playingBuffer)) && !stopped) {
            try {
                if (collectWav) {
                    if (useSpeechKit) {
                        if (playingBuffer) {
                            // Example: 10,000 bytes with a maximum of 4096 are sent as 4096, 4096
                            // and 1808 bytes, and then the buffer and offset are reset.
                            while (playingBuffer && wavData != null) {
                                int remaining = wavData.length - readOffset;
                                int max = Math.min(remaining, maxBufferSize);
                                if (max > 0)
                                    callback.audioAvailable(wavData, readOffset, max);
                                readOffset += max;
                                // wavData is read again here because the field may have been
                                // cleared during the audioAvailable call.
                                if (wavData == null || readOffset >= wavData.length) {
                                    playingBuffer = false;
                                    wavData = null;
                                    readOffset = 0;
                                    break;
                                }
                            }
                        }
                    } else if (audioReady) {
                        // On the collectWav HTTP path the MP3 is decoded here on the request
                        // thread, and the loop ends once decoding is done.
                        audioReady = false;
                        if (mp3Data != null) {
                            decodeAndPlay(callback, mp3Data);
                            mp3Data = null;
                        }
                        synthesizing = false;
                        hasError = false;
                        retryCount = 0;
                        break;
                    }
                }

                Thread.sleep(50);
                // Retry after an error or while the network is unavailable
                if (hasError || !SpeechUtil.isNetworkAvailable(context)) {
                    // After more than 5 attempts the loop waits 12 seconds, tells that it stopped
                    // and ends the request without retrying again; the next request starts anew.
                    if (retryCount > 5) {
                        Thread.sleep(12000);
                        SpeechUtil.showMessage(context, "YandexTTS\n  stopped");
                        hasError = false;
                        retryCount = 0;
                        break;
                    } else if (SpeechUtil.isNetworkAvailable(context)) {
                        // With no letters in pendingText nothing is re-sent, and the loop simply
                        // polls again.
                        if (!RussianTextFormatter.containsLetter(pendingText))
                            continue;
                        // After a 6 s pause the saved text is re-sent on a new worker. Example: a
                        // first failure sets retryCount to 1 and this raises it to 2; if the retry
                        // also fails, it is set to 6, and the next pass stops the request.
                        Thread.sleep(6000);
                        new Thread(() -> retryPendingText()).start();
                        // Resetting durationUs keeps an old playback estimate from clearing
                        // synthesizing while the retry is running.
                        durationUs = 0;
                        retryCount++;
                    } else {
                        toneGen.startTone(ToneGenerator.TONE_DTMF_D, 50);
                        SpeechUtil.showMessage(context, "Check Internet Connection");
                        Thread.sleep(6000);
                        retryCount++;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // readOffset is reset on every exit path, so the next collectWav request reads from the
        // start of its buffer.
        readOffset = 0;
        callback.done();
    }
}
