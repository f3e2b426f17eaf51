/*
 * Keeps the audio from audioAvailable in memory and counts those calls, and records the format
 * passed to start and whether done or either error was called.
 */
package ru.cylenia.engine;

import android.speech.tts.SynthesisCallback;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the TTS framework's SynthesisCallback (test code only): collects the audio the engine
 * hands over and records its format, start and done.
 */
public class CollectingCallback implements SynthesisCallback {
    public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    public volatile int sampleRate, channelCount, calls;
    public volatile boolean started, finished, failed;

    @Override
    public int getMaxBufferSize() {
        return 8192;
    }

    @Override
    public int start(int sampleRateInHz, int audioFormat, int channelCount) {
        sampleRate = sampleRateInHz;
        this.channelCount = channelCount;
        started = true;
        return 0;
    }

    @Override
    public synchronized int audioAvailable(byte[] buffer, int offset, int length) {
        if (length > getMaxBufferSize())
            throw new IllegalArgumentException("buffer larger than getMaxBufferSize: " + length);
        audio.write(buffer, offset, length);
        calls++;
        return 0;
    }

    @Override
    public int done() {
        finished = true;
        return 0;
    }

    @Override
    public void error() {
        failed = true;
    }

    @Override
    public void error(int errorCode) {
        failed = true;
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    @Override
    public boolean hasFinished() {
        return finished;
    }
}
