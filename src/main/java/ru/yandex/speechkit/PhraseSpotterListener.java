package ru.yandex.speechkit;

/**
 * Allows to monitor the {@link PhraseSpotter}'s state and errors
 */
public interface PhraseSpotterListener {

    /**
     * Will be called when the phrase spotter has started
     *
     * @param phraseSpotter phraseSpotter that is started
     */
    void onStarted(PhraseSpotter phraseSpotter);

    /**
     * Will be called when one of the phrases is listened
     *
     * @param phraseSpotter phraseSpotter that detected the phrase
     * @param phrase phrase that was listened
     * @param phraseIndex index of the phrase that was listened
     */
    void onPhraseDetected(PhraseSpotter phraseSpotter, String phrase, int phraseIndex);

    /**
     * Will be called when an error occurred
     *
     * @param phraseSpotter phraseSpotter that reported the error
     * @param error error that occurs
     */
    void onError(PhraseSpotter phraseSpotter, Error error);
}
