/*
 * Receives the panel once its dismiss slide animation has finished.
 */
package ru.yandex.speechkit.gui;

interface PanelListener {

    void onPanelDismissed(RecognizerPanel panel);
}
