/*
 * Configures an AR camera fragment built on AbstractArchitectCamFragmentV4, supplying the license
 * key, the layout and view ids, the path of the world page, and listeners that ignore URL and
 * compass-accuracy events. It returns no location provider. Instead, indoor positions arrive
 * through onLocationUpdated and are pushed into the architect view at most about once per second.
 * onRouteUpdated serializes the route points together with the settings object into a JavaScript
 * call on the world.
 */
package com.pelnora.navigator.fragments;

import android.location.LocationListener;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.shared.Coordinate;
import com.pelnora.navigator.LocationListenerIndoor;
import com.pelnora.navigator.R;
import com.pelnora.navigator.ZoneInformation;
import com.pelnora.navigator.architect.AbstractArchitectCamFragmentV4;
import com.pelnora.navigator.architect.ArchitectViewHolderInterface;
import com.evvivo.architect.ArchitectView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the route in the Evvivo AR world. Positions arrive through LocationListenerIndoor rather
 * than through a location provider.
 */
public class ARViewFragment extends AbstractArchitectCamFragmentV4 implements LocationListenerIndoor {

    protected static final String ARCHITECT_WORLD_PATH = "world/index.html";
    protected static final String EVVIVO_SDK_KEY = "YOUR_EVVIVO_SDK_LICENSE_KEY";

    /**
     * Settings and zone are set only by the two-argument constructor; onRouteUpdated reads
     * settings, so it needs that constructor.
     */
    private JSONObject settings;
    private ZoneInformation zone;
    /**
     * Initialised at construction, so updates in the first second after the fragment is created
     * are dropped as well.
     */
    private long lastLocationUpdate = System.currentTimeMillis();

    public ARViewFragment(){
        
    }
    
    public ARViewFragment(JSONObject settings, ZoneInformation zone) {
        this.settings = settings;
        this.zone = zone;

    }

    @Override
    public String getEvvivoSDKLicenseKey() {
        return EVVIVO_SDK_KEY;
    }

    @Override
    public ArchitectView.ArchitectUrlListener getUrlListener() {
        return new ArchitectView.ArchitectUrlListener() {
            @Override
		    public boolean urlWasInvoked(String uriString) {
                return false;
		    }
        };
    }

    @Override
    public ArchitectView.SensorAccuracyChangeListener getSensorAccuracyListener() {
        return new ArchitectView.SensorAccuracyChangeListener(){

            @Override
            public void onCompassAccuracyChanged(int accuracy) {                
            }            
        };
    }

    @Override
    public ArchitectViewHolderInterface.ILocationProvider getLocationProvider(final LocationListener locationListener) {
         // No provider is returned here; positions reach this fragment through onLocationUpdated
         // instead.
         return null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.sample_cam;
    }

    @Override
    public int getArchitectViewId() {
        return R.id.architectView;
    }

    @Override
    public String getARchitectWorldPath() {
        return ARCHITECT_WORLD_PATH;
    }

    //
    //EVENTS FROM LocationListenerIndoor
    //
    @Override
    public void onLocationUpdated(final Coordinate userCoordinate, final GeoCoordinate userGeoCoordinate) {
        // Updates that arrive while the fragment has no activity are ignored.
        if (getActivity()!=null){
            long now = System.currentTimeMillis();
            // Throttle: an update is forwarded only when strictly more than 1000 ms have passed.
            // With the last update at t=0, updates at 600 and 1000 are dropped, and 1001 is sent
            // and becomes the new reference. Dropped updates are not queued.
            if (now - lastLocationUpdate > 1000) {
                lastLocationUpdate = now;
                // The last two arguments are fixed at 0 and 100, so the update's own altitude is
                // not passed on.
                architectView.setLocation(userGeoCoordinate.getLatitude(), userGeoCoordinate.getLongitude(), 0, 100);

            }
        }
    }

    public void onRouteUpdated(List<GeoCoordinate> routePoints, Map<String, String> routeMeta) {
        if (getActivity() != null) {
            
            // Each point becomes an object with string values, such as
            // {"latitude":"59.9","longitude":"10.7","altitude":"0.0"}; key order follows the
            // HashMap, not insertion order.
            JSONArray wayPoints = new JSONArray();
            for(GeoCoordinate c : routePoints){
                Map<String, String> latLonAlt = new HashMap<String, String>();
                latLonAlt.put("latitude", String.valueOf(c.getLatitude()));
                latLonAlt.put("longitude", String.valueOf(c.getLongitude()));
                latLonAlt.put("altitude", String.valueOf(c.getAltitude()));
                wayPoints.put(new JSONObject(latLonAlt));
            }
            String jsonParam = wayPoints.toString();
            
            // Set the available route points and then send the new route to the world.
            architectView.callJavascript("World.setRouteLocations(" + jsonParam + ","+settings.toString()+");");

        }  
    }
}
