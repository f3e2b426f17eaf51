/*
 * A result handler that does nothing: it extracts no result from an intent and adds no extras to
 * one.
 */
package ru.yandex.speechkit.gui;

import android.content.Intent;

import ru.yandex.speechkit.Recognition;

public class NullRecognizerListener implements RecognizerActivity.ResultHandler {

    public static NullRecognizerListener create() {
        return new NullRecognizerListener();
    }

    @Override
    public String extractResult(Intent intent) {
        return null;
    }

    @Override
    public void attachExtras(Recognition results, Intent intent) {

    }
}
