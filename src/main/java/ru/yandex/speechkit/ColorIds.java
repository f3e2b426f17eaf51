package ru.yandex.speechkit;

/**
 * Contains color resource ids
 */
public final class ColorIds {
    /**
     * Fill color of the circle drawn by CircleView.
     */
    public static final int colorId = 2130968597;
}
