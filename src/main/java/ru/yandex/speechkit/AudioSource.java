package ru.yandex.speechkit;

/**
 * Источник аудио.
 *
 * Предоставляет данные для распознавания.
 */
public interface AudioSource {

  /**
   * Добавление слушателя.
   *
   * @param listener Слушатель.
   */
  void addListener(AudioSourceListener listener);

  /** Получение информации об аудио */
  SoundInfo getSoundInfo();

  /**
   * Возвращает состояние источника.
   */
  int getState();

  /**
   * Удаление слушателя.
   *
   * @param subscriber Слушатель.
   */
  void removeListener(AudioSourceListener subscriber);
}
