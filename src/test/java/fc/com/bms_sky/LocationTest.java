/*
 * Feeds simulated GPS locations to the shadow LocationManager and checks that the page's GPS URL
 * ends in a getLocationData call with latitude and longitude joined by a comma. This holds whether
 * the location was already known or arrives afterwards. A denied location permission shows a toast
 * and loads nothing.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import fc.com.bms_sky.views.MainActivity;

public class LocationTest extends AppTest {

    private void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers any pending single-update callback, which runs on that
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageGetsTheDeviceLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main().get();
        // Without a fix yet, the first one to come reaches the page.
        page(main, "http://mobileapp/GPS");
        deviceAt(52.52, 13.405);
        assertEquals("javascript:getLocationData('52.52,13.405')", lastUrl(main));
        // This later location becomes the last known one, so the next request is answered at once
        // from it.
        deviceAt(48.85, 2.35);
        page(main, "http://mobileapp/GPS");
        assertEquals("javascript:getLocationData('48.85,2.35')", lastUrl(main));
    }

    @Test
    public void locationWaitsForThePermission() {
        MainActivity main = main().get();
        String start = lastUrl(main);
        // A location already exists, yet nothing reaches the page until the permission is granted.
        deviceAt(52.52, 13.405);
        page(main, "http://mobileapp/GPS");
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
        main.onRequestPermissionsResult(2, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Location Permission Denied.Enable permission and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(start, lastUrl(main));

        shadowOf(app).grantPermissions(permission);
        // After the grant, the result callback sends the already known location straight to the
        // page.
        main.onRequestPermissionsResult(2, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:getLocationData('52.52,13.405')", lastUrl(main));
    }
}
