package ru.yandex.speechkit;

import ru.yandex.speechkit.internal.NativeHandleHolder;

/**
 * Абстрактный класс для различных реализаций источников аудио.
 */
abstract class AbstractAudioSource extends NativeHandleHolder implements AudioSource {

  // Native-backed: the native source keeps the listeners, the sound info and the state.
  public native void addListener(AudioSourceListener listener);

  public native SoundInfo getSoundInfo();

  public native int getState();

  public native void removeListener(AudioSourceListener listener);
}
