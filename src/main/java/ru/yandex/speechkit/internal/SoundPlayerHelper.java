/*
 * Streams PCM buffers to an AudioTrack on a dedicated player thread and reports begin, done and
 * error events to a SoundPlayerListener. Each play posts a write that grows end, the running byte
 * count, and moves the notification marker to that frame. After setAllSoundSent, either the marker
 * callback or that call reports onPlayingDone, once the head position times the frame size equals
 * end. Volatile flags carry state between the caller and player threads, and cancel restarts the
 * count.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SoundBuffer;

public class SoundPlayerHelper {
    private final Handler playerThreadHandler;
    private final AudioTrack audioTrack;
    /**
     * Bytes per frame: the sample size, twice over for stereo.
     */
    private final int sampleSize;
    private final SoundPlayerListener listener;
    /**
     * Bytes written since construction or the last cancel; frame positions are compared with it
     * after multiplying by sampleSize.
     */
    private volatile int end;
    private volatile boolean allSoundSent;
    /**
     * Set once onPlayingDone has been reported for the current sequence, so it is not reported
     * twice; play clears it.
     */
    private volatile boolean markerReachedAfterSoundSent;
    private volatile boolean onMarkerReachedCalled;
    private volatile boolean isFirstPlay = true;
    private volatile boolean stopped;

    public SoundPlayerHelper(SoundPlayerListener listener, int sampleRate, int channelsCount, int sampleSize) {
        SKLog.logMethod();
        this.end = 0;
        this.listener = listener;
        stopped = false;
        // Stereo doubles the per-channel size; for example, 16-bit stereo passes 2 and stores 4.
        this.sampleSize = channelsCount == 1 ? sampleSize : sampleSize * 2;

        HandlerThread playerThread = new HandlerThread("PlayerThread");
        playerThread.start();
        playerThreadHandler = new Handler(playerThread.getLooper());
        int channelConfig = channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = sampleSize == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        SKLog.d("Creating AudioTrack. Params: minBufferSize=" + minBufferSize + ", sampleRate=" + sampleRate +
                ", channelsCount=" + channelsCount + ", sampleSize=" + sampleSize);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                minBufferSize,
                AudioTrack.MODE_STREAM);

        // On failure no position listener is installed, so no marker will ever report completion.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            onError(new Error(3, "Failed to create AudioTrack"));
        } else {
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    try {
                        if (allSoundSent && !markerReachedAfterSoundSent) {
                            // Head position is in frames and end is in bytes. For example, two
                            // 1000-byte buffers with sampleSize 2 give end 2000. The marker at
                            // frame 1000 matches because 1000 * 2 == 2000, while the earlier one
                            // at frame 500 does not.
                            if (track.getPlaybackHeadPosition() * SoundPlayerHelper.this.sampleSize != end) {
                                // this is not last marker
                            } else {
                                finishPlaying();
                            }
                        }
                    } catch (IllegalStateException e) {
                        // invalid audioTrack
                        SKLog.w("Invalid AudioTrack. " + e.getMessage());
                        e.printStackTrace();
                        // A track that throws here cannot be relied on for further markers, so
                        // playback is reported as done.
                        finishPlaying();
                    }
                    onMarkerReachedCalled = true;
                }

                private void finishPlaying() {
                    SoundPlayerHelper.this.listener.onPlayingDone();
                    markerReachedAfterSoundSent = true;
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    // ignore
                }
            }, playerThreadHandler);
        }
    }

    private void onError(Error error) {
        SKLog.logMethod();
        listener.onPlayerError(error.getCode());
    }

    public void cancel() {
        SKLog.logMethod();
        if (stopped) {
            SKLog.d("SoundPlayerHelper.cancel(): already stopped");
            return;
        }
        stopped = true;
        // Pause and flush drop the queued audio, and end restarts at zero for the next play.
        audioTrack.pause();
        audioTrack.flush();
        end = 0;
    }

    @Override
    public void finalize() throws Throwable {
        SKLog.logMethod();
        super.finalize();

        if (listener instanceof NativeHandleHolder) {
            // release the native listener binding together with this helper
            ((NativeHandleHolder) listener).destroy();
        }
    }

    public void play(final SoundBuffer buffer) {
        SKLog.logMethod();
        // After a cancel, the next play reports onPlayingBegin again, as the very first play does.
        if (isFirstPlay || stopped) {
            isFirstPlay = false;
            stopped = false;
            this.listener.onPlayingBegin();
        }

        // Cleared on the calling thread before the write is posted, so every new buffer reopens
        // completion tracking.
        markerReachedAfterSoundSent = false;
        onMarkerReachedCalled = false;
        allSoundSent = false;

        SKLog.d("SampleRate: " + buffer.getSoundInfo().getSampleRate());
        // An empty buffer is reported as an error and nothing is posted, so end and the marker
        // stay unchanged.
        if (buffer.getData().length == 0) {
            this.onError(new Error(9, "Audio data length = 0"));
            return;
        }

        playerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Writes that were queued before a cancel are skipped instead of being played
                // after the flush.
                if (stopped) {
                    return;
                }

                try {
                    // Trims to whole frames. For example, 1001 bytes with sampleSize 2 gives
                    // 1000.
                    int size = buffer.getData().length / sampleSize * sampleSize;
                    end += size;
                    audioTrack.setNotificationMarkerPosition(end / sampleSize);
                    audioTrack.play();
                    audioTrack.write(buffer.getData(), 0, size);
                } catch (Exception e) {
                    SoundPlayerHelper.this.onError(new Error(3, e.getMessage()));
                }
            }
        });
    }

    public void releaseAudioTrack() {
        SKLog.logMethod();
        audioTrack.release();
        // Quitting the looper ends the player thread, and runnables posted after this are not run.
        playerThreadHandler.getLooper().quit();
    }

    /**
     * If the last marker already fired before this call, playback is finished here, because the
     * marker listener will not fire again. Runs on the player thread, after the data queued before
     * it and never together with the marker listener.
     */
    public void setAllSoundSent() {
        SKLog.logMethod();
        playerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                allSoundSent = true;
                if (!markerReachedAfterSoundSent && onMarkerReachedCalled
                        && audioTrack.getPlaybackHeadPosition() * sampleSize == end) {
                    listener.onPlayingDone();
                    markerReachedAfterSoundSent = true;
                }
            }
        });
    }

}
