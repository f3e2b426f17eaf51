/*
 * Wraps a locale string such as ru-RU. Equals and hashCode use only that string, so a Language
 * built from "ru-RU" equals RUSSIAN and finds the same hash-map entry.
 */
package ru.yandex.speechkit;

/**
 * Language of recognition, given as language and country, e.g. "ru-RU". Compared by its value.
 */
public final class Language {

    public static final Language RUSSIAN = new Language("ru-RU");
    public static final Language ENGLISH = new Language("en-US");
    public static final Language TURKISH = new Language("tr-TR");
    public static final Language UKRAINIAN = new Language("uk-UA");

    private final String value;

    public Language(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null value makes this throw NullPointerException.
        return o instanceof Language && getValue().equals(((Language) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return "Language{language='" + value + '\'' + '}';
    }
}
