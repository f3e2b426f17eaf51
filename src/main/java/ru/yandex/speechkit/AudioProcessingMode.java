/*
 * Wraps an int processing mode as a value object. The three shared constants cover 0, 1 and 2, but
 * the public constructor accepts any int, so compare instances with equals rather than ==.
 */
package ru.yandex.speechkit;

/**
 * Тип обработки аудио
 */
public final class AudioProcessingMode {

  public static final AudioProcessingMode DEFAULT = new AudioProcessingMode(0);
  public static final AudioProcessingMode SECONDARY = new AudioProcessingMode(1);
  public static final AudioProcessingMode TERTIARY = new AudioProcessingMode(2);

  private final int value;

  public AudioProcessingMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Equality depends only on the value, and so does the hash code.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof AudioProcessingMode)) {
      return false;
    }

    final AudioProcessingMode mode = (AudioProcessingMode) other;
    return this.getValue() == mode.getValue();
  }

  @Override
  public int hashCode() {
    // Returning the value itself keeps the hash consistent with equals: two modes built from 1
    // both hash to 1.
    return value;
  }

  @Override
  public String toString() {
    return "AudioProcessingMode{value='" + value + "'}";
  }
}
