package ru.yandex.speechkit;

/**
 * Allows to monitor the speech recognition state, and receive recognition results
 */
public interface RecognizerListener {

    /**
     * Will be called when listening has started.
     *
     * @param recognizer recognizer that is initialized
     */
    void onListeningStarted(Recognizer recognizer);

    /**
     * Will be called when speech has started.
     *
     * @param recognizer recognizer that is started
     */
    void onSpeechStarted(Recognizer recognizer);

    /**
     * Will be called when speech has ended.
     *
     * @param recognizer recognizer that is stopped
     */
    void onSpeechEnded(Recognizer recognizer);

    /**
     * Will be called when recording has stopped.
     *
     * @param recognizer recognizer that stopped recording
     */
    void onRecordingStopped(Recognizer recognizer);

    /**
     * Will be called when recognition has finished.
     *
     * @param recognizer recognizer that is freed
     */
    void onRecognitionFinished(Recognizer recognizer);

    /**
     * Will be called when speech was recognized.
     *
     * @param recognizer recognizer that has recognized the speech
     * @param result     recognition result
     * @param isFinal    true if recognition is final or false otherwise
     */
    void onRecognition(Recognizer recognizer, Recognition result, boolean isFinal);

    /**
     * Will be called when the volume level is updated.
     *
     * @param recognizer recognition
     * @param volume     volume level
     */
    void onPowerUpdate(Recognizer recognizer, float volume);

    /**
     * Will be called when speech recognition error occurred
     *
     * @param recognizer recognizer that occurred the error
     * @param error      error that occurs
     */
    void onRecognizerError(Recognizer recognizer, Error error);

    /**
     * Will be called when a recognition track is received.
     *
     * @param recognizer recognizer that received the track
     * @param track received track
     */
    void onTrack(Recognizer recognizer, Track track);
}
