/*
 * Robolectric tests for app-wide services: preferences shared by the activity and the application,
 * singletons the app clears in one call, a global event manager that delivers notifications on the
 * main looper, and a user-location manager fed by shadowed GPS fixes. Tests reach process-wide
 * instances through getInstance, so each test resets or replaces what it touches. The last test
 * builds its own UserLocationManager and clears it at the end. Location tests grant permissions
 * and seed the shadow LocationManager before recording starts, because the first listener call is
 * expected to carry the last known fix.
 */
package com.evsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    @Test
    public void preferencesSingletonsAndEventsOfTheApp() {
        MandraActivity activity = Robolectric.buildActivity(MandraActivity.class).setup().get();
        MandraApp app = MandraApp.getInstance();
        // Writing through the activity and reading through the app, and the reverse on the next
        // line, checks that both reach the same stored preferences for a group name.
        activity.setIntPreference("Zainet", "edizione", 672);
        app.setStringPreference("Zainet", "lingua", "en");
        assertEquals(672, app.getIntPreference("Zainet", "edizione", 3));
        assertEquals("en", activity.getStringPreference("Zainet", "lingua", "it"));
        // An unknown group yields the default passed in, here 3, even though the same key is set
        // in another group.
        assertEquals(3, app.getIntPreference("Altro", "edizione", 3));

        int[] cleared = {0};
        Singleton counted = () -> cleared[0]++;
        app.registerSingleton(counted);
        // The same singleton is registered twice, yet clearSingletons below counts one clear, so a
        // repeat registration does not add a second entry.
        app.registerSingleton(counted);
        // A device starts each run in a new process; here the JVM may hold one from an earlier test.
        GlobalEventManager.getInstance().clearInstance();
        GlobalEventManager events = GlobalEventManager.getInstance();
        assertSame(events, GlobalEventManager.getInstance());

        List<Object> heard = new ArrayList<>();
        // The observer asserts it runs on the main looper; postNotification does not deliver at
        // once, as the empty list right after it shows, and delivery happens when the main looper
        // is idled.
        events.addObserver((observable, data) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(data);
        });
        events.postNotification("orientation_changed");
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals("orientation_changed", heard.get(0));

        // Clearing singletons also drops the event manager, so getInstance afterwards builds a new
        // instance.
        app.clearSingletons();
        assertEquals(1, cleared[0]);
        assertNotSame(events, GlobalEventManager.getInstance());
    }

    @Test
    public void userLocationFollowsGpsFixesAndKeepsTheChosenPlace() {
        MandraApp app = MandraApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.46, 9.19));

        // loadSettings is called before recording starts; the first listener call arrives
        // asynchronously, hence waitFor and a copy-on-write list.
        UserLocationManager locations = UserLocationManager.getInstance();
        locations.loadSettings();
        List<Double> heard = new CopyOnWriteArrayList<>();
        locations.addListener(sender -> heard.add(sender.getUserLocation().getLatitude()));
        locations.startLocationRecording(60000, 0);
        assertTrue(AppHost.waitFor(() -> heard.size() == 1, 5000));
        assertEquals(45.46, heard.get(0), 1e-6);

        // A simulated fix is delivered through the main looper; after idling, the newest entry
        // holds its latitude.
        gps.simulateLocation(fix(41.90, 12.49));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.90, heard.get(heard.size() - 1), 1e-6);
        int count = heard.size();

        // After stopping, a further fix must not reach the listener, so the count stays as
        // recorded.
        locations.stopLocationRecording();
        gps.simulateLocation(fix(40.85, 14.27));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, heard.size());

        // With real location off, getUserLocation returns the fake location. The settings are
        // saved, the singleton is cleared, and a fresh instance must restore them in loadSettings.
        locations.setUseRealLocation(false);
        locations.getFakeUserLocation().setLatitude(43.77);
        locations.getFakeUserLocation().setLongitude(11.25);
        locations.setFakeUserLocationName("Firenze");
        locations.saveSettings();
        app.clearSingletons();
        UserLocationManager reloaded = UserLocationManager.getInstance();
        assertNotSame(locations, reloaded);
        reloaded.loadSettings();
        assertFalse(reloaded.getUseRealLocation());
        assertEquals("Firenze", reloaded.getFakeUserLocationName());
        assertEquals(43.77, reloaded.getUserLocation().getLatitude(), 1e-4);
    }

    @Test
    public void userLocationPollingGoesOnAfterATickWithNoFix() throws InterruptedException {
        MandraApp app = MandraApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.46, 9.19));
        // A private instance rather than the singleton; it is stopped and cleared at the end.
        UserLocationManager locations = new UserLocationManager(app);
        List<Double> heard = new CopyOnWriteArrayList<>();
        locations.addListener(sender -> heard.add(sender.getRealUserLocation().getLatitude()));
        // A 20 ms interval makes the manager poll quickly; the listener reads the real location,
        // not the chosen one.
        locations.startLocationRecording(20, 0);
        assertTrue(AppHost.waitFor(() -> heard.size() == 1, 5000));

        // Removing the last known fix for 200 ms makes some ticks find no fix. Polling must carry
        // on, so the fix set afterwards still produces a second listener call.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Thread.sleep(200);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.90, 12.49));
        assertTrue(AppHost.waitFor(() -> heard.size() == 2, 5000));
        locations.stopLocationRecording();
        locations.clearInstance();
        assertEquals(41.90, heard.get(1), 1e-6);
    }

    /**
     * Builds a GPS-provider Location at the given coordinates with accuracy 10 and the current
     * time.
     */
    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
