/*
 * Bundles one recognition result: the hypotheses array, an optional request id and biometry;
 * getBestResultText takes the first hypothesis's normalized text.
 */
package ru.yandex.speechkit;

/**
 * Результаты распознавания.
 * <br/>
 * Самый вероятный результат можно получить через getBestResultText(),
 * все варианты лежат в массиве getHypotheses().
 */
public class Recognition {

  private String requestId;
  private Biometry biometry;

  private RecognitionHypothesis[] hypotheses;

  /**
   * Delegates to the two-argument constructor, then sets the request id, which otherwise stays
   * null.
   */
  public Recognition(RecognitionHypothesis[] hypotheses, String requestId, Biometry biometry) {
    this(hypotheses, biometry);
    this.requestId = requestId;
  }

  public Recognition(RecognitionHypothesis[] hypotheses, Biometry biometry) {
    this.hypotheses = hypotheses;
    this.biometry = biometry;
  }

  public String getBestResultText() {
    // The first hypothesis is taken as best; an empty array gives an empty string.
    if (hypotheses.length > 0) {
      return hypotheses[0].getNormalized();
    }
    return "";
  }

  public Biometry getBiometry() {
    return biometry;
  }

  public RecognitionHypothesis[] getHypotheses() {
    return hypotheses;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "Recognition{" +
            "hypotheses=" + hypotheses +
            "'biometry=" + biometry +
            "'requestId='" + requestId + '\'' +
            '}';
  }

}
