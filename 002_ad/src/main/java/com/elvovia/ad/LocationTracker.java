/*
 * Keeps the latest Location delivered to its LocationListener in an atomic reference and returns
 * it from getLocation. The location manager is looked up from the context when the object is
 * built.
 */
package com.elvovia.ad;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class LocationTracker implements LocationProvider {

    private final Context context;
    private final LocationManager locationManager;
    private final long updateInterval = 1000 * 60 * 60; // 1 hour

    /**
     * Written by onLocationChanged and read by getLocation; the atomic reference lets the two run
     * on different threads without locking.
     */
    final AtomicReference<Location> lastLocation = new AtomicReference<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private final LocationListener locationListener;

    LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only location changes are kept; status and provider callbacks do nothing.
        this.locationListener = new LocationListener() {
            @Override
            public final void onLocationChanged(Location location) {
                lastLocation.set(location);
            }

            @Override
            public final void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public final void onProviderEnabled(String s) {

            }

            @Override
            public final void onProviderDisabled(String s) {

            }
        };
    }

    @Nullable
    @Override
    public final Location getLocation() {
        // Returns null until the listener has received a location.
        return lastLocation.get();
    }

}
