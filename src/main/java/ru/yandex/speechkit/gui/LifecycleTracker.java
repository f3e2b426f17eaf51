/*
 * Maps recognizer-screen moments to fixed event names and forwards each to one of four logger
 * calls: plain events, button presses, UI timings or screen changes. The logger is looked up from
 * the SpeechKit singleton on every call, so nothing is cached here and the class holds no state.
 * Hooks that carry details build a new map for each call.
 */
package ru.yandex.speechkit.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SingletonSpeechKit;
import ru.yandex.speechkit.internal.EventLoggerImpl;

/**
 * Static hooks of the recognizer screen. Each one reports its event through the SDK's event
 * logger, which drops it while no external logger is set.
 */
final class LifecycleTracker {

    private LifecycleTracker() {
    }

    private static EventLoggerImpl logger() {
        return SingletonSpeechKit.getInstance().getEventLogger();
    }

    static void onActivityCreated() {
        logger().reportEvent("ysk_gui_activity_created");
    }

    static void onActivityDestroyed() {
        logger().reportEvent("ysk_gui_activity_destroyed");
    }

    /**
     * Back presses and outside touches are logged as button presses, with a null argument map.
     */
    static void onBackPressed() {
        logger().logButtonPressed("ysk_gui_back_pressed", null);
    }

    static void onUserLeaveHint() {
        logger().reportEvent("ysk_gui_user_leave_hint");
    }

    static void logTouch() {
        logger().logButtonPressed("ysk_gui_outside_touched", null);
    }

    /**
     * Showing and hiding are each split into a start timing event and an end timing event.
     */
    static void logShowStart() {
        logger().logUiTimingsEvent("ysk_gui_panel_show_start");
    }

    static void logShowEnd() {
        logger().logUiTimingsEvent("ysk_gui_panel_show_end");
    }

    static void logHideStart() {
        logger().logUiTimingsEvent("ysk_gui_panel_hide_start");
    }

    static void logHideEnd() {
        logger().logUiTimingsEvent("ysk_gui_panel_hide_end");
    }

    /**
     * The position is boxed as an Integer and the text goes in as given, under the keys position
     * and hypothesis.
     */
    static void logHypothesisSelected(int position, String hypothesis) {
        Map<String, Object> args = new HashMap<>();
        args.put("position", position);
        args.put("hypothesis", hypothesis);
        logger().logButtonPressed("ysk_gui_hypothesis_selected", args);
    }

    static void logRetry() {
        logger().logButtonPressed("ysk_gui_retry_pressed", null);
    }

    /**
     * Screen hooks set the logger's current screen name as well as logging it; hypotheses, error,
     * speak and partial_result are the names used here.
     */
    static void logScreenShown() {
        logger().setAndLogScreenName("hypotheses", null);
    }

    static void trackRetryClick() {
        logger().logButtonPressed("ysk_gui_retry_pressed", null);
    }

    /**
     * The error's code and message go in as arguments of the error screen; a null error throws
     * NullPointerException before anything is logged.
     */
    static void trackErrorShown(Error error) {
        Map<String, Object> args = new HashMap<>();
        args.put("error_code", error.getCode());
        args.put("error_message", error.getMessage());
        logger().setAndLogScreenName("error", args);
    }

    static void trackErrorResumed() {
        logger().logUiTimingsEvent("ysk_gui_error_resumed");
    }

    static void trackStartHintAnimation() {
        logger().logUiTimingsEvent("ysk_gui_hint_animation_start");
    }

    static void trackStartRecording() {
        logger().reportEvent("ysk_gui_recording_start");
    }

    static void trackSpeakScreen() {
        logger().setAndLogScreenName("speak", null);
    }

    static void trackCancelClick() {
        logger().logButtonPressed("ysk_gui_cancel_pressed", null);
    }

    static void trackRecognition() {
        logger().reportEvent("ysk_gui_recognition");
    }

    static void trackRecognitionFinished() {
        logger().reportEvent("ysk_gui_recognition_done");
    }

    static void trackListeningFinished() {
        logger().reportEvent("ysk_gui_recording_done");
    }

    static void trackRecognizerError() {
        logger().reportEvent("ysk_gui_recognizer_error");
    }

    static void trackPlayStartSound() {
        logger().reportEvent("ysk_gui_start_sound");
    }

    static void trackPartialResult() {
        logger().setAndLogScreenName("partial_result", null);
    }

    /**
     * The caller's list itself is put in the map, not a copy, so later changes the caller makes to
     * it also show in the map handed to the logger.
     */
    static void trackAlternatives(List<String> alternatives) {
        Map<String, Object> args = new HashMap<>();
        args.put("alternatives", alternatives);
        logger().reportEvent("ysk_gui_alternatives_shown", args);
    }

    static void trackPlaybackDone() {
        logger().reportEvent("ysk_gui_start_sound_done");
    }
}
