package com.pelnora.navigator.architect;

import android.location.LocationListener;

import com.evvivo.architect.ArchitectView;

/**
 * What a holder of an ArchitectView supplies: the layout, the world, the licence key and the
 * listeners.
 */
public interface ArchitectViewHolderInterface {

    /**
     * Feeds positions to the LocationListener it was created with, while resumed.
     */
    public interface ILocationProvider {

        public void onResume();

        public void onPause();
    }

    public String getEvvivoSDKLicenseKey();

    public ArchitectView.ArchitectUrlListener getUrlListener();

    public ArchitectView.SensorAccuracyChangeListener getSensorAccuracyListener();

    /**
     * @return the provider feeding the given listener, or null if positions are set otherwise
     */
    public ILocationProvider getLocationProvider(LocationListener locationListener);

    public int getContentViewId();

    public int getArchitectViewId();

    /**
     * @return the path of the world in the assets folder
     */
    public String getARchitectWorldPath();
}
