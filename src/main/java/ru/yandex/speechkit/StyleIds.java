package ru.yandex.speechkit;

/**
 * Contains style resource ids used in the SpeechKit UI
 */
public final class StyleIds {
    /**
     * Night theme applied to RecognizerActivity on request.
     */
    public static final int nightThemeStyleId = 2131558421;
}
