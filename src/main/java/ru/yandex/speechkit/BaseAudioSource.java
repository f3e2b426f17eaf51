/*
 * Records 16-bit mono PCM from the microphone on a dedicated thread and hands each filled buffer
 * to registered listeners. A single worker HandlerThread does all listener, state and latch
 * bookkeeping. Public calls and the recording thread post Runnables to it instead of touching
 * those fields directly. The recording thread opens AudioRecord, posts STARTED, then reads and
 * posts buffers until it is interrupted or a read fails, and finally posts the closing state.
 * stopAndWait interrupts that thread through the worker and blocks on a latch, which is released
 * once the thread has finished, or at once if no thread runs.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.yandex.speechkit.internal.SKLog;

/**
 * Abstract: a subclass decides when to call startRecordingThread and stopThread. Those methods
 * read and write fields that the worker thread otherwise owns, so calling them from inside
 * postToWorker keeps all access on one thread.
 */
abstract class BaseAudioSource implements AudioSource {
    /**
     * Listeners are added by subscribeInternal and iterated by setState and by each data Runnable,
     * all of which run on the worker thread.
     */
    private final List<AudioSourceListener> listeners = new ArrayList<>();
    /**
     * setState turns STOPPED back into IDLE after notifying listeners, so STOPPED lasts only while
     * listeners are being told about the stop.
     */
    private AudioSourceState state = AudioSourceState.IDLE;
    /**
     * Latches of callers blocked in stopAndWait. Each one is counted down when recording finishes,
     * or at once when stopThread finds no thread running.
     */
    private List<CountDownLatch> latches = new ArrayList<>();
    /**
     * Read by notifyListener in the ERROR state; setState overwrites it on every state change,
     * null included.
     */
    private Error error;
    private Context context;
    /**
     * Milliseconds of audio that one read should be able to hold; prepareAudioRecord enlarges the
     * buffer to fit it.
     */
    private final int chunkDurationMs;
    /**
     * Non-null from startRecordingThread until the worker runs the Runnable posted by
     * finishRecording; isThreadRunning checks exactly this.
     */
    private AudioRecordThread audioRecordThread;
    private final SoundInfo soundInfo;
    /**
     * One thread serializes state changes, listener calls and data delivery. The constructor
     * starts it and finalize quits it.
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    protected BaseAudioSource(Context context, int sampleRate, int chunkDurationMs) {
        this.context = context;
        this.chunkDurationMs = chunkDurationMs;

        SoundFormat soundFormat = SoundFormat.PCM;
        int channelCount = 1;
        int bitsPerSample = 16;
        // The last argument is bytes per sample: 16 bits / 8 = 2, which matches the
        // ENCODING_PCM_16BIT used when recording.
        soundInfo = new SoundInfo(soundFormat, channelCount, sampleRate, bitsPerSample / 8);

        // The worker starts right away, so each instance owns a live thread until finalize quits
        // it.
        this.workerThread = new HandlerThread("BaseAudioSource.WorkingHandlerThread");
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Wakes every caller blocked in stopAndWait. Clearing the list makes sure each latch is
     * counted down only once.
     */
    private void releaseLatches() {
        SKLog.logMethod();
        for (CountDownLatch latch : this.latches) {
            latch.countDown();
        }
        this.latches.clear();
    }

    /**
     * Tells one listener the current state; IDLE sends nothing. subscribeInternal also uses this,
     * so a newly added listener learns the state it joined in.
     */
    private void notifyListener(AudioSourceListener listener) {
        SKLog.logMethod();

        switch (state) {
            case STARTED:
                listener.onAudioSourceStarted(this);
                break;
            case STOPPED:
                listener.onAudioSourceStopped(this);
                break;
            case ERROR:
                Error resultError = error;
                // Falls back to a generic error so a listener in the ERROR state always receives a
                // non-null Error.
                if (resultError == null) {
                    SKLog.e("audioRecordState=ERROR but audioRecordError is null");
                    resultError = new Error(2, "Unknown audio error");
                }
                listener.onAudioSourceError(this, resultError);
                break;
            case IDLE:
                break;
        }
    }

    /**
     * Stores the state and error and notifies every listener, then turns STOPPED into IDLE so the
     * next start begins from IDLE. A listener added after that is therefore not told about the
     * stop.
     */
    private void setState(AudioSourceState state, Error error) {
        SKLog.logMethod();
        this.state = state;
        this.error = error;

        for (AudioSourceListener listener : listeners) {
            notifyListener(listener);
        }

        if (this.state == AudioSourceState.STOPPED) {
            this.state = AudioSourceState.IDLE;
        }
    }

