package ru.yandex.speechkit;

import java.util.Map;

/**
 * Receives the library's analytics events.
 */
public interface EventLogger {

    void reportEvent(String eventName);

    /**
     * The map carries event parameters, such as an error code.
     */
    void reportEvent(String eventName, Map<String, Object> keyValueMap);
}
