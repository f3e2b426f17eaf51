package ru.yandex.speechkit;

import java.io.Serializable;

/**
 * Error reported by the library: a numeric code and a message. Serializable, so it can travel in
 * an Intent or a Bundle.
 */
public class Error implements Serializable {

    private final int code;
    private final String message;

    /**
     * The message is not checked; when it is null, toString prints null.
     */
    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * This text is what SpeechUtil appends to its error toast.
     */
    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
