package ru.cylenia.engine;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;

/**
 * Stand-in for the phone's MediaPlayer (test code only): Robolectric's own, which plays an MP3 given
 * as a MediaDataSource for as long as its frames last (jlayer reads their headers) and then reports
 * completion; bytes with no MP3 frame fail to prepare.
 */
@Implements(MediaPlayer.class)
public class ShadowMp3Player extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.readAt(bytes.size(), buffer, 0, buffer.length)) > 0; )
            bytes.write(buffer, 0, n);
        float millis = 0;
        try {
            Bitstream frames = new Bitstream(new ByteArrayInputStream(bytes.toByteArray()));
            for (Header header; (header = frames.readFrame()) != null; frames.closeFrame())
                millis += header.ms_per_frame();
        } catch (JavaLayerException e) {
            millis = 0;
        }
        // Only MP3 frames count, so WAV that the phone's MediaPlayer plays fails to prepare here.
        if (millis > 0)
            addMediaInfo(DataSource.toDataSource(source), new MediaInfo(Math.round(millis), 0));
        else
            addException(DataSource.toDataSource(source), new IOException("Prepare failed.: status=0x1"));
        super.setDataSource(source);
    }
}
