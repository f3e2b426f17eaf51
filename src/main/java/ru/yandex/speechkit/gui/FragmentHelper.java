/*
 * Replaces the fragment in the panel container with the given one, but only while the host
 * activity is not finishing and, on API 17 and later where Activity.isDestroyed exists, not
 * destroyed. Otherwise the request is dropped without notice.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.os.Build;

import ru.yandex.speechkit.ViewIds;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

final class FragmentHelper {

    private static boolean isActivityAlive(Activity activity) {
        boolean alive = !activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alive &= !activity.isDestroyed();
        }
        return alive;
    }

    /**
     * Защищает транзакцию фрагмента от попытки выполнить её в завершающейся или уничтоженной активити.
     */
    static void addFragmentSafely(FragmentActivity activity, Fragment fragment, String tag) {
        if (isActivityAlive(activity)) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment sat in the container before, so the panel shows
            // one screen at a time.
            transaction.replace(ViewIds.panelContainer, fragment, tag);
            transaction.commit();
        }
    }
}
