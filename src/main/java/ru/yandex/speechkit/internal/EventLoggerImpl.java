/*
 * Forwards SDK analytics events to an external EventLogger set by the app; without one, events are
 * dropped. It tracks the current screen name, adds it to button events, and reports a screen-shown
 * event only when the name changes. UI timing events are sent with a fixed argument map only while
 * enabled.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.EventLogger;
import ru.yandex.speechkit.SingletonSpeechKit;

public class EventLoggerImpl implements EventLogger {
    private String curScreenName = "";
    /**
     * One shared map holding only ysk_ui_timing_key with an empty value; the same instance is
     * passed with every timing event.
     */
    private final Map<String, Object> uiTimingsMap = new HashMap<String, Object>() {{
        put("ysk_ui_timing_key", "");
    }};
    private EventLogger externalLogger = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * object, so that thread needs a looper.
     */
    private Handler handler = new Handler();

    private boolean logUiTimings = false;

    /**
     * Posts to the singleton logger's handler, so the event is reported on that handler's thread,
     * through the singleton rather than this instance.
     */
    private static void reportEventInternal(final String eventName, final Map<String, Object> args) {
        SingletonSpeechKit.getInstance().getEventLogger().handler.post(new Runnable() {
            @Override
            public void run() {
                SingletonSpeechKit.getInstance().getEventLogger().reportEvent(eventName, args);
            }
        });
    }

    public void logButtonPressed(final String eventName, Map<String, Object> eventArgs) {
        // The caller's map is changed in place by adding screen_name; null is replaced with a new
        // map.
        if (eventArgs == null) {
            eventArgs = new HashMap<>();
        }
        eventArgs.put("screen_name", curScreenName);
        reportEvent(eventName, eventArgs);
    }

    public void logUiTimingsEvent(final String eventName) {
        if (logUiTimings) {
            reportEvent(eventName, uiTimingsMap);
        }
    }


    @Override
    public void reportEvent(final String eventName) {
        if (externalLogger != null) {
            externalLogger.reportEvent(eventName);
        }
    }

    @Override
    public void reportEvent(final String eventName, final Map<String, Object> keyValueMap) {
        if (externalLogger != null) {
            externalLogger.reportEvent(eventName, keyValueMap);
        }
    }

    public void setAndLogScreenName(final String screenName, Map<String, Object> eventArgs) {
        // The name starts as "", so setting an empty name first reports nothing.
        if (curScreenName.equals(screenName)) {
            return;
        }
        curScreenName = screenName;
        if (eventArgs == null) {
            eventArgs = new HashMap<>();
        }
        eventArgs.put("screen_name", screenName);
        reportEvent("ysk_gui_screen_shown", eventArgs);
    }

    public void setExternalLogger(final EventLogger externalLogger) {
        this.externalLogger = externalLogger;
    }

    public void setLogUiTimings(final boolean isEnabled) {
        logUiTimings = isEnabled;
    }
}