    /**
     * The subscription is posted to the worker so the list changes only there. The listener is
     * then told the current state, asynchronously to the caller.
     */
    @Override
    public void addListener(final AudioSourceListener listener) {
        SKLog.logMethod();
        postToWorker(new Runnable() {
            @Override
            public void run() {
                subscribeInternal(listener);
            }
        });
    }

    @Override
    public SoundInfo getSoundInfo() {
        return soundInfo;
    }

    /**
     * Returns the enum ordinal: IDLE=0, STARTED=1, STOPPED=2, ERROR=3. Reordering AudioSourceState
     * changes these values.
     */
    @Override
    public int getState() {
        return state.ordinal();
    }

    /**
     * Blocks until recording has stopped and only then quits the worker. stopAndWait must come
     * first because it needs the worker alive to run stopThread.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        stopAndWait();
        workerThread.quit();
    }

    protected boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * True from startRecordingThread until finishRecording's Runnable clears the field, not only
     * while the Thread object is alive.
     */
    protected boolean isThreadRunning() {
        return audioRecordThread != null;
    }

    /**
     * Handler.post returns false when the looper is exiting, for example after workerThread.quit.
     */
    protected boolean postToWorker(Runnable runnable) {
        return workerHandler.post(runnable);
    }

    /**
     * Returns early if a recording thread already exists, so repeated starts never open a second
     * AudioRecord.
     */
    protected void startRecordingThread() {
        SKLog.logMethod();

        if (isThreadRunning()) {
            SKLog.d("audioRecordThread is already running");
            return;
        }

        audioRecordThread = new AudioRecordThread();
        audioRecordThread.start();
    }

    /**
     * Blocks the caller until the thread has finished and listeners have been told. It must not
     * run on the worker thread: the latch is released by a Runnable on that same thread, so the
     * call would wait forever.
     */
    public void stopAndWait() {
        SKLog.logMethod();

        final CountDownLatch latch = new CountDownLatch(1);

        boolean success = postToWorker(new Runnable() {
            @Override
            public void run() {
                stopThread(latch);
            }
        });

        // If the worker no longer accepts Runnables, nothing would count the latch down, so return
        // instead of waiting.
        if (!success) {
            return;
        }

        try {
            latch.await();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller; stopAndWait then returns without waiting
            // for the stop to finish.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Registers the optional latch. If no thread runs, it releases all latches at once; otherwise
     * it interrupts the recording thread, and finishRecording releases the latches later.
     */
    protected void stopThread(CountDownLatch latch) {
        SKLog.logMethod();
        if (latch != null) {
            latches.add(latch);
        }

        if (!isThreadRunning()) {
            // Thread is not running.
            // When Thread dies, latches should notify. If thread is not running - just release latches.
            releaseLatches();
        } else {
            // The interrupt takes effect at the run loop's next Thread.interrupted() check, after
            // any read in progress returns.
            if (!audioRecordThread.isInterrupted()) {
                audioRecordThread.interrupt();
            }
        }
    }

    /**
     * Ignores null and duplicate listeners. A new listener gets the current state at once, e.g.
     * onAudioSourceStarted when it joins mid-recording.
     */
    protected void subscribeInternal(AudioSourceListener listener) {
        SKLog.logMethod();
        if (listener == null) {
            SKLog.e("Trying to subscribe null listener");
            return;
        }

        if (listeners.contains(listener)) {
            SKLog.e("Trying to subscribe already subscribed listener");
            return;
        }

        this.listeners.add(listener);

        notifyListener(listener);
    }

    protected void unsubscribe(AudioSourceListener listener) {
        SKLog.logMethod();
        listeners.remove(listener);
    }

    /**
     * Only this thread opens, reads and releases the AudioRecord; it sends every result back to
     * the worker through postToWorker.
     */
    private class AudioRecordThread extends Thread {
        private AudioRecord audioRecord;
        private int bufferSize;

        /**
         * Releases the recorder on the recording thread. Then, on the worker, it publishes the
         * final state, clears audioRecordThread and releases the latches, in that order, so
         * listeners hear of the stop before stopAndWait returns.
         */
        private void finishRecording(final AudioSourceState state, final Error error) {
            SKLog.logMethod();
            releaseAudioRecord();

            postToWorker(new Runnable() {
                @Override
                public void run() {
                    setState(state, error);
                    audioRecordThread = null;
                    releaseLatches();
                }
            });
        }

        /**
         * Any failure here is thrown, and run turns it into an ERROR state; a missing RECORD_AUDIO
         * permission gets its own exception type.
         */
        private void prepareAudioRecord() throws Exception {
            SKLog.logMethod();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                throw new PermissionDeniedException();
            }
            int sampleRateInHz = getSoundInfo().getSampleRate();
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;

            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // If the platform rejects CHANNEL_IN_MONO, it retries with the legacy
            // CHANNEL_CONFIGURATION_MONO; if both fail, it throws.
            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            }
            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new Exception("Failed to getMinBufferSize().");
            }

            // Keep the internal buffer large enough to hold a whole chunk.
            int chunkSize = (2 * chunkDurationMs * sampleRateInHz / 1000);
            // chunkSize is in bytes: 2 bytes per sample times samples per chunk. For example, 100
            // ms at 16000 Hz gives 2*100*16000/1000 = 3200 bytes, and the larger of that and the
            // platform minimum wins.
            bufferSize = Math.max(bufferSize, chunkSize);

            SKLog.d("Creating AudioRecord. Params: audioSource=" + MediaRecorder.AudioSource.MIC
                    + ", sampleRateHz=" + sampleRateInHz
                    + ", channelConfig=" + channelConfig
                    + ", audioFormat=" + AudioFormat.ENCODING_PCM_16BIT
                    + ", bufferSizeInBytes=" + bufferSize);
            // bufferSize is also the size of each read in run, so a delivered buffer has room for
            // a whole chunk.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioRecord.startRecording();

            // startRecording returns nothing, so success is confirmed through the recording state.
            int recordingState = audioRecord.getRecordingState();
            if (recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw new Exception("audioRecord.startRecording(), recordingState =" + recordingState);
            }
        }

