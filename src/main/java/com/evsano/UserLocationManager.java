/*
 * Keeps one shared record of the user's position. That position is either a real fix from the
 * device's location providers or a fake location whose coordinates, name and real-or-fake choice
 * persist in private preferences. startLocationRecording subscribes this object to every provider
 * and starts a timer that polls the best last-known fix. Both paths feed doLocationUpdate, which
 * filters each fix and posts onLocationUpdated to every registered listener on the main thread.
 * getUserLocation returns the real or the fake location according to the flag. The single instance
 * lives in a static field set by the constructor; clearInstance drops it, so the next getInstance
 * builds a new manager.
 */
package com.evsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UserLocationManager implements Singleton, LocationListener {
    /**
     * Assigned by the constructor itself, so building a second manager directly replaces the
     * instance that getInstance returns.
     */
    private static UserLocationManager m_instance;
    private Location m_realUserLocation;
    private Location m_fakeUserLocation;
    private boolean m_useRealLocation;
    private String m_fakeUserLocationName;
    public static final String event_newUserLocation="newuserlocation";
    private EventManager m_eventManager;
    private Context m_context;

    public String getFakeUserLocationName() {
        return m_fakeUserLocationName;
    }

    public void setFakeUserLocationName(String fakeUserLocationName) {
        m_fakeUserLocationName = fakeUserLocationName;
    }

    @Override
    public void clearInstance() {
        m_instance=null;
    }

    public void loadSettings() {
        SharedPreferences s = m_context.getSharedPreferences("UserLocation",Context.MODE_PRIVATE);
        // Preferences hold floats, so coordinates saved by saveSettings come back rounded to float
        // precision. With nothing saved, the fake location is latitude 0, longitude 0, the name is
        // empty and the real location is used. The values are written into whatever object
        // m_fakeUserLocation currently is.
        m_fakeUserLocation.setLatitude(s.getFloat("fakeLatitude", 0.0f));
        m_fakeUserLocation.setLongitude(s.getFloat("fakeLongitude", 0.0f));
        m_fakeUserLocationName=s.getString("fakeUserLocationName", "");
        m_useRealLocation=s.getBoolean("useRealLocation", true);

    }

    public void saveSettings() {
        SharedPreferences s = m_context.getSharedPreferences("UserLocation",Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        e.putFloat("fakeLatitude", (float) m_fakeUserLocation.getLatitude());
        e.putFloat("fakeLongitude", (float) m_fakeUserLocation.getLongitude());
        e.putString("fakeUserLocationName", m_fakeUserLocationName);
        e.putBoolean("useRealLocation", m_useRealLocation);
        // commit writes synchronously into the same "UserLocation" file that loadSettings reads.
        e.commit();
    }

    /**
     * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
     * notification order is not defined.
     */
    private Set<UserLocationManagerListener> m_listeners=new HashSet<UserLocationManagerListener>();

    public UserLocationManager(Context context) {
        m_context=context;
        m_fakeUserLocation=new Location("fake");
        m_instance=this;
        MandraApp.getInstance().registerSingleton(this);
    }

    public static UserLocationManager getInstance() {
        // Uses the application object as the Context when no instance exists; the new manager then
        // registers itself with the app.
        if(m_instance==null) new UserLocationManager(MandraApp.getInstance());
        return m_instance;
    }

    //in modo da aggiornare locazione aun tot di tempo
    public void doLocationUpdate(final Location l,boolean forced) {

        // A forced update with no fix, or one once a real location is held, is dropped, leaving
        // the previous location in place.
        if(l==null && (forced || m_realUserLocation!=null)) return;

        // With a real location held, a non-forced fix replaces it only if it lies at least 10000 m
        // away and is either more accurate or farther off than its own accuracy radius. For
        // example, with a previous accuracy of 50 m, a fix 12000 m away with 30 m accuracy is
        // accepted, while one 5000 m away is ignored. A forced non-null fix is always taken.
        if(m_realUserLocation!=null) {
            float distance=l.distanceTo(m_realUserLocation);
            if((distance >= 10000) || forced) {
                if((l.getAccuracy() < m_realUserLocation.getAccuracy()) || (l.distanceTo(m_realUserLocation) >= l.getAccuracy()) || forced) {
                    setRealUserLocation(l);
                    // Listeners are notified by posting to the main looper, because this method
                    // also runs on the Timer thread. An exception from one listener is printed and
                    // the loop moves on to the next.
                    Handler h = new Handler(m_context.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            for (UserLocationManagerListener listener : m_listeners) {
                                try {
                                    listener.onLocationUpdated(UserLocationManager.this);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } else {
            // The first fix is stored without filtering. When it is null and not forced, null is
            // stored and listeners are still notified.
            setRealUserLocation(l);
            Handler h = new Handler(m_context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    for (UserLocationManagerListener listener : m_listeners) {
                        try {
                            listener.onLocationUpdated(UserLocationManager.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private Timer gpsTimer;

    /**
     * Either provider may be disabled or unknown, in which case getLocationByProvider yields null
     * and the other fix wins. With both absent the result is null, which doLocationUpdate then
     * receives.
     */
    private Location getBestLocation() {
        Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation= getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        // if we have only one location available, the choice is easy
        if (gpslocation == null) {
            return networkLocation;
        }
        if (networkLocation == null) {
            return gpslocation;
        }

        // a location update is considered 'old' if it is older than 100 seconds
        long old = System.currentTimeMillis() - 100000;
        boolean gpsIsOld = (gpslocation.getTime() < old);
        boolean networkIsOld = (networkLocation.getTime() < old);
        // gps is current and available, gps is better than network
        if (!gpsIsOld) {
            return gpslocation;
        }

        // gps is old, we can't trust it. use network location
        if (!networkIsOld) {
            // For example, a GPS fix 150 s old and a network fix 30 s old end up here, returning
            // the network fix.
            return networkLocation;
        }

        // both are old return the newer of those two
        if (gpslocation.getTime() > networkLocation.getTime()) {
            return gpslocation;
        } else {
            return networkLocation;
        }
    }

    public Location getFakeUserLocation() {
        return m_fakeUserLocation;
    }

    /**
     * Yields null when the provider is disabled, when its name is unknown and isProviderEnabled
     * throws IllegalArgumentException, or when the last-known lookup throws, so callers need only
     * a null check.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        LocationManager locationManager = (LocationManager) m_context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (Exception e) {
                }
            }
        } catch (IllegalArgumentException e) {
        }
        return location;
    }

    public Location getRealUserLocation() {
        return m_realUserLocation;
    }

    public boolean getUseRealLocation() {
        return m_useRealLocation;
    }

    public Location getUserLocation() {
        if(m_useRealLocation) return m_realUserLocation;
        else return m_fakeUserLocation;
    }

    public void setFakeUserLocation(Location fakeUserLocation) {
        // Replaces the object that loadSettings writes into, so a later load overwrites the
        // coordinates of the location passed here.
        m_fakeUserLocation = fakeUserLocation;
    }

    public void setRealUserLocation(Location realUserLocation) {
        m_realUserLocation = realUserLocation;
    }

    public void setUseRealLocation(boolean useRealLocation) {
        m_useRealLocation = useRealLocation;
    }

    /**
     * interval serves both as the minimum time in ms between provider updates and as the timer's
     * polling period; distance is the providers' minimum movement between updates.
     */
    public void startLocationRecording(long interval,long distance) {

        // Cancelling the previous timer before creating a new one keeps a single polling task
        // alive when recording is restarted.
        if(gpsTimer!=null) gpsTimer.cancel();
        gpsTimer=new Timer();

        final boolean forced=false;

        LocationManager locationManager = (LocationManager) m_context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providerList = locationManager.getAllProviders();
        // Any provider whose request throws is skipped, so the others still subscribe.
        for (String provider : providerList)
            try {
                locationManager.requestLocationUpdates(provider,interval,distance,this);
            } catch (Exception ex) {

            }
        // Runs first immediately, then every interval ms on the Timer's own thread. It passes
        // non-forced fixes, so doLocationUpdate's distance filter applies.
        gpsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Location l = getBestLocation();
                doLocationUpdate(l,forced);
            }
        },0,interval);


    }

    public void updateLocation() {
        Location l = getBestLocation();
        // Forced, so any non-null best fix replaces the real location and notifies listeners,
        // while a null one is dropped.
        doLocationUpdate(l,true);
    }

    public void stopLocationRecording() {

        // A cancelled Timer cannot be reused, which is why startLocationRecording always builds a
        // new one.
        if(gpsTimer!=null) gpsTimer.cancel();

        LocationManager locationManager = (LocationManager) m_context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    public EventManager getEventManager() {
        return m_eventManager;
    }

    public void addListener(UserLocationManagerListener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(UserLocationManagerListener listener) {
        m_listeners.remove(listener);
    }

    public interface  UserLocationManagerListener {
        void onLocationUpdated(UserLocationManager sender);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes from the "gps" provider are used. The location is stored first and then
        // pushed as forced, so it is accepted whatever its distance and listeners are notified.
        if(location.getProvider().equals("gps")) {
            setRealUserLocation(location);
            doLocationUpdate(location,true);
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

}
