/*
 * Names a sound format by a string. No equals is defined, so a new SoundFormat("pcm") is not equal
 * to PCM; compare against the constants by reference.
 */
package ru.yandex.speechkit;

/**
 * Format of sound data: raw PCM or Opus.
 */
public final class SoundFormat {

    public static final SoundFormat PCM = new SoundFormat("pcm");
    public static final SoundFormat OPUS = new SoundFormat("opus");

    private final String value;

    public SoundFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SoundFormat{format='" + value + '\'' + '}';
    }
}
