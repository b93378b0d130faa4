/*
 * Hosts an ArchitectView inside a support fragment and passes the fragment's lifecycle on to it.
 * The subclass supplies the layout, view id, licence key, world path and listeners. onCreateView
 * inflates the layout and creates the view. onActivityCreated finishes that creation, loads the
 * world and builds a LocationListener that forwards each fix to the view. The later callbacks
 * resume, pause, destroy and trim the view and the optional location provider. Each is guarded by
 * a null check, because onDestroy clears the view.
 */
package com.pelnora.navigator.architect;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvivo.architect.ArchitectView;

/**
 * Fragment showing the ArchitectView of the layout getContentViewId() and forwarding its
 * lifecycle to it.
 */
public abstract class AbstractArchitectCamFragmentV4 extends Fragment implements ArchitectViewHolderInterface {

    protected ArchitectView architectView;
    protected ArchitectView.SensorAccuracyChangeListener sensorAccuracyListener;
    protected ILocationProvider locationProvider;
    protected LocationListener locationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(getContentViewId(), container, false);
        // The view found under getArchitectViewId() must be an ArchitectView, or this cast fails
        // before the view is created.
        architectView = (ArchitectView) fragmentView.findViewById(getArchitectViewId());
        // Creation is split over two callbacks: onCreate runs here with the licence key, and
        // onPostCreate runs later in onActivityCreated.
        architectView.onCreate(getEvvivoSDKLicenseKey());
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        architectView.onPostCreate();
        // The world is loaded only after onPostCreate has completed the view's creation.
        architectView.load(getARchitectWorldPath());

        final ArchitectView.ArchitectUrlListener urlListener = getUrlListener();
        if (urlListener != null) {
            architectView.registerUrlListener(urlListener);
        }
        // Kept in a field so that onResume and onPause register and unregister the same listener
        // instance.
        sensorAccuracyListener = getSensorAccuracyListener();

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes can still arrive after onDestroy has cleared the view, so they are dropped
                // then.
                if (architectView != null) {
                    architectView.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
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
        // may be null when the positions come from elsewhere
        locationProvider = getLocationProvider(locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (architectView != null) {
            architectView.onResume();
            if (sensorAccuracyListener != null) {
                // Registered on every resume and removed on every pause, so it is active only
                // while the fragment is resumed.
                architectView.registerSensorAccuracyChangeListener(sensorAccuracyListener);
            }
        }
        if (locationProvider != null) {
            locationProvider.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (architectView != null) {
            architectView.onPause();
            if (sensorAccuracyListener != null) {
                architectView.unregisterSensorAccuracyChangeListener(sensorAccuracyListener);
            }
        }
        if (locationProvider != null) {
            locationProvider.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (architectView != null) {
            architectView.onDestroy();
            // Cleared so that the lifecycle callbacks and the location listener skip the destroyed
            // view.
            architectView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (architectView != null) {
            architectView.onLowMemory();
        }
    }
}
