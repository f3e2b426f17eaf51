package ru.yandex.speechkit;

/**
 * Sound data together with its format. Either part may be null (see Sounds.getEmptySound).
 */
public class SoundBuffer {

    private final SoundInfo soundInfo;
    private final byte[] data;

    public SoundBuffer(SoundInfo soundInfo, byte[] data) {
        this.soundInfo = soundInfo;
        this.data = data;
    }

    public SoundInfo getSoundInfo() {
        return soundInfo;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Playing time of the data: bytes / (sample rate * channels * bytes per sample). For example,
     * 32000 bytes of 16000 Hz mono 16-bit PCM last 1000 ms.
     */
    public static long calculateDurationMs(SoundBuffer soundBuffer) {
        // Throws on the null info or data of an empty sound. The long product avoids int overflow,
        // and integer division truncates: 31999 bytes in that format give 999 ms.
        SoundInfo info = soundBuffer.getSoundInfo();
        return 1000L * soundBuffer.getData().length
                / ((long) info.getSampleRate() * info.getChannelCount() * info.getSampleSize());
    }
}
