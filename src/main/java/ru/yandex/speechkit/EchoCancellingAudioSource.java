/*
 * Native-backed audio source; its listener, sound-info and state calls go through inherited native
 * methods.
 */
package ru.yandex.speechkit;

/**
 * Источник аудио с эхоподавлением
 */
public final class EchoCancellingAudioSource extends AbstractAudioSource {

  protected void destroyHandle(long handle) {
    throw new AbstractMethodError();
  }
}
