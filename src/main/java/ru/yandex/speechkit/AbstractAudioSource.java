package ru.yandex.speechkit;

import ru.yandex.speechkit.internal.NativeHandleHolder;

/**
 * Абстрактный класс для различных реализаций источников аудио.
 */
abstract class AbstractAudioSource extends NativeHandleHolder implements AudioSource {
}
