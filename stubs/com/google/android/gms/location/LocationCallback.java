// Stands in for Google Play services' location API.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

/** Registered with LocationManager itself, it hands each fix on as a LocationResult. */
public abstract class LocationCallback implements LocationListener {
    public void onLocationResult(LocationResult result) {}

    @Override
    public void onLocationChanged(Location location) {
        onLocationResult(new LocationResult(location));
    }
}