        /**
         * Does nothing when the recorder is already null, so repeated calls do no harm.
         */
        private void releaseAudioRecord() {
            SKLog.logMethod();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }

        /**
         * Each exit path ends in finishRecording: an interrupt gives STOPPED with no error, and
         * any other exception gives ERROR.
         */
        @Override
        public void run() {
            SKLog.logMethod();
            try {
                prepareAudioRecord();

                // STARTED is posted before the first data Runnable, and the worker runs Runnables
                // in order, so listeners see onAudioSourceStarted before any data.
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        setState(AudioSourceState.STARTED, null);
                    }
                });

                while (true) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Each read gets a new direct buffer, because the previous one may still be
                    // queued for listeners on the worker.
                    final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                    final int bytesRead = audioRecord.read(buffer, bufferSize);

                    // A zero-byte read is skipped without telling listeners. A negative count is
                    // an AudioRecord error code and ends recording with ERROR.
                    if (bytesRead == 0) {
                        SKLog.w("bytesRead=0. Skip buffer");
                        continue;
                    }

                    if (bytesRead < 0) {
                        throw new Exception("AudioRecord.read() failed with bytesRead=" + bytesRead);
                    }

                    // Delivery runs on the worker. An exception from one listener is logged and
                    // does not stop delivery to the others or end recording.
                    postToWorker(new Runnable() {
                        @Override
                        public void run() {
                            for (AudioSourceListener listener : listeners) {
                                try {
                                    listener.onAudioSourceData(BaseAudioSource.this, buffer);
                                } catch (Exception exception) {
                                    SKLog.e(exception.getMessage());
                                }
                            }
                        }
                    });
                }
            } catch (InterruptedException exception) {
                finishRecording(AudioSourceState.STOPPED, null);
            } catch (PermissionDeniedException exception) {
                finishRecording(AudioSourceState.ERROR, new Error(4, "Permission denial: Need RECORD_AUDIO permission to start recording."));
            } catch (Exception exception) {
                SKLog.e(exception.getMessage());
                finishRecording(AudioSourceState.ERROR, new Error(2, exception.getMessage()));
            }
        }

        /**
         * Marker type that lets run report a missing permission with its own Error instead of the
         * generic one.
         */
        private class PermissionDeniedException extends Exception {

        }
    }

    /**
     * The declaration order is public through getState's ordinal values.
     */
    private enum AudioSourceState {
        IDLE,
        STARTED,
        STOPPED,
        ERROR
    }
}
