package ru.cylenia.engine;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the phone's audio/mpeg decoder (test code only), installed in Robolectric's
 * ShadowMediaCodec by ShadowMp3Extractor: each input buffer holds one MP3 frame, which jlayer
 * decodes (keeping its state across frames, as layer III needs) into 16-bit little-endian PCM.
 */
class Mp3Decoder implements ShadowMediaCodec.CodecConfig.Codec {
    /** The frames given so far and not yet read by the bitstream. */
    private static class Feed extends InputStream {
        private byte[] data = new byte[0];
        private int position;

        void add(byte[] bytes) {
            byte[] rest = Arrays.copyOfRange(data, position, data.length + bytes.length);
            System.arraycopy(bytes, 0, rest, data.length - position, bytes.length);
            data = rest;
            position = 0;
        }

        @Override
        public int read() {
            return position < data.length ? data[position++] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (position >= data.length)
                return -1;
            int count = Math.min(length, data.length - position);
            System.arraycopy(data, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    private final Feed feed = new Feed();
    private final Decoder decoder = new Decoder();
    private Bitstream bitstream;

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining())
            return;
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        feed.add(frame);
        if (bitstream == null)
            bitstream = new Bitstream(feed);
        try {
            Header header = bitstream.readFrame();
            if (header == null)
                return;
            SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            out.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < pcm.getBufferLength(); i++)
                out.putShort(pcm.getBuffer()[i]);
        } catch (JavaLayerException e) {
            throw new IllegalStateException(e);
        }
    }
}
