/*
 * Names an online speaker by a string, with six predefined voices. Voice has no equals, so two
 * Voice objects match only when they are the same instance; code comparing voices must reuse these
 * constants.
 */
package ru.yandex.speechkit;

/**
 * Speaker for online vocalizing.
 */
public final class Voice {

    public static final Voice JANE = new Voice("jane");
    public static final Voice ERMIL = new Voice("ermil");
    public static final Voice ALYSS = new Voice("alyss");
    public static final Voice OKSANA = new Voice("oksana");
    public static final Voice OMAZH = new Voice("omazh");
    public static final Voice ZAHAR = new Voice("zahar");

    private final String value;

    public Voice(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Voice{voice='" + value + '\'' + '}';
    }
}
