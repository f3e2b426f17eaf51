/*
 * A sound set for the recognizer screens. It adds a wait sound to SoundSet's start, cancel and
 * finish sounds, and it answers error-sound requests with the cancel sound.
 */
package ru.yandex.speechkit.gui;

import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundSet;
import ru.yandex.speechkit.Sounds;

final class RecognitionWithAudio extends SoundSet {
    private final SoundBuffer waitSound;

    /**
     * The constructor is private, so instances come only from Builder.
     */
    private RecognitionWithAudio(SoundBuffer startSound, SoundBuffer cancelSound, SoundBuffer finishSound, SoundBuffer waitSound) {
        super(startSound, cancelSound, finishSound);
        this.waitSound = waitSound;
    }

    public SoundBuffer getWaitSound() {
        return waitSound;
    }

    /**
     * No error sound is bundled (Sounds has start, cancel, finish and wait), so the error screen
     * plays the cancel sound.
     */
    public SoundBuffer getErrorSoundBuffer() {
        return getCancelSound();
    }

    public static final class Builder extends SoundSet.Builder<Builder> {

        private SoundBuffer waitSound;

        /**
         * The wait sound defaults to the one in Sounds, and this builder has no setter for it.
         */
        public Builder() {
            waitSound = Sounds.getWaitSound();
        }

        public RecognitionWithAudio build() {
            return new RecognitionWithAudio(startSound, cancelSound, finishSound, waitSound);
        }
    }

}
