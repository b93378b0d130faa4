package com.norlavik.surface.library;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only constructor takes arguments, which Android lint flags for fragments.
 * setRetainInstance(true) keeps this instance across configuration changes instead of recreating
 * it.
 */
@SuppressLint("ValidFragment")
public class IndoorsSurfaceFragment extends Fragment implements IndoorsServiceCallback {
    /**
     * The anonymous subclass resolves to this class, so the logger name needs no class literal.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    private IndoorsSurface indoorsSurface;

    private Indoors indoors;
    private boolean indoorsConnected;
    /**
     * Set once the listeners are registered: by the builder's service callback on connecting, or by
     * onStart after onStop removed them.
     */
    private boolean listenersRegistered;
    private IndoorsFactory.Builder indoorsBuilder;
    private IndoorsSurfaceFactory.Builder surfaceBuilder;
    private SurfaceState surfaceState;
    private FrameLayout rootLayout;

    /**
     * The SurfaceState comes from surfaceBuilder and is shared with the surface, so changes made
     * here show up in painting.
     */
    public IndoorsSurfaceFragment(IndoorsFactory.Builder indoorsBuilder, IndoorsSurfaceFactory.Builder surfaceBuilder, IndoorsSurface indoorsSurface) {
        this.indoorsBuilder = indoorsBuilder;
        this.surfaceBuilder = surfaceBuilder;
        this.indoorsSurface = indoorsSurface;
        this.surfaceState = surfaceBuilder.getSurfaceState();

        // Makes this fragment the builder's passive service callback, so connected() and onError()
        // are delivered here.
        indoorsBuilder.setPassiveServiceCallback(this);

        // Retained so the surface, its state and the library connection outlive activity
        // recreation. onCreateView then reuses rootLayout.
        setRetainInstance(true);
    }

    /**
     * Clears every mode flag before recomputing zoom caps and position. updateZoomLimits and
     * adjustMapPosition do nothing while debug or overview mode is set.
     */
    private void resetView() {
        surfaceState.debugEnabled = false;
        surfaceState.setMapOverView(false);
        surfaceState.lockOnUserPosition = false;
        surfaceState.determineZoomCaps();
        surfaceState.adjustMapPosition();
    }

    /**
     * Instructs Indoors.Surface to center the map on the current user position and keep in up to date when the user
     * moves. Once called it will also enable automatic floorchanges.
     *
     * @return false if no position or building is known
     */
    public boolean centerUserPosition() {
        // Set before the checks, so automatic floor changes stay enabled even when this returns
        // false.
        surfaceState.autoSelect = true;
        // Both values mean the library has not reported a floor level yet.
        if (surfaceState.lastFloorLevelSelectedByLibrary == SurfaceState.NO_FLOOR_SELECTED_BY_LIBRARY || surfaceState.lastFloorLevelSelectedByLibrary == Integer.MAX_VALUE) {
            log.debug("no position known");
            return false;
        }

        if (surfaceState.building == null) {
            return false;
        }
        // SurfaceState.setFloor ignores null, so an unknown level leaves the current floor
        // unchanged.
        surfaceState.setFloor(surfaceState.building.getFloorByLevel(surfaceState.lastFloorLevelSelectedByLibrary));

        indoorsSurface.checkUserPositionVisible();
        return true;
    }

    @Override
    public void connected() {
        // onStart, onStop and onDestroy only touch the library after this flag is set.
        indoorsConnected = true;
        listenersRegistered = true;
        indoors = IndoorsFactory.getInstance();
    }

    /**
     * @return the currently loaded Building or null
     */
    public Building getBuilding() {
        return surfaceState.building;
    }

    /**
     * @return the currently loaded Floor or null
     */
    public Floor getCurrentFloor() {
        return surfaceState.currentFloor;
    }

