package ru.yandex.speechkit;

/**
 * Contains view ids used in the SpeechKit UI
 */
public final class ViewIds {

    /**
     * These ids come from the generated R class and track its values, unlike the fixed numbers in
     * the other id classes. The four below name the error screen's message strings.
     */
    public static final int microphoneErrorText = R.string.ys_error_microphone;

    public static final int networkErrorText = R.string.ys_error_network;

    public static final int otherErrorText = R.string.ys_error_other;

    public static final int noSpeechErrorText = R.string.ys_error_no_speech;

    /**
     * The sliding panel that holds the screen's fragments.
     */
    public static final int panelContainer = R.id.ys_panel;

    /**
     * The area around the panel; touching it ends the session.
     */
    public static final int overlay = R.id.ys_overlay;

    public static final int title = R.id.ys_hypotheses_title;

    public static final int hypothesesList = R.id.ys_hypotheses_list;

    public static final int retryButton = R.id.ys_hypotheses_retry;

    public static final int hypothesisText = R.id.ys_hypothesis_text;
}
