/*
 * Reads and writes WAV files laid out with the canonical 44-byte header, all multi-byte fields
 * little-endian. parseWavHeader skips to fixed offsets and pulls out the channel count, sample
 * rate, block align field (kept as sample size) and data length. writeSoundBufferToWavFile writes
 * the reverse: a header built from a SoundInfo, followed by the bytes collected in a
 * ByteArrayOutputStream. WavFile reads one header and then the whole data section into a
 * ByteBuffer, from an asset or from a file.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;

public class WavFileHelper {

    private static final ByteOrder WAV_HEADER_ENDIANNESS = ByteOrder.LITTLE_ENDIAN;

    private static final int PCM_SUBCHUNK_SIZE = 16;
    private static final short PCM_FORMAT = 1;
    private static final short BITS_PER_SAMPLE = 16;
    /**
     * 44 bytes = 12 for the RIFF/WAVE preamble + 24 for the 16-byte fmt chunk and its header + 8
     * for the data chunk header.
     */
    private static final int WAV_HEADER_SIZE = 44;


    private static int byteArrayToInt(byte[] raw) {
        return ByteBuffer.wrap(raw, 0, 4).order(WAV_HEADER_ENDIANNESS).getInt();
    }

    private static short byteArrayToShort(byte[] raw) {
        // Although four bytes are wrapped, getShort reads only the first two; for example, the
        // bytes 01 00 give 1.
        return ByteBuffer.wrap(raw, 0, 4).order(WAV_HEADER_ENDIANNESS).getShort();
    }

    /**
     * Reads WAV file format headers and returns encoded file content info.
     *
     * @param wavInputStream An opened InputStream with reading position at the start of WAV file.
     * @return Decoded file content info.
     */
    public static WavFileInfo parseWavHeader(InputStream wavInputStream) throws IOException {
        // One scratch array serves every field. The two-byte reads overwrite only its first two
        // bytes, and only those are decoded.
        byte[] block = new byte[4];

        // The skips assume a fmt chunk of exactly 16 bytes directly followed by the data chunk.
        // They land on channel count at offset 22, sample rate at 24, block align at 32 and data
        // size at 40; any extra chunk would shift these fields.
        wavInputStream.skip(4); // RIFF
        wavInputStream.skip(4); // chunk size
        wavInputStream.skip(4); // WAVE
        wavInputStream.skip(4); // 'fmt '
        wavInputStream.skip(4); // fmt chunk size
        wavInputStream.skip(2); // format

        // Read channel count
        wavInputStream.read(block, 0, 2);
        short channelCount = byteArrayToShort(block);

        // Read sample rate
        wavInputStream.read(block, 0, 4);
        int sampleRate = byteArrayToInt(block);

        wavInputStream.skip(4); // byte rate

        // Read sample size
        wavInputStream.read(block, 0, 2);
        // This is the block align field, in bytes per frame; for 16-bit mono it is 2.
        short sampleSize = byteArrayToShort(block);

        wavInputStream.skip(2); // bit depth

        wavInputStream.skip(4); // "data"

        // Read and decode sound data size
        wavInputStream.read(block, 0, 4);
        int dataSize = byteArrayToInt(block);

        // The format is always reported as PCM, because the format field itself was skipped.
        return new WavFileInfo(new SoundInfo(SoundFormat.PCM, channelCount, sampleRate, sampleSize), dataSize);
    }

    private static byte[] shortToByteArray(short data) {
        return ByteBuffer.allocate(2).order(WAV_HEADER_ENDIANNESS).putShort(data).array();
    }

    static private byte[] intToByteArray(int data) {
        return ByteBuffer.allocate(4).order(WAV_HEADER_ENDIANNESS).putInt(data).array();
    }

    /**
     * The header is sized from the buffer's current contents. I/O failures are printed and
     * swallowed, so the caller gets no signal, and a partial file may remain.
     */
    public static void writeSoundBufferToWavFile(SoundInfo soundInfo, File targetFile, ByteArrayOutputStream pcmOutputStream) {
            // Get the whole output byte array.
            byte[] audioDataBuf = pcmOutputStream.toByteArray();
            int dataSize = audioDataBuf.length;
            // Construct wav file stream.
            try (DataOutputStream wavFileStream = new DataOutputStream(new FileOutputStream(targetFile))) {
                // RIFF
                wavFileStream.writeBytes("RIFF");
                // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself; for
                // example, 1000 data bytes give 1000 + 44 - 8 = 1036.
                wavFileStream.write(intToByteArray(dataSize + WAV_HEADER_SIZE - 8), 0, 4);
                wavFileStream.writeBytes("WAVE");
                wavFileStream.writeBytes("fmt ");
                wavFileStream.write(intToByteArray(PCM_SUBCHUNK_SIZE), 0, 4);
                wavFileStream.write(shortToByteArray(PCM_FORMAT), 0, 2);
                wavFileStream.write(shortToByteArray((short) soundInfo.getChannelCount()), 0, 2);
                wavFileStream.write(intToByteArray(soundInfo.getSampleRate()), 0, 4);
                // Byte rate is the sample rate times the block align written next.
                wavFileStream.write(intToByteArray(soundInfo.getSampleRate() * soundInfo.getSampleSize()), 0, 4);
                // Block align is written straight from getSampleSize; for example, 16000 Hz with a
                // sample size of 2 gives a byte rate of 32000.
                wavFileStream.write(shortToByteArray((short) soundInfo.getSampleSize()), 0, 2);
                // Bits per sample is always written as 16, whatever the sample size.
                wavFileStream.write(shortToByteArray(BITS_PER_SAMPLE), 0, 2);
                wavFileStream.writeBytes("data");
                wavFileStream.write(intToByteArray(dataSize), 0, 4);

                // Write raw audio data to file.
                wavFileStream.write(audioDataBuf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    /**
     * Immutable pair of the decoded format and the data length read from the header.
     */
    public static class WavFileInfo {
        private final SoundInfo info;
        private final int dataSize;

        WavFileInfo(SoundInfo info, int dataSize) {
            this.info = info;
            this.dataSize = dataSize;
        }

        public int getDataSize() {
            return this.dataSize;
        }

        public SoundInfo getInfo() {
            return this.info;
        }

    }

    /**
     * Holds a whole WAV file in memory: its header info plus a buffer whose capacity equals the
     * header's data size.
     */
    public static class WavFile {
        private final WavFileInfo info;

        private final ByteBuffer buffer;

        /**
         * The stream is closed once the header and the audio are read, or on any error.
         */
        private WavFile(DataInputStream input) throws IOException {
            try {
                // Parsing leaves the stream positioned at the first audio byte, so the read that
                // follows starts exactly at the data.
                info = parseWavHeader(input);

                buffer = ByteBuffer.allocateDirect(info.getDataSize());
                input.read(buffer.array(), 0, info.getDataSize());
            }
            finally {
                input.close();
            }
        }

        /**
         * The asset name is resolved through the context's AssetManager.
         */
        public static WavFile createFromAssets(Context context, String name) throws IOException {
            return new WavFile(new DataInputStream(context.getAssets().open(name)));
        }

        public static WavFile createFromFile(File file) throws IOException {
            return new WavFile(new DataInputStream(new FileInputStream(file)));
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        /**
         * Copies the data from the buffer's current position and advances that position, so a
         * second call without a rewind throws BufferUnderflowException.
         */
        public byte[] getBytes() {
            byte[] result = new byte[info.getDataSize()];
            buffer.get(result);

            return result;
        }

        public SoundInfo getInfo() {
            return info.getInfo();
        }
    }
}
