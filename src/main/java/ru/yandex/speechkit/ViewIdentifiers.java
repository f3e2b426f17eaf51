/*
 * Republishes R.id values under public names; each constant equals its R.id entry and changes with
 * it.
 */
package ru.yandex.speechkit;

/**
 * Contains view ids of the recognition and error screens
 */
public final class ViewIdentifiers {

    public static final int STATUS_VIEW = R.id.ys_status_text;

    public static final int WAVE_VIEW = R.id.ys_wave_text;

    public static final int RESULT_VIEW = R.id.ys_result_text;

    public static final int CIRCLE_VIEW = R.id.ys_circle;

    public static final int ERROR_TEXT_VIEW = R.id.ys_error_text;

    public static final int RETRY_BUTTON = R.id.ys_error_retry;
}
