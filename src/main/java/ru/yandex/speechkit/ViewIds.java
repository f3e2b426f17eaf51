package ru.yandex.speechkit;

/**
 * Contains view ids used in the SpeechKit UI
 */
public final class ViewIds {

    /**
     * These ids come from the generated R class and track its values, unlike the fixed numbers in
     * the other id classes.
     */
    public static final int firstViewId = R.id.ys_first_view_id;

    public static final int secondViewId = R.id.ys_second_view_id;

    public static final int thirdViewId = R.id.ys_third_view_id;

    public static final int fourthViewId = R.id.ys_fourth_view_id;
}
