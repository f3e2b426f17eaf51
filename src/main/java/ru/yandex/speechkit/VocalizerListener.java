package ru.yandex.speechkit;

/**
 * Allows to monitor the vocalizer synthesis state, and receive synthesis results
 */
public interface VocalizerListener {

    /**
     * Called when synthesis of the text was started
     * @param speechMarker identifies the text
     */
    void onSynthesisStarted(SpeechMarker speechMarker);

    /**
     * Called when the audio has finished playing
     * @param speechMarker identifies the text
     */
    void onSpeakingFinished(SpeechMarker speechMarker);

    /**
     * Called when synthesis of the text was finished
     * @param speechMarker identifies the text
     */
    void onSynthesisFinished(SpeechMarker speechMarker);

    /**
     * Called on synthesis error
     * @param speechMarker identifies the text
     * @param error generated error
     */
    void onSynthesisError(SpeechMarker speechMarker, Error error);

}
