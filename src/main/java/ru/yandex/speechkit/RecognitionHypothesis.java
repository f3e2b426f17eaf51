/*
 * Holds one recognition hypothesis: normalized text, a confidence value and its word array. The
 * private constructor starts with an empty word array, and the private addWords appends more words
 * by building a new, larger array.
 */
package ru.yandex.speechkit;

import java.util.Arrays;

/**
 * Хранит сведения об одной гипотезе, полученной как результат распознавания
 */
public final class RecognitionHypothesis {

  private RecognitionWord[] words;
  private String normalized;
  private float confidence;

  private RecognitionHypothesis(String normalized, float confidence) {
    this.normalized = normalized;
    this.confidence = confidence;
    this.words = new RecognitionWord[0];
  }

  public RecognitionHypothesis(RecognitionWord[] words, String normalized, float confidence) {
    this.words = words;
    this.normalized = normalized;
    this.confidence = confidence;
  }

  private void addWords(RecognitionWord[] addedWords) {
    // A null word array is replaced by the added array, which is then shared, not copied.
    if (words == null) {
      words = addedWords;
      return;
    }
    // For example, 2 existing words plus 3 added give a 5-slot array, with the old words first in
    // their original order.
    RecognitionWord[] newWords = new RecognitionWord[words.length + addedWords.length];
    System.arraycopy(words, 0, newWords, 0, words.length);
    System.arraycopy(addedWords, 0, newWords, words.length, addedWords.length);
    words = newWords;
  }

  /**
   * Коэффициент уверенности распознавания данной гипотезы
   */
  public float getConfidence() {
    return confidence;
  }

  /**
   * Текст гипотезы, приведённый к канонической форме.
   */
  public String getNormalized() {
    return normalized;
  }

  public RecognitionWord[] getWords() {
    return words;
  }

  @Override
  public String toString() {
    return "RecognitionHypothesis{" +
            "words=" + Arrays.toString(words) +
            ", normalized='" + normalized + '\'' +
            ", confidence=" + confidence +
            '}';
  }
}