    /**
     * @return the current user's GeoCoordinate
     */
    public GeoCoordinate getCurrentUserGpsPosition() {
        // getCurrentUserPosition always returns an object, so this method returns null only when
        // no building is loaded.
        Coordinate coord = getCurrentUserPosition();
        if (coord != null) {
            Building libraryBuilding = getBuilding();
            if (libraryBuilding != null) {
                // Copies the origin, rotation and per-floor offsets into the shared model type
                // that GeoCoordinateUtil expects. Floors are keyed by level, so if two floors
                // share a level, the last one wins.
                com.norlavik.model.Building sharedBuilding = new com.norlavik.model.Building();
                sharedBuilding.setLatOrigin(libraryBuilding.getLatOrigin());
                sharedBuilding.setLonOrigin(libraryBuilding.getLonOrigin());
                sharedBuilding.setRotation(libraryBuilding.getRotation());

                Map<Integer, com.norlavik.model.Floor> sharedFloors = new HashMap<Integer, com.norlavik.model.Floor>();
                for (Floor floor : libraryBuilding.getFloors()) {
                    com.norlavik.model.Floor sharedFloor = new com.norlavik.model.Floor();
                    sharedFloor.setMmLeftOrigin(floor.getMmLeftOffset());
                    sharedFloor.setMmTopOrigin(floor.getMmTopOffset());
                    sharedFloor.setLevel(floor.getLevel());
                    sharedFloors.put(sharedFloor.getLevel(), sharedFloor);
                }
                sharedBuilding.setFloors(sharedFloors);

                return GeoCoordinateUtil.toGeoCoordinate(coord, sharedBuilding);
            }
        }
        return null;
    }

    /**
     * @return the current user's position on the surface
     */
    public Coordinate getCurrentUserPosition() {
        // Before a position arrives, the fields hold Float.MAX_VALUE, which the int cast turns
        // into Integer.MAX_VALUE. The level is then NO_FLOOR_SELECTED_BY_LIBRARY.
        return new Coordinate((int) surfaceState.userPositionX, (int) surfaceState.userPositionY, surfaceState.lastFloorLevelSelectedByLibrary);
    }

    /**
     * @return the currently selected zone or null
     */
    public Zone getCurrentZone() {
        return surfaceState.selectedZone;
    }

    /**
     * @return the Floors for the currently loaded Building
     */
    public List<Floor> getFloors() {
        // Requires a loaded building. Without one, building is null and this throws
        // NullPointerException.
        return surfaceState.building.getFloors();
    }

    /**
     * Library instance the Surface uses for all ongoing operations
     * in most cases you can use the IndoorsFactory.getInstance method to retrieve the
     * library instance
     *
     * @return current indoors library instance
     */
    public Indoors getIndoors() {
        return indoors;
    }

    /**
     * Gets the underlying IndoorsSurface object.
     * All the methods to interact with the surface are also present in this object.
     *
     * @return the initialized IndoorsSurface object
     */
    @Deprecated
    public IndoorsSurface getIndoorsSurface() {
        return indoorsSurface;
    }

    /**
     * @return Root layout of the fragment, containing the IndoorsSurface
     */
    public FrameLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * Gets the underlying SurfaceState object
     * All the methods to interact with the surface are also present in this object.
     *
     * @return the initialized SurfaceState
     */
    @Deprecated
    public SurfaceState getSurfaceState() {
        return surfaceState;
    }

