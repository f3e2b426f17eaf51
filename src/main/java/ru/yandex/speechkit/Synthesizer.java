package ru.yandex.speechkit;

public interface Synthesizer {

  /**
   * Enumeration EnqueueMode.
   *
   * An enumeration which is used to set the method of adding a speak word to the queue.
   */
  enum EnqueueMode {

    APPEND(0),      ///< Add a word to the end of the queue.
    INTERRUPT(1);   ///< Interrupt the current speaking and start with the word.

    /**
     * This numeric value is the one passed on, for example APPEND = 0 and INTERRUPT = 1.
     */
    private final int value;

    EnqueueMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /** Destroy synthesizer. */
  void destroy();

  /**
   * Prepare synthesizer.
   */
  void prepare();

  /**
   * Cancel speaking.
   */
  void cancel();

  /**
   * 
   * Synthesize word.
   * 
   * 
   * @param word Word for speaking.
   *
   * @param mode Method of adding a speak word to the queue.
   */
  void synthesize(String word, EnqueueMode mode);

}
