/*
 * Plays one SpeechKit sound buffer at a time through a process-wide player and reports completion
 * to an optional listener. playWithListener checks the buffer and builds a helper from its sound
 * format. startPlayback then moves all further work to the main thread, where it finishes the
 * previous session, releases the previous helper's audio track and starts the new one. Completion
 * is timed from the buffer's computed duration with a delayed post, not from the helper's
 * callbacks, which do nothing. currentPlayback and playerHelper are read and written only inside
 * runnables posted to the main looper, which serialises them without locks.
 */
package app.sound;

import android.os.Handler;

import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.SoundPlayerHelper;
import ru.yandex.speechkit.internal.SoundPlayerListener;

public final class SoundPlayer {
    private SoundPlayerHelper playerHelper;
    private PlaybackSession currentPlayback;

    private static class Holder {
        static final SoundPlayer instance = new SoundPlayer();
    }

    public static SoundPlayer getInstance() {
        return Holder.instance;
    }

    private SoundPlayer() {
    }

    /**
     * Builds a fresh Handler on each call, so the SpeechKit singleton must already hold a context.
     */
    private Handler getMainHandler() {
        return new Handler(SingletonSpeechKit.getInstance().getContext().getMainLooper());
    }

    private void startPlayback(final SoundPlayerHelper player, final SoundBuffer soundBuffer, final PlaybackListener listener) {
        SKLog.logMethod();
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A newer play ends the old session at once: the old listener gets onDone now, and
                // its pending delayed callback later finds a different session and stays silent.
                // For example, if B is played before A's duration has elapsed, A is notified when
                // B starts and B is notified when its own duration elapses.
                if (currentPlayback != null) {
                    currentPlayback.cancel();
                    currentPlayback.notifyDone();
                    currentPlayback = null;
                }
                if (playerHelper != null) {
                    playerHelper.releaseAudioTrack();
                    playerHelper = null;
                }
                playerHelper = player;
                currentPlayback = new PlaybackSession(player, listener);
                final long delay = SoundBuffer.calculateDurationMs(soundBuffer);
                player.play(soundBuffer);
                player.setAllSoundSent();
                // If the session was already cleared by a newer play, currentPlayback is null or
                // points to that session when this fires, and this one does nothing.
                final PlaybackSession session = currentPlayback;
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPlayback == session) {
                            currentPlayback.notifyDone();
                            currentPlayback = null;
                        }
                    }
                }, delay);
            }
        });
    }

    // Public API

    public void play(SoundBuffer soundBuffer) {
        playWithListener(soundBuffer, null);
    }

    public void playWithListener(SoundBuffer soundBuffer, PlaybackListener playbackListener) {
        // A buffer with no format or no data returns here without touching the current playback or
        // calling the listener.
        if (soundBuffer.getSoundInfo() == null || soundBuffer.getData() == null) {
            SKLog.d("There is no sound to play");
            return;
        }

        SoundPlayerListener speechKitSoundPlayerListener = new SoundPlayerListener() {
            @Override
            public void onPlayingBegin() {
            }

            @Override
            public void onPlayingDone() {
            }

            @Override
            public void onPlayerError(int errorCode) {
            }
        };

        SoundInfo soundInfo = soundBuffer.getSoundInfo();
        SoundPlayerHelper player = new SoundPlayerHelper(speechKitSoundPlayerListener,
                soundInfo.getSampleRate(),
                soundInfo.getChannelCount(),
                soundInfo.getSampleSize());
        startPlayback(player, soundBuffer, playbackListener);
    }

    public void stop() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // stop cancels the session but does not clear it, so the session's delayed
                // callback still fires onDone at the buffer's scheduled end.
                if (currentPlayback != null) {
                    currentPlayback.cancel();
                }

                if (playerHelper != null) {
                    playerHelper.releaseAudioTrack();
                    playerHelper = null;
                }
            }
        });
    }

    public interface PlaybackListener {
        void onDone();
    }

    private static class PlaybackSession {
        private final SoundPlayerHelper player;
        private final PlaybackListener listener;
        private boolean cancelled = false;

        public PlaybackSession(SoundPlayerHelper player, PlaybackListener listener) {
            this.player = player;
            this.listener = listener;
        }

        /**
         * The flag means that repeated cancels, such as from stop and then a newer play, reach the
         * helper only once.
         */
        public void cancel() {
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            player.cancel();
        }

        public void notifyDone() {
            if (listener != null) {
                listener.onDone();
            }
        }
    }
}
