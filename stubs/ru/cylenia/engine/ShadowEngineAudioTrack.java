package ru.cylenia.engine;

import android.media.AudioTrack;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's AudioTrack (test code only): Robolectric's own, except that a new track
 * has playback parameters (speed and pitch 1) as the phone's has, instead of none.
 */
@Implements(AudioTrack.class)
public class ShadowEngineAudioTrack extends ShadowAudioTrack {
    @Implementation
    @Override
    protected PlaybackParams getPlaybackParams() {
        PlaybackParams params = super.getPlaybackParams();
        return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
    }
}
