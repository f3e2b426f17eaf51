package ru.yandex.speechkit;

import java.nio.ByteBuffer;

public interface AudioSourceListener {

  /**
   * Метод вызываемый при получении очередной части данных на распознавание
   */
  void onAudioSourceData(AudioSource audioSource, ByteBuffer buffer) throws Exception;

  /**
   * Метод вызываемый при ошибке.
   */
  void onAudioSourceError(AudioSource audioSource, Error error);

  /**
   * Метод вызываемый при запуске записи.
   */
  void onAudioSourceStarted(AudioSource audioSource);

  /**
   * Метод вызываемый при остановке записи.
   */
  void onAudioSourceStopped(AudioSource audioSource);
}
