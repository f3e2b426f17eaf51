/*
 * Wraps a string naming an emotion for synthesis and offers three predefined instances. Equality
 * and hashing use only that string, so new Emotion("good") equals Emotion.good.
 */
package ru.yandex.speechkit;

/**
 * Emotion for online vocalizing defined by this speechkit.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Emotion {
    public static final Emotion good = new Emotion("good");
    public static final Emotion evil = new Emotion("evil");
    public static final Emotion neutral = new Emotion("neutral");
    private final String value;

    public Emotion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // A null value makes equals and hashCode throw NullPointerException.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Emotion)) {
            return false;
        }

        return getValue().equals(((Emotion) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return "Emotion{" +
                "emotion='" + value + '\'' +
                '}';
    }
}
