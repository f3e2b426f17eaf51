/*
 * Returns the device's last known location without requesting a new fix. The GPS provider is used
 * when fine location permission is granted; otherwise the network provider is used when only
 * coarse permission is granted; with neither permission it returns null. The application context
 * is kept, so an activity passed in is not retained.
 */
package ru.yandex.speechkit.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import ru.yandex.speechkit.LocationProvider;

public class DefaultLocationProvider implements LocationProvider {
    private final Context context;

    public DefaultLocationProvider(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Location getLocation() {
        // Fine permission is checked first. Either branch can still return null when the provider
        // has no cached fix.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return null;
    }
}
