package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes of the recognizer screen, taken from the display the activity window uses.
 */
final class LayoutMetrics {

    private LayoutMetrics() {
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics are read fresh on every call, so a rotation is reflected the next time.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * The panel spans the whole screen width.
     */
    static int getPanelWidth(Activity activity) {
        return getScreenWidth(activity);
    }

    /**
     * The resting panel shows 2/3 of the screen, the height the recognition screen stretches its
     * text to.
     */
    static int getPeekHeight(Activity activity) {
        // Integer maths: a screen 1920 px high gives 1280.
        return getScreenHeight(activity) * 2 / 3;
    }

    /**
     * The circle's largest radius is a quarter of the screen height.
     */
    static int computeCircleSize(int screenHeight) {
        // For example, a screen 1920 px high gives 480.
        return screenHeight / 4;
    }
}
