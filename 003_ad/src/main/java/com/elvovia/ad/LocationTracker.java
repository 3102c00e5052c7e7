/*
 * Holds the last location delivered to its listener in an atomic reference and returns it from
 * getLocation. The result is null until a fix arrives. Only onLocationChanged does work; the other
 * listener callbacks are empty.
 */
package com.elvovia.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Only silences lint's permission check; the runtime permission rules are unchanged.
 */
@SuppressLint("MissingPermission")
final class LocationTracker implements LocationSource {
    /**
     * An atomic reference lets the listener's thread write and other threads read without locking.
     */
    final AtomicReference<Location> lastLocation = new AtomicReference<>();

    private final Context context;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final LocationManager locationManager;
    private final LocationListener locationListener;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private final long updateIntervalMs = 60 * 60 * 1000;


    LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Throwable is caught so a failure is reported rather than thrown back into the
                // location service callback.
                try {
                    lastLocation.set(location);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    @Nullable
    @Override
    public final Location getLocation() {
        return this.lastLocation.get();
    }
}
