/*
 * Copies Ogg Opus bytes into a direct buffer of the same size and has native code decode them into
 * a SoundBuffer.
 */
package ru.yandex.speechkit.internal;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.SoundBuffer;

public final class OggOpusDecoder {
    public static SoundBuffer decode(final byte[] data) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        return native_Decode(buffer);
    }

    private static native SoundBuffer native_Decode(final ByteBuffer data);
}