    /**
     * @return all zones of the the currently loaded Floor
     */
    public List<Zone> getZones() {
        return surfaceState.zones;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment gets onCreateView again after recreation, so the layout is built
        // once and then reused.
        if (rootLayout == null) {
            rootLayout = new FrameLayout(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rootLayout.addView(indoorsSurface, layoutParams);
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The surface is torn down first. Library modes are stopped only if a connection was made,
        // and then the instance is released.
        indoorsSurface.destroySurface();

        if (indoorsConnected) {
            indoors.disableEvaluationMode();
            indoors.stopDirectNet();
        }

        indoorsConnected = false;

        // Releases with the builder's service callback, not with this fragment, which is
        // registered as the passive callback.
        IndoorsFactory.releaseInstance(indoorsBuilder.getServiceCallback());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (indoorsSurface != null) {
            // A view can have only one parent. rootLayout is detached here so the next
            // onCreateView can hand it to a new container.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
    }

    @Override
    public void onError(IndoorsException exception) {
        //Do nothing
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are registered while the fragment is started and removed again in onStop. A
        // service that connected before the first start has registered them already.
        if (indoorsConnected && !listenersRegistered) {
            indoors.registerLocationListener(indoorsBuilder.getSurfaceListener());
            indoors.registerLocationListener(indoorsBuilder.getUserInteractionListener());
            listenersRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (indoorsConnected) {
            IndoorsFactory.getInstance().removeLocationListener(indoorsBuilder.getSurfaceListener());
            IndoorsFactory.getInstance().removeLocationListener(indoorsBuilder.getUserInteractionListener());
            listenersRegistered = false;
        }
    }

    public void registerOnSurfaceClickListener(IndoorsSurface.OnSurfaceClickListener onSurfaceClickListener) {
        indoorsSurface.registerOnSurfaceClickListener(onSurfaceClickListener);
    }

    public void registerOnSurfaceLongClickListener(IndoorsSurface.OnSurfaceLongClickListener onSurfaceLongClickListener) {
        indoorsSurface.registerOnSurfaceLongClickListener(onSurfaceLongClickListener);
    }

    public void removeOnSurfaceClickListener(IndoorsSurface.OnSurfaceClickListener onSurfaceClickListener) {
        indoorsSurface.removeOnSurfaceClickListener(onSurfaceClickListener);
    }

    public void removeOnSurfaceLongClickListener(IndoorsSurface.OnSurfaceLongClickListener onSurfaceLongClickListener) {
        indoorsSurface.removeOnSurfaceLongClickListener(onSurfaceLongClickListener);
    }


    /**
     * Changes the autoSelect flag.
     *
     * @param autoSelect if true enables auto selection of floors
     */
    public void setAutoSelectFloor(boolean autoSelect) {
        surfaceState.autoSelect = autoSelect;
    }

    public void setFloor(int level) {
        // Choosing a floor by hand turns off automatic floor selection. centerUserPosition or
        // LOCK_ON_ME turns it back on. Requires a loaded building.
        surfaceState.autoSelect = false;
        Floor floorToSet = surfaceState.building.getFloorByLevel(level);
        surfaceState.setFloor(floorToSet);
        updateSurface();
    }

    /**
     * Sets the maximum zoom the Surface can be zoomed to.
     * The factor works as follows: 1=100% 2=200% 0.5=50% etc
     *
     * @param mapZoomFactorMaximum the maximum zoom factor
     */
    public void setMaximumZoomFactor(float mapZoomFactorMaximum) {
        surfaceState.mapZoomFactorMaximum = mapZoomFactorMaximum;
    }

    /**
     * Sets the minimum zoom the Surface can be zoomed to
     * The factor works as follows: 1=100% 2=200% 0.5=50% etc
     *
     * @param mapZoomFactorMinimum the minimum zoom factor
     */
    public void setMinimumZoomFactor(float mapZoomFactorMinimum) {
        surfaceState.mapZoomFactorMinimum = mapZoomFactorMinimum;
    }

    /**
     * Enables painting of all zones and refreshes the surface.
     *
     * @param paintAllZones Show all zones yes/no
     */
    public void setShowAllZones(boolean paintAllZones) {
        surfaceState.paintAllZones = paintAllZones;
        updateSurface();
    }

    /**
     * Sets the active {@link com.norlavik.surface.library.ViewMode} for the surface.
     *
     * @param viewMode The new view mode.
     */
    public void setViewMode(ViewMode viewMode) {
        // Every mode starts from resetView, so flags from the previous mode never carry over.
        switch (viewMode) {
        case OVERVIEW:
            resetView();
            surfaceState.setMapOverView(true);
            surfaceState.determineZoomCaps();
            surfaceState.adjustMapPosition();
            break;
        case LOCK_ON_ME:
            resetView();
            // The lock flag is set before the caps and position are recomputed. The result of
            // centerUserPosition is ignored; autoSelect ends up true either way.
            surfaceState.lockOnUserPosition = true;
            surfaceState.determineZoomCaps();
            surfaceState.adjustMapPosition();
            centerUserPosition();
            setAutoSelectFloor(true);
            break;
        case DEBUG:
            resetView();
            surfaceState.debugEnabled = true;
            // Removes the zoom limits. While debugEnabled is set, determineZoomCaps and
            // adjustMapPosition leave these values and the map position alone.
            surfaceState.mapZoomFactorMinimum = 0f;
            surfaceState.mapZoomFactorMaximum = Float.MAX_VALUE;
            break;
        case NONE:
            resetView();
        }
        // Every mode change ends with a repaint.
        updateSurface();
    }

    /**
     * Enforces a surface refresh. Should be called after each change in the Surface configuration
     * or different surface values (e.g. after settings the autoSelect flag to true it might be
     * necessary to explicitly call updateSurface)
     */
    public void updateSurface() {
        indoorsSurface.updatePainter();
    }

    /**
     * Performs a zoom in on the surface.
     */
    public void zoomIn() {
        indoorsSurface.zoomIn();
    }

    /**
     * Performs a zoom out on the surface.
     */
    public void zoomOut() {
        indoorsSurface.zoomOut();
    }
}
