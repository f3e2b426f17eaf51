/*
 * Robolectric shadow of OggOpusDecoder's native decode: it walks the Ogg pages by their segment
 * tables, joining segments into packets (a segment under 255 bytes ends one). It takes the channel
 * count and pre-skip from the first packet, skips the second, decodes the rest with concentus and
 * drops the pre-skip bytes from the front.
 */
package ru.yandex.speechkit.internal;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;

/**
 * Stand-in for the native half of OggOpusDecoder (test code only): reads the Ogg pages of an Ogg Opus
 * file and hands its packets to the concentus Opus decoder; gives 48 kHz 16-bit PCM, or null when the
 * data is not Ogg Opus.
 */
@Implements(OggOpusDecoder.class)
public class ShadowOggOpusDecoder {
    @Implementation
    protected static SoundBuffer native_Decode(ByteBuffer data) {
        byte[] ogg = new byte[data.capacity()];
        data.duplicate().clear().get(ogg);
        ByteArrayOutputStream packet = new ByteArrayOutputStream(), pcm = new ByteArrayOutputStream();
        OpusDecoder decoder = null;
        int channels = 1, skip = 0, packets = 0;
        short[] frame = new short[5760 * 2];
        try {
            for (int page = 0; page + 27 <= ogg.length; ) {
                if (ogg[page] != 'O' || ogg[page + 1] != 'g' || ogg[page + 2] != 'g' || ogg[page + 3] != 'S')
                    return null;
                int segments = ogg[page + 26] & 0xff, at = page + 27 + segments;
                for (int s = 0; s < segments; s++) {
                    int length = ogg[page + 27 + s] & 0xff;
                    packet.write(ogg, at, length);
                    at += length;
                    if (length == 255)
                        continue;
                    byte[] p = packet.toByteArray();
                    packet.reset();
                    if (packets++ == 0) { // OpusHead: channel count, pre-skip
                        channels = p[9];
                        skip = ((p[10] & 0xff) | (p[11] & 0xff) << 8) * channels * 2;
                        decoder = new OpusDecoder(48000, channels);
                    } else if (packets > 2) { // after OpusTags: audio
                        int samples = decoder.decode(p, 0, p.length, frame, 0, 5760, false) * channels;
                        for (int i = 0; i < samples; i++) {
                            pcm.write(frame[i]);
                            pcm.write(frame[i] >> 8);
                        }
                    }
                }
                page = at;
            }
        } catch (Exception e) {
            return null;
        }
        byte[] audio = pcm.toByteArray();
        byte[] trimmed = new byte[Math.max(0, audio.length - skip)];
        System.arraycopy(audio, audio.length - trimmed.length, trimmed, 0, trimmed.length);
        return decoder == null ? null : new SoundBuffer(new SoundInfo(SoundFormat.PCM, channels, 48000, 2), trimmed);
    }
}
