package ru.cylenia.engine;

import android.media.AudioTrack;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the phone's AudioTrack (test code only): Robolectric's own, except that a new track
 * has playback parameters (speed and pitch 1) as the phone's has, instead of none, and it tells its
 * position listener when the written audio reaches the notification marker (as played at once).
 */
@Implements(AudioTrack.class)
public class ShadowEngineAudioTrack extends ShadowAudioTrack {
    @Implementation
    @Override
    protected PlaybackParams getPlaybackParams() {
        PlaybackParams params = super.getPlaybackParams();
        return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
    }

    @RealObject
    AudioTrack track;
    private int marker;

    @Implementation
    protected int native_set_marker_pos(int frames) {
        marker = frames;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_get_marker_pos() {
        return marker;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int written = super.native_write_byte(data, offset, size, format, blocking);
        // The marker fires as soon as the written audio reaches it, not later when it is played,
        // as on a phone.
        if (marker > 0 && getPlaybackHeadPosition() >= marker) {
            marker = 0;
            // 3 is the track's NATIVE_EVENT_MARKER.
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        return written;
    }
}
