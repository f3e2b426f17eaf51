/*
 * Loads the bundled Ogg Opus sound assets on first use and hands out the decoded buffers.
 * SoundHolder is a lazy holder: the first getter call initializes it and loads all four files at
 * once. JVM class initialization makes this happen once across threads. A file that cannot be
 * opened, read or decoded is replaced by the shared empty buffer.
 */
package ru.yandex.speechkit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.yandex.speechkit.internal.OggOpusDecoder;

/**
 * Container class for sounds used by Speechkit
 */

@SuppressWarnings("WeakerAccess")
public final class Sounds {

    private static class SoundHolder {
        /**
         * Declared before the loaded sounds because static fields initialize in order, and
         * loadSound's fallback returns this field.
         */
        private static final SoundBuffer emptySound = new SoundBuffer(null, null);
        private static final SoundBuffer startSound = loadSound("sounds/start.ogg");
        private static final SoundBuffer cancelSound = loadSound("sounds/cancel.ogg");
        private static final SoundBuffer finishSound = loadSound("sounds/finish.ogg");
        private static final SoundBuffer waitSound = loadSound("sounds/wait.ogg");
    }

    public static SoundBuffer getCancelSound() {
        return SoundHolder.cancelSound;
    }

    public static SoundBuffer getEmptySound() {
        return SoundHolder.emptySound;
    }

    public static SoundBuffer getFinishSound() {
        return SoundHolder.finishSound;
    }

    public static SoundBuffer getStartSound() {
        return SoundHolder.startSound;
    }

    public static SoundBuffer getWaitSound() {
        return SoundHolder.waitSound;
    }

    /**
     * Takes the buffer size from available() and reads the whole asset into memory before
     * decoding. It needs SingletonSpeechKit to already hold a Context.
     */
    private static SoundBuffer loadSound(String fileName) {
        try {
            InputStream inputStream = SingletonSpeechKit.getInstance().getContext().getAssets().open(fileName);
            int length = inputStream.available();
            byte[] soundData = new byte[length];
            inputStream.read(soundData);
            inputStream.close();
            // A null decode result falls through to the empty sound, just like a read failure.
            SoundBuffer soundBuffer = OggOpusDecoder.decode(soundData);
            if (soundBuffer != null) {
                return soundBuffer;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getEmptySound();
    }
}
