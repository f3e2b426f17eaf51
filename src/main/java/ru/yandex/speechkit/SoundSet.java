/*
 * Holds the three sound buffers for start, cancel and finish events, fixed at construction. The
 * generic Builder base is parameterized on its own subtype so subclass setters can return T, and
 * it starts each sound from the shared defaults in Sounds.
 */
package ru.yandex.speechkit;

/**
 * Class is a set of user-defined sounds for Speechkit events: beep on start, cancel, finish
 */

@SuppressWarnings("WeakerAccess")
public abstract class SoundSet {
    private final SoundBuffer startSound;
    private final SoundBuffer cancelSound;
    private final SoundBuffer finishSound;

    protected SoundSet(SoundBuffer startSound, SoundBuffer cancelSound, SoundBuffer finishSound) {
        this.startSound = startSound;
        this.cancelSound = cancelSound;
        this.finishSound = finishSound;
    }

    public SoundBuffer getCancelSound() {
        return cancelSound;
    }

    public SoundBuffer getFinishSound() {
        return finishSound;
    }

    public SoundBuffer getStartSound() {
        return startSound;
    }

    /**
     * Reading Sounds in these initializers loads the bundled assets the first time any Builder is
     * created, if no earlier access has loaded them.
     */
    public abstract static class Builder<T extends Builder<T>> {
        protected SoundBuffer startSound = Sounds.getStartSound();
        protected SoundBuffer cancelSound = Sounds.getCancelSound();
        protected SoundBuffer finishSound = Sounds.getFinishSound();

        protected Builder() {
        }
    }

}
