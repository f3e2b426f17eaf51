/*
 * Static getters that gather application, device, locale, location and storage facts from the
 * Android Context, the Build constants and JVM defaults. Several fall back to a fixed value
 * instead of failing: an empty name when the package manager has no label, an empty version when
 * the app's own package cannot be found, and a zero location when nothing is known.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;

import ru.yandex.speechkit.LocationProvider;
import ru.yandex.speechkit.SingletonSpeechKit;

class PlatformInfoHelper {

    static public String getAppId(Context context) {
        return context.getPackageName();
    }

    static public String getAppName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final PackageManager packageManager = context.getPackageManager();
        final CharSequence applicationLabel = packageManager.getApplicationLabel(applicationInfo);
        return applicationLabel == null ? "" : String.valueOf(applicationLabel);
    }

    static public String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SKLog.e(e.getMessage());
        }
        return appVersion;
    }

    static public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    static public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns width then height, in pixels, of the default display as a two-element array.
     */
    static public int[] getScreenMetrics(Context context) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager windowManager =
            (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return new int[]{ displayMetrics.widthPixels, displayMetrics.heightPixels };
    }

    static public String getLocale() {
        // Locale.toString gives language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }

    static public double[] getLocation(Context context) {
        final SingletonSpeechKit speechKit = SingletonSpeechKit.getInstance();
        final LocationProvider locationProvider = speechKit.getLocationProvider();
        if (locationProvider != null) {
            final Location location = locationProvider.getLocation();
            if (location != null) {
                return new double[]{location.getLatitude(), location.getLongitude()};
            }
        }

        // With no provider or no fix, the result is latitude 0.0 and longitude 0.0, which a caller
        // cannot tell apart from a real fix at that point.
        return new double[]{0.0, 0.0};
    }

    static public String getOlsonDbTimezoneName() {
        // Gives the IANA zone identifier, such as "Europe/Moscow", rather than an offset.
        return TimeZone.getDefault().getID();
    }

    static public String getAppDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
