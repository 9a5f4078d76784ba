/*
 * Checks that once a signed-in member reaches MainActivity, the device's last known GPS location
 * ends up in the test server's record for that member. It also checks that
 * CommonManager.getCurrentLocation geocodes that same location into a map holding longitude and
 * address. Robolectric shadows grant both location permissions and plant the location before any
 * activity starts, so it already exists when MainActivity looks for it. The stored latitude is
 * read by reflection from the lat field of Store.User.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.common.CommonManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.Store;

/** MainActivity reports the device location (iprefresh) and geocodes it. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    /** The latitude the server stored for this member (null: none reported). */
    private static Double storedLatitude(String email) {
        try {
            // getDeclaredField finds the field whatever its access modifier. setAccessible lets
            // get read it even when it is not visible from this package.
            Field lat = Store.User.class.getDeclaredField("lat");
            lat.setAccessible(true);
            return (Double) lat.get(TestSupport.server().store().userByEmail(email));
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access fails the test as an assertion instead of leaking
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theLastKnownLocationIsReportedAndGeocoded() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants nothing by default, so without this the app would see no location
        // permission; both fine and coarse are granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        // The location is only planted as GPS's last known location; no location updates are
        // simulated.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        TestSupport.signedIn("located@example.com", "Located", 2);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        MainActivity main = TestSupport.startNext();
        // The report is asynchronous, so this polls until the server holds a latitude for this
        // member, with 10000 as the limit given to idleUntil; null means nothing reported yet.
        TestSupport.idleUntil(() -> storedLatitude("located@example.com") != null, 10000);
        // The 1e-6 tolerance means 48.8566 must arrive essentially unchanged, not rounded to fewer
        // places.
        assertEquals(48.8566, storedLatitude("located@example.com"), 1e-6);

        AtomicReference<Map<String, Object>> geocoded = new AtomicReference<>();
        // geocoded::set stores the callback's map, so a non-null reference is the sign that the
        // callback has run.
        new CommonManager().getCurrentLocation(main, geocoded::set);
        TestSupport.idleUntil(() -> geocoded.get() != null, 10000);
        assertEquals(2.3522, (Double) geocoded.get().get("longitude"), 1e-6);
        // The address is only checked for presence, since its text depends on what the geocoder
        // returns.
        assertNotNull(geocoded.get().get("address"));
    }
}
