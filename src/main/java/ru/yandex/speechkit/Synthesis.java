package ru.yandex.speechkit;

/**
 * A synthesized piece of speech, its audio as PCM.
 */
public class Synthesis {

    private final SoundBuffer audio;

    /**
     * Keeps the buffer as given; getAudio returns the same instance.
     */
    public Synthesis(SoundBuffer audio) {
        this.audio = audio;
    }

    public SoundBuffer getAudio() {
        return audio;
    }
}
