/*
 * Holds a recognized word and its confidence, both fixed at construction; in the code shown they
 * are read only through toString.
 */
package ru.yandex.speechkit;

/**
 * One recognized word and the confidence of its recognition.
 */
public final class RecognitionWord {

    private final String word;
    private final float confidence;

    public RecognitionWord(String word, float confidence) {
        this.word = word;
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        return "RecognitionWord{" +
                "word='" + word + '\'' +
                ", confidence=" + confidence +
                '}';
    }
}
