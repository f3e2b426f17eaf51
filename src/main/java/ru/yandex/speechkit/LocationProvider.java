/*
 * Single-method interface that supplies a Location when asked.
 */
package ru.yandex.speechkit;

import android.location.Location;

@SuppressWarnings("unused")
public interface LocationProvider {
    Location getLocation();
}
