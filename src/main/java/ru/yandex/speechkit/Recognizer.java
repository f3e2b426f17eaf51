package ru.yandex.speechkit;

/**
 * Speech recognizer. Its events are reported to a {@link RecognizerListener}.
 */

public interface Recognizer {

    /**
     * Prepares the recognizer.
     */
    void prepare();

    /**
     * Starts recording audio.
     */
    void startRecording();

    /**
     * Stops recording audio.
     */
    void stopRecording();

    /**
     * Releases the resources used by recognizer.
     */
    void destroy();

}
