/*
 * Describes an audio stream's format, channel count, sample rate and sample size, fixed at
 * construction since there are no setters.
 */
package ru.yandex.speechkit;

public class SoundInfo {

  private SoundFormat format;
  private int channelCount;
  private int sampleRate;
  private int sampleSize;

  /**
   * Values are stored without checks; zero or negative counts and rates pass through as given.
   */
  public SoundInfo(SoundFormat format, int channelCount, int sampleRate, int sampleSize) {
    this.format = format;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.sampleSize = sampleSize;
  }

  public int getChannelCount() {
    return channelCount;
  }

  public SoundFormat getFormat() {
    return format;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getSampleSize() {
    return sampleSize;
  }

  @Override
  public String toString() {
    return "SoundInfo{" +
            "format=" + format +
            ", channelCount=" + channelCount +
            ", sampleRate=" + sampleRate +
            ", sampleSize=" + sampleSize +
            '}';
  }
}
