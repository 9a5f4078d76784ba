// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: the device location through
// Android's LocationManager.
package com.voip.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MyLocation {

    private static final long TIMEOUT_MS = 30 * 1000;

    public interface LocationResult {
        void gotLocation(Location location);
    }

    /**
     * Delivers the newest last known location of the enabled providers (GPS alone when
     * gpsOnly), else waits for one update for at most 30 s. Delivers null when there is none or
     * the location permission is missing.
     */
    public void getLocation(Context context, final LocationResult result, boolean gpsOnly) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            String provider = null;
            for (String name : manager.getProviders(true)) {
                if (gpsOnly && !LocationManager.GPS_PROVIDER.equals(name)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
                if (provider == null && !LocationManager.PASSIVE_PROVIDER.equals(name)) {
                    provider = name;
                }
            }
            if (best != null || provider == null) {
                result.gotLocation(best);
                return;
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    handler.removeCallbacksAndMessages(null);
                    manager.removeUpdates(this);
                    result.gotLocation(location);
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
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            handler.postDelayed(() -> {
                manager.removeUpdates(listener);
                result.gotLocation(null);
            }, TIMEOUT_MS);
        } catch (SecurityException e) {
            result.gotLocation(null);
        }
    }
}
