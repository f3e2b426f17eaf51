package ru.yandex.speechkit;

/**
 * Contains dimension resource ids used in the SpeechKit UI
 */
public final class DimensionIds {

    /**
     * These are resource ids, not sizes; resolve them through Resources before use.
     */
    public static final int MIN_TEXT_SIZE = R.dimen.ys_min_text_size;

    public static final int PADDING = R.dimen.ys_padding;

    public static final int EXTRA_TOP_SPACING = R.dimen.ys_extra_top_spacing;

    public static final int waveAmplitude = R.dimen.ys_wave_amplitude;

    /**
     * Side padding and text size of a hypothesis line.
     */
    public static final int horizontalMargin = R.dimen.ys_hypothesis_margin;

    public static final int textSize = R.dimen.ys_hypothesis_text_size;
}
