package ru.yandex.speechkit.internal;

/**
 * Told when a SoundPlayerHelper begins and finishes playing, and of its errors by code.
 */
public interface SoundPlayerListener {

    void onPlayingBegin();

    void onPlayingDone();

    /**
     * errorCode is a numeric player code, not an Error object.
     */
    void onPlayerError(int errorCode);
}
