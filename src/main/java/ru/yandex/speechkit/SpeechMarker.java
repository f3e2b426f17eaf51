/*
 * Declares no methods, so implementing it adds only a type.
 */
package ru.yandex.speechkit;

public interface SpeechMarker {
}
