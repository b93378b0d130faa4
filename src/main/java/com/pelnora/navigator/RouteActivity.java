/*
 * Shows a route from the user's indoor position to one zone, in two action bar tabs: an indoor map
 * surface and a camera (AR) fragment. onCreate reads the zone, the tab order, the building id and
 * the API key from the intent extras, then starts the location service. Each positionUpdated
 * stores the user coordinate, converts it to geographic form with the building model filled in by
 * buildingLoaded, and may request a route from the Indoors instance obtained in connected(). The
 * reply goes to routingCallbackMap or routingCallbackCam, chosen by the tab shown, which redraw
 * the map surface or pass geo points to the AR fragment.
 */
package com.pelnora.navigator;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;
import com.norlavik.surface.library.DefaultSurfacePainterConfiguration;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.pelnora.navigator.fragments.ARViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class RouteActivity extends FragmentActivity implements ActionBar.TabListener, IndoorsLocationListener {

    /**
     * Keys of the intent extras that onCreate reads: the zone as a JSON string, the camera-first
     * flag, the building id as a long and the API key as a string.
     */
    public static String EXTRAS_KEY_ROUTE_ZONE_INFO=   "ZONE_INFO";
    public static String EXTRAS_KEY_INDOORS_ZONE_INFO= "INDOORS_ZONE";
    public static String EXTRAS_KEY_PREFER_CAM_BOOL=   "PREFER_CAM";
    public static String EXTRAS_KEY_API_KEY_STRING=    "API_KEY";
    public static String EXTRAS_KEY_BUILDING_ID_LONG=  "BUILDING_ID";

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab index and
     * onRestoreInstanceState reads it back.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Asset file read by loadSettings; its parsed JSON is handed to each new ARViewFragment.
     */
    private static final String SETTINGS_FILENAME="pelnora-settings.json";

    /**
     * Milliseconds (20 s) that must pass between timed reroutes once a camera fragment exists; see
     * onLocationUpdated.
     */
    private static final long CAM_REROUTE_INTERVAL = 20000; 




    /**
     * Tab positions of the map and the camera, set in onCreate from the camera-first flag and
     * compared with currentTab to pick the routing callback.
     */
    private int INDEX_CAM;
    private int INDEX_MAP;

    // contains the api key to the indoors backend server
    protected String API_KEY = null;

    // contains the id of the building to load
    protected long BUILDING_ID = -1;

    private ARViewFragment arFragment;
    private IndoorsSurfaceFragment indoorsFragment;
    /**
     * Builder shared by initLocationService, the connected() callback and onDestroy, which reads
     * its surface listener and service callback.
     */
    private IndoorsFactory.Builder indoorsBuilder;
    /**
     * Set only in connected(), so it stays null until the service has connected; onDestroy checks
     * for that.
     */
    private Indoors indoors;
    /**
     * Geographic model of the building that toGeo needs to turn building coordinates into
     * GeoCoordinates; filled in by buildingLoaded.
     */
    com.norlavik.model.Building modelBuilding = null;
    private Building building;
    /**
     * Last position from positionUpdated; route requests are skipped while it is null.
     */
    private Coordinate userCoordinate;
    private GeoCoordinate userGeoCoordinate;
    /**
     * Last route received by either callback; onTabSelected requests a fresh route when one has
     * been received.
     */
    private ArrayList<Coordinate> currentRoutingPoints = null;

    /**
     * Destination zone parsed from the intent; it is both the routing target and handed to each
     * camera fragment.
     */
    private ZoneInformation currentZone=null;
    /**
     * Its pixel height is added to the destination y in updateRouteDrawing, and the map callback
     * ignores routes while it is null.
     */
    private Bitmap destinationMarker;
    /**
     * A 1x1 ARGB bitmap painted as the routing start marker on the map.
     */
    private Bitmap userMarker;
    private Coordinate destinationCoordinate;
    /**
     * Position of the selected tab; -1 until the first onTabSelected, and since -1 equals neither
     * tab index, routes requested before then use the camera callback.
     */
    private int currentTab=-1;
    /**
     * Set when onLocationUpdated requests a route; cleared by onCreate and by a camera routing
     * error, so off the map tab only the first position update after a clear requests a route.
     */
    private boolean routeRequested;

    /**
     * Parsed settings asset, or null if loading it fails in onCreate.
     */
    private JSONObject settingsJson=null ;


    /**
     * Map-tab route handler: the route is stored in the surface state and redrawn only when the
     * fragment, user position, marker and the current floor's default map are all present and the
     * activity is not finishing; otherwise it is dropped.
     */
    private RoutingCallback routingCallbackMap = new RoutingCallback() {
        @Override
        public void onError(IndoorsException error) {
            // you should handle this error depending on your needs
        }

        @Override
        public void setRoute(ArrayList<Coordinate> route) {

            if(indoorsFragment != null && userCoordinate != null && destinationMarker != null &&
                    !isFinishing() && indoorsFragment.getCurrentFloor() != null && indoorsFragment.getCurrentFloor().getDefaultMap() != null) {


                // the route received from the server leads to the destination
                currentRoutingPoints = route;

                // update the Indoors Surface Listener
                (indoorsFragment.getSurfaceState()).routingPath = currentRoutingPoints;

                // update the surface
                indoorsFragment.updateSurface();



                // make the callback only once active
                // that means, the layout for prompting the user that the position is currently requesting
                // is set to invisible
                if ( findViewById(R.id.location_fetching_info).getVisibility() != View.GONE ) {
                    findViewById(R.id.location_fetching_info).setVisibility(View.GONE);
                }

            }
        }

    };






    /**
     * Any routing error clears routeRequested, so the next position update requests the route
     * again.
     */
    private RoutingCallback routingCallbackCam = new RoutingCallback() {

        @Override
        public void onError(IndoorsException error) {
            routeRequested=false;
        }

        // Each route point goes through toGeo, which depends on the building model from
        // buildingLoaded, before the list reaches the AR fragment.
        @Override
        public void setRoute(ArrayList<Coordinate> route) {

            // the route received from the server leads to the destination
            currentRoutingPoints = route;

            List<GeoCoordinate> points = new ArrayList<GeoCoordinate>();

            for(Coordinate c : route) {
                points.add(toGeo(c));
            }

            // The meta info always holds the single fixed poiName entry.
            Map<String, String> metaInfo = new HashMap<String, String>();
            metaInfo.put("poiName", "poi-name");

            arFragment.onRouteUpdated(points, metaInfo);
            // make the callback only once active
            // that means, the layout for prompting the user that the position is currently requesting
            // is set to invisible
            if ( findViewById(R.id.location_fetching_info).getVisibility() != View.GONE ) {
                findViewById(R.id.location_fetching_info).setVisibility(View.GONE);
            }
        }
    };


    /**
     * Time of the last timed reroute; starting at creation time means the first timed reroute
     * comes only after 20 s have passed since the activity was created.
     */
    private long lastReroute = System.currentTimeMillis();

    /**
     * Settings and extras are read before the tabs are added and before initLocationService,
     * because adding the first tab selects it and runs onTabSelected, and the service builder
     * needs BUILDING_ID and API_KEY.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set up the action bar to show tabs.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // Created once here and reused as the start marker by every map fragment built in
        // createIndoorsFragment.
        userMarker=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // prepare the Poi mark picture
        destinationMarker = BitmapFactory.decodeResource(getResources(),
                R.drawable.poi_marker);


        // A failure here, such as missing extras or invalid JSON, is only printed; fields not yet
        // assigned keep their defaults (null, -1 or 0).
        try {
            settingsJson=loadSettings();
            currentZone = new ZoneInformation(new JSONObject(getIntent().getExtras().getString(EXTRAS_KEY_ROUTE_ZONE_INFO)));
            // Example: PREFER_CAM true gives INDEX_MAP 1 and INDEX_CAM 0, so the camera is the
            // first tab; false gives the reverse.
            INDEX_MAP=((getIntent().getExtras().getBoolean(EXTRAS_KEY_PREFER_CAM_BOOL)==true)?1:0);
            INDEX_CAM=1-INDEX_MAP;
            BUILDING_ID =getIntent().getLongExtra(EXTRAS_KEY_BUILDING_ID_LONG, -1);
            API_KEY =getIntent().getStringExtra(EXTRAS_KEY_API_KEY_STRING);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first tab is titled title_map when the map is at position 0, otherwise title_cam.
        int firstTabTitle;
        if(INDEX_MAP==0)
            firstTabTitle=R.string.title_map;
        else
            firstTabTitle=R.string.title_cam;

        // The second tab is titled title_cam when the camera is at position 1, otherwise
        // title_main_map.
        int secondTabTitle= (INDEX_CAM==1) ? R.string.title_cam : R.string.title_main_map;



        // add tabs (map & cam)
        actionBar.addTab(actionBar.newTab()
                .setText(firstTabTitle)
                .setTabListener(this));

        actionBar.addTab(actionBar.newTab()
                .setText(secondTabTitle)
                .setTabListener(this));

        initLocationService();

        routeRequested=false;


    }

    /**
     * Builds a new map surface fragment from a local Indoors builder, not the indoorsBuilder
     * field, with this activity as user interaction listener and a paint setup of black route
     * path, hidden zone names and fills, red 30 dp zone frames, and the custom start and end
     * markers.
     */
    private void createIndoorsFragment(){
        IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder();
        IndoorsSurfaceFactory.Builder surfaceBuilder = new IndoorsSurfaceFactory.Builder();

        /*
         * Configure the location and API Key requirements.
         */
        indoorsBuilder.setContext(this);
        indoorsBuilder.setApiKey(API_KEY);
        indoorsBuilder.setBuildingId(BUILDING_ID);
        indoorsBuilder.setUserInteractionListener(this);

        /*
         * Register the building and floor/PointOfInterest list into the surface builder,
         * which itself handles the Indoors API instance transparent.
         */
        surfaceBuilder.setIndoorsBuilder(indoorsBuilder);

        // configure how the routing path and the zones are painted
        SurfacePainterConfiguration configuration = DefaultSurfacePainterConfiguration.getConfiguration();
        SurfacePainterConfiguration.PaintConfiguration paintConfiguration = configuration.getRoutingPathPaintConfiguration();
        paintConfiguration.setColor(Color.BLACK);

        // remove the zone text
        configuration.getZoneNamePaintConfiguration().setColor(Color.TRANSPARENT);

        // color of zones
        configuration.getZonePaintInnerPaintConfiguration().setColor(Color.TRANSPARENT);

        // red zone frames
        configuration.getZonePaintFramePaintConfiguration().setColor(Color.RED);
        // 30 dp converted to pixels for the screen density.
        configuration.getZonePaintFramePaintConfiguration().setDimensionPixelSize((int) UnitConverter.convertDpToPixel(30));

        /*
         * You can configure the used markers during this process.
         * By default the IndoorsSurfaceFragment displays default graphics.
         */
        configuration.setRoutingStart(userMarker);
        configuration.setRoutingEnd(destinationMarker);

        surfaceBuilder.setSurfacePainterConfiguration(configuration);

        indoorsFragment = surfaceBuilder.build();

    }


    /**
     * Posted to the UI thread so it can be called from any thread; nothing is shown once the
     * activity is finishing.
     */
    private void toast(final String message) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RouteActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes the destination from the zone's x, y and z and requests a route through the callback
     * of the current tab; any exception is printed and shown as a toast.
     */
    private void onNewRoutingAvailable(ZoneInformation zoneToRouteAt){
        try {
            destinationCoordinate=new Coordinate(zoneToRouteAt.getX(), zoneToRouteAt.getY(), zoneToRouteAt.getZ());
            updateRouteDrawing((currentTab==INDEX_MAP)?routingCallbackMap:routingCallbackCam);
        } catch (Exception e) {
            e.printStackTrace();
            toast("Unexpected error, Invalid JSON. "+e.getMessage());
        }
    }


    /**
     * Requests a route only when destination, user position and marker are all known. The start is
     * a copy of the user coordinate; the end is shifted along y by the marker height, e.g. y 5000
     * with a 64-pixel marker routes to y 5064.
     */
    private void updateRouteDrawing(RoutingCallback routingCallback){
        if(destinationCoordinate != null && userCoordinate != null && destinationMarker != null) {
            indoors.getRouteAToB(new Coordinate(userCoordinate.x, userCoordinate.y, userCoordinate.z), new Coordinate(destinationCoordinate.x, destinationCoordinate.y + destinationMarker.getHeight(), destinationCoordinate.z), routingCallback);}
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the tab saved by onSaveInstanceState, if the bundle holds one.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
                getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (indoors != null) {
            // The library registered the builder's surface listener, this activity, when the service
            // connected, and connected() registered it again: both registrations are removed.
            indoors.removeLocationListener(indoorsBuilder.getSurfaceListener());
            indoors.removeLocationListener(indoorsBuilder.getSurfaceListener());
        }
        // The factory instance is released through the builder's service callback after the
        // location listeners are removed.
        IndoorsFactory.releaseInstance(indoorsBuilder.getServiceCallback());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, show the tab contents in the container
        // and inform the fragment of the new routing
        Fragment fragment;
        // currentTab is set first so onNewRoutingAvailable and updateRouteDrawing below choose the
        // callback of the newly selected tab.
        currentTab=tab.getPosition();


        if(INDEX_MAP==tab.getPosition()) {

            // A map fragment that is not currently added, such as one replaced by the camera tab,
            // is rebuilt instead of reused.
            if(indoorsFragment == null || !indoorsFragment.isAdded()) {
                createIndoorsFragment();
            }

            fragment = indoorsFragment;
        }
        else{
            // A new camera fragment is built on every selection, as is the map fragment once the
            // one shown before has been removed.
            arFragment=new ARViewFragment(settingsJson, currentZone);
            fragment= arFragment;}


        // A route to the zone is requested before the fragment is swapped in; its reply goes to
        // the callback of this tab.
        onNewRoutingAvailable(currentZone);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();


        // When a route has already been received, a second request is made so the newly shown
        // fragment gets one.
        if(currentRoutingPoints != null) {

            updateRouteDrawing((currentTab==INDEX_MAP)?routingCallbackMap:routingCallbackCam);

        }


    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Library errors are only logged; concatenating with an empty string turns a null message into
     * the text null.
     */
    @Override
    public void onError(IndoorsException error) {
        Log.e("indoors error", "" + error.getMessage());
    }



    /**
     * Copies the building's geographic origin, rotation and each floor's left and top offsets and
     * level into the model building that toGeo uses. Floors are keyed by level, so two floors with
     * the same level keep only the last one.
     */
    @Override
    public void buildingLoaded(Building building) {
        Log.i("INDOORS", "buildingLoaded ... ");

        this.building = building;


        // this has just to be done once
        modelBuilding = new com.norlavik.model.Building();
        modelBuilding.setLatOrigin(building.getLatOrigin());
        modelBuilding.setLonOrigin(building.getLonOrigin());
        modelBuilding.setRotation(building.getRotation());

        Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
        for (com.norlavik.library.model.Floor bFloor : building.getFloors()) {
            Floor modelFloor = new Floor();
            modelFloor.setMmLeftOrigin(bFloor.getMmLeftOffset());
            modelFloor.setMmTopOrigin(bFloor.getMmTopOffset());
            modelFloor.setLevel(bFloor.getLevel());
            floors.put(modelFloor.getLevel(), modelFloor);
        }
        modelBuilding.setFloors(floors);
    }

    @Override
    public void changedFloor(int floorLevel, String floorName) {
    }

    @Override
    public void leftBuilding(Building building) {
    }

    @Override
    public void loadingBuilding(int progress) {
    }

    @Override
    public void orientationUpdated(float angle) {
    }

    /**
     * Stores the position, converts it with toGeo and passes both forms on to onLocationUpdated.
     */
    @Override
    public void positionUpdated(Coordinate location, int accuracy) {
        userCoordinate= location;
        userGeoCoordinate = toGeo(userCoordinate);
        onLocationUpdated(userCoordinate,userGeoCoordinate);
    }

    private GeoCoordinate toGeo(Coordinate pos) {
        return GeoCoordinateUtil.toGeoCoordinate(pos, modelBuilding);
    }


    /**
     * Two reroute rules apply in turn. Once a camera fragment exists (instanceof is false while it
     * is null), it gets every position and a route is requested at most every 20 s. Then the map
     * tab requests a route on every update, while other tabs do so only while routeRequested is
     * false. Example: camera tab, last reroute 25 s ago and routeRequested true gives one timed
     * request only.
     */
    private void onLocationUpdated(Coordinate userCoordinate, GeoCoordinate userGeoCoordinate) {

        if(arFragment instanceof LocationListenerIndoor ){

            arFragment.onLocationUpdated(userCoordinate, userGeoCoordinate);

            if(System.currentTimeMillis()- lastReroute >CAM_REROUTE_INTERVAL) {
                lastReroute = System.currentTimeMillis();
                updateRouteDrawing((currentTab==INDEX_MAP)?routingCallbackMap:routingCallbackCam);
            }

        }

        if(currentTab==INDEX_MAP || !routeRequested){
            routeRequested=true;
            updateRouteDrawing((currentTab==INDEX_MAP)?routingCallbackMap:routingCallbackCam);


        }
    }

    /**
     * Configures the shared builder with key, building id, a position calculation interval of 1500
     * and this activity as surface listener, then builds it; the Indoors instance is available
     * only after connected() runs.
     */
    private void initLocationService(){

        // first initialize the builder factory
        indoorsBuilder = new IndoorsFactory.Builder();

        indoorsBuilder.setApiKey(API_KEY);

        indoorsBuilder.setBuildingId(BUILDING_ID);
        LocalizationParameters parameters = new LocalizationParameters();
        parameters.setPositionCalculationInterval(1500);
        indoorsBuilder.setLocalizationParameters(parameters);



        // then build the Indoors factory
        indoorsBuilder.setContext(this);

        indoorsBuilder.setPassiveServiceCallback(new IndoorsServiceCallback() {
            @Override
            public void onError(IndoorsException error) {
                Log.e("RouteActivity", error.getMessage());
            }
            @Override
            public void connected() {

                // Stores the instance used by updateRouteDrawing and onDestroy and registers the
                // builder's surface listener, this activity, for position callbacks.
                indoors=IndoorsFactory.getInstance();
                indoors.registerLocationListener(indoorsBuilder.getSurfaceListener());


            }

        });


        indoorsBuilder.setSurfaceListener(this);
        indoorsBuilder.build();

    }



    /**
     * Reads the whole asset as one token by delimiting on the start of input; an empty file gives
     * an empty string, which JSONObject rejects with an exception that reaches onCreate.
     */
    private JSONObject loadSettings()   throws Exception{
        Scanner s=new Scanner(getAssets().open(SETTINGS_FILENAME)).useDelimiter("\\A");
        String settingsJSONString = s.hasNext() ? s.next() : "";
        s.close();
        return settingsJSONString!=null? new JSONObject(settingsJSONString):null;
    }


}
