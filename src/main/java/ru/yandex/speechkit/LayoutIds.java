package ru.yandex.speechkit;

/**
 * Contains layout resource ids
 */
public final class LayoutIds {
    /**
     * Frame layout resource id.
     */
    public static final int frameLayoutId = 2130903040;
}
