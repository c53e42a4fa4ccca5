// Stands in for Google Play services' location API.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Fixes come from LocationManager's network provider, which balanced power accuracy uses. */
public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        // The request's priority plays no part here and only its interval is passed on, whereas
        // Play services picks location sources by priority.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.intervalMillis, 0f,
                callback, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        manager.removeUpdates(callback);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }
}
