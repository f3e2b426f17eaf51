package ru.yandex.speechkit;

/**
 * Contains the layout resource ids of the recognizer screen
 */
public final class ActivityLayoutIds {
    /**
     * The activity's own content, the empty frame layout the panel is laid over.
     */
    public static final int layoutId = LayoutIds.frameLayoutId;

    public static final int recognizerPanel = R.layout.ys_recognizer_panel;

    /**
     * RECOGNITION_LAYOUT and ERROR_LAYOUT are the two screens of the panel; ViewIdentifiers holds
     * their view ids.
     */
    public static final int RECOGNITION_LAYOUT = R.layout.ys_recognition;

    public static final int ERROR_LAYOUT = R.layout.ys_error;

    public static final int hypothesesFragment = R.layout.ys_hypotheses;

    public static final int hypothesisItem = R.layout.ys_hypothesis_item;
}
