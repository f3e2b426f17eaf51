package ru.cylenia.engine;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's MP3 extractor (test code only): replaces Robolectric's
 * ShadowMediaExtractor, reads the MediaDataSource's bytes as MPEG audio layer III frames (one
 * track, audio/mpeg, with its real duration, sample rate and channels) and serves one frame per
 * sample. Setting a source also installs the phone's audio/mpeg decoder (Mp3Decoder) for the
 * MediaCodec created next.
 */
@Implements(MediaExtractor.class)
public class ShadowMp3Extractor {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    private byte[] data;
    /** Offset and length of each frame. */
    private final List<int[]> frames = new ArrayList<>();
    private int sampleRate, channels, samplesPerFrame, index;

    @Implementation
    protected void setDataSource(MediaDataSource source) throws IOException {
        data = new byte[(int) source.getSize()];
        for (int at = 0, n; at < data.length; at += n)
            if ((n = source.readAt(at, data, at, data.length - at)) <= 0)
                break;
        int at = data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3'
                ? 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f)) : 0;
        while (at + 4 <= data.length) {
            int length = frameLength(at);
            if (length > 4 && at + length <= data.length) {
                frames.add(new int[]{at, length});
                at += length;
            } else {
                at++;
            }
        }
        if (frames.isEmpty())
            throw new IOException("no MP3 frames in " + data.length + " bytes");
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 8192, new Mp3Decoder()));
    }

    /** The length of the layer III frame whose header is at the offset (its format kept), or 0. */
    private int frameLength(int at) {
        int b1 = data[at + 1] & 0xff, b2 = data[at + 2] & 0xff;
        int version = b1 >> 3 & 3, bitrate = b2 >> 4, rate = b2 >> 2 & 3;
        if ((data[at] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || (b1 >> 1 & 3) != 1
                || bitrate == 0 || bitrate == 15 || rate == 3)
            return 0;
        sampleRate = RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        samplesPerFrame = version == 3 ? 1152 : 576;
        channels = (data[at + 3] & 0xc0) == 0xc0 ? 1 : 2;
        int kbps = version == 3 ? BITRATES_V1[bitrate] : BITRATES_V2[bitrate];
        return samplesPerFrame / 8 * kbps * 1000 / sampleRate + (b2 >> 1 & 1);
    }

    /**
     * The track number is ignored here and in getTrackFormat; the one MP3 track is always served.
     */
    @Implementation
    protected void selectTrack(int track) {
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, frames.size() * samplesPerFrame * 1_000_000L / sampleRate);
        return format;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (index >= frames.size())
            return -1;
        int[] frame = frames.get(index);
        buffer.clear().position(offset);
        buffer.put(data, frame[0], frame[1]).limit(offset + frame[1]).position(offset);
        return frame[1];
    }

    @Implementation
    protected long getSampleTime() {
        return index < frames.size() ? index * samplesPerFrame * 1_000_000L / sampleRate : -1;
    }

    @Implementation
    protected boolean advance() {
        return ++index < frames.size();
    }

    @Implementation
    protected void release() {
        data = null;
        frames.clear();
    }
}
