package ru.yandex.speechkit;

/**
 * Слушатель событий синтезатора речи.
 */
public interface SynthesizerListener {

  /**
   * Called when the synthesizer is prepared.
   *
   * @param synthesizer Synthesizer.
   */
  void onPrepared(Synthesizer synthesizer);

  /**
   * Called when speaking has finished or was cancelled.
   *
   * @param synthesizer Synthesizer.
   */
  void onSynthesisCancelled(final Synthesizer synthesizer);

  /**
   * Called when the synthesis of the transferred word starts.
   *
   * @param synthesizer Synthesizer.
   */
  void onSynthesisStarted(Synthesizer synthesizer);

  /**
   * Called when the synthesis of the transferred word was completed.
   *
   * @param synthesizer Synthesizer.
   * @param synthesis   Incapsulate synthesized audio stream and information about it.
   */
  void onSynthesisDone(Synthesizer synthesizer, Synthesis synthesis);

  /**
   * Called when an error occurred while synthesizing words.
   *
   * @param synthesizer Synthesizer.
   * @param error Error instance.
   */
  void onError(final Synthesizer synthesizer, Error error);
}
