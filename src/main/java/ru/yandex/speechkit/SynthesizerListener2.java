package ru.yandex.speechkit;

/**
 * Listener for a Synthesizer2 run. It is told when synthesis starts, when it completes or fails,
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
    void onSynthesisError(Synthesizer2 synthesizer, Error error);

    void onSynthesisStarted(Synthesizer2 synthesizer);

    void onSynthesisCompleted(Synthesizer2 synthesizer);

    void onChunkReceived(Synthesizer2 synthesizer, String text);
}
