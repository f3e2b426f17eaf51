/*
 * Wraps a quality name string; two instances are equal when their strings are equal, so a new
 * Quality("UltraHigh") equals ultraHigh.
 */
package ru.yandex.speechkit;

/**
* Quality mode, compared by its value.
*/
public final class Quality {

    private final String value;

    /**
     * UltraHigh quality mode
     */
    public static final Quality ultraHigh = new Quality("UltraHigh");

    public Quality(String value) {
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
        // getValue() is dereferenced here and in hashCode, so the value must be non-null for both.
        return o instanceof Quality && getValue().equals(((Quality) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return "Quality{quality='" + value + '\'' + '}';
    }
}
