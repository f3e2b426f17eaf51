package ru.yandex.speechkit;

/**
 * Listener for a SpeechMarker's run. It is told when synthesis starts, when it completes or fails,
 * and gets each text chunk.
 */
@SuppressWarnings("unused")
public interface SynthesizerListener2 {
    /**
     * Error callback.
     *
     * @param synthesizer Responsible object.
     * @param error       error describing what went wrong.
     */
    void onSynthesisError(SpeechMarker synthesizer, Error error);

    void onSynthesisStarted(SpeechMarker synthesizer);

    void onSynthesisCompleted(SpeechMarker synthesizer);

    void onChunkReceived(SpeechMarker synthesizer, String text);
}
