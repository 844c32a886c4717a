/*
 * Answers one location request per getLocation call. The GPS provider's last known location goes
 * straight to the listener. Only when there is none does it register a one-shot GPS request, whose
 * result goes to the same listener.
 */
package fc.com.bms_sky.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gets one location fix from the device and hands it to the listener: the last known GPS fix where
 * there is one, else the next update.
 */
public class LocationUtil {

    public interface LocationListener {
        void onLocationUpdated(Location location);
    }

    private Context context;
    private LocationListener listener;

    public LocationUtil(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Callers check the location permission first.
    @SuppressLint("MissingPermission")
    public void getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is asked; no other provider is considered.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown != null) {
            listener.onLocationUpdated(lastKnown);
            return;
        }
        // Passing the main looper makes the single update arrive on the main thread, where the
        // listener can touch the UI; the other three callbacks are left empty.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationUpdated(location);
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
        }, Looper.getMainLooper());
    }
}
