/*
 * Hosts two action-bar tabs, a map and a list, around a localization service. onCreate reads the
 * API key and building id from the launching intent and builds the service once. onPostCreate then
 * starts a 15-second timer that offers retry or exit unless positionUpdated has set isAtVenue by
 * then. Selecting the map tab builds a surface fragment with fixed zoom and red zone frames;
 * tapping a zone scrolls to it and overlays a bubble whose click opens a detail dialog.
 * buildingLoaded keeps the library building and a converted model building, and zone details
 * receive both.
 */
package com.pelnora.navigator;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.DefaultSurfacePainterConfiguration;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;
import com.pelnora.navigator.fragments.ListViewFragment;
import com.pelnora.navigator.fragments.MyAlertDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Main activity that displays the map and the list view.
 * 
 */
public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener, IndoorsLocationListener {
	/*
	 * Indoors specific members and constants
	 */
	public static final String EXTRA_KEY_API_KEY = "apiKey";
	/**
	 * Intent extra keys read in onCreate; the launching intent must carry extras, since
	 * getExtras() returns null otherwise and onCreate fails.
	 */
	public static final String EXTRA_KEY_BUILDING_ID = "buildingId";
	protected String API_KEY = null;
	/**
	 * Holds -1 only until onCreate; getLong falls back to 0 when the extra is missing.
	 */
	protected long BUILDING_ID = -1L;
	/**
	 * Set only inside a connected() callback, so it stays null until the service connects;
	 * onDestroy checks for that.
	 */
	private Indoors indoors;
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * current tab position.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	/*
	 * Map and navigation members
	 */
	private IndoorsSurfaceFragment indoorsFragment;
	private ListViewFragment listViewFragent;
	private com.norlavik.model.Building modelBuilding;
	private Building building;
	/**
	 * Latest position, replayed to a freshly built map fragment so it does not start without a
	 * location.
	 */
	private Coordinate lastKownCoordinate = null;
	private static final long TIME_UNTIL_USER_LOCATION_IS_CHECKED_IN_MS = 15000;
	/**
	 * Written by positionUpdated and read on the Timer's background thread in checkUserIsAtVenue.
	 */
	private boolean isAtVenue;

	/**
	 * Asset read by loadSettings; its "preferredCam" boolean is passed to the zone dialog.
	 */
	private static final String SETTINGS_FILENAME = "pelnora-settings.json";

	/*
	 * Location updates
	 */
	private IndoorsFactory.Builder indoorsBuilder;

	/**
	 * Application entry point.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// display main app
		setContentView(R.layout.activity_main);

		// get API Key and Building ID from intent
		API_KEY = getIntent().getExtras().getString(EXTRA_KEY_API_KEY);
		BUILDING_ID = getIntent().getExtras().getLong(EXTRA_KEY_BUILDING_ID);

		// Set up the action bar to show tabs.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the tabs.
		actionBar.addTab(actionBar.newTab().setText(R.string.title_main_map)
				.setTabListener(this));
		// Tab positions follow the order added here, 0 for the map and 1 for the list, which is
		// what onTabSelected switches on.
		actionBar.addTab(actionBar.newTab().setText(R.string.title_main_list)
				.setTabListener(this));

		// init location service, might not be fully initialized upon return
		// but is required to at least prepare some things
		initLocationService();

	}

	/**
	 * The null check means repeated calls build the service only once; the parameters match those
	 * the map tab's builder uses.
	 */
	private void initLocationService() {

		if (indoorsBuilder == null) {
			indoorsBuilder = new IndoorsFactory.Builder();
			indoorsBuilder.setApiKey(API_KEY);
			indoorsBuilder.setBuildingId(BUILDING_ID);
			LocalizationParameters parameters = new LocalizationParameters();
			parameters.setPositionCalculationInterval(500);
			parameters.setPositionUpdateInterval(200);
			indoorsBuilder.setLocalizationParameters(parameters);
			indoorsBuilder.setContext(MainActivity.this);
			indoorsBuilder
					.setPassiveServiceCallback(new IndoorsServiceCallback() {

						@Override
						public void connected() {
							// Runs when the service connects and reads the indoorsBuilder field at
							// that moment, so the surface listener set further down, this
							// activity, is the one registered.
							indoors = IndoorsFactory.getInstance();
							indoors.registerLocationListener(indoorsBuilder
									.getSurfaceListener());
						}

						@Override
						public void onError(IndoorsException error) {
						}
					});
			indoorsBuilder.setSurfaceListener(MainActivity.this);
			indoorsBuilder.build();
		}
	}

	/**
	 * Checks after a delay whether the device has received a position at the
	 * venue. If not, shows a dialog offering to retry or to exit.
	 */
	private void checkUserIsAtVenue() {

		// check in 15 seconds again if user is now at the venue
		Timer timer = new Timer();
		// Each call starts a new Timer whose single task fires once after 15000 ms; choosing retry
		// calls this method again and schedules a fresh one.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// user is not at venue, show message
				if (!isAtVenue) {

					// show the alert dialog only if the activity is running
					if (!MainActivity.this.isFinishing()) {
						// The task runs on the Timer's own thread, so the dialog is built and
						// shown on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog ad = new AlertDialog.Builder(
										MainActivity.this).create();
								ad.setCancelable(false); // This blocks the 'BACK' button
								ad.setTitle(R.string.alert_dialog_venue_title);
								ad.setMessage(getString(R.string.alert_dialog_venue_message));
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Any button other than the negative one, that is Retry,
										// restarts the 15-second wait.
										dialog.dismiss();
										// exit
										if (which == AlertDialog.BUTTON_NEGATIVE)
											MainActivity.this.finish();
										// retry
										else
											checkUserIsAtVenue();
									}
								};
								ad.setButton(AlertDialog.BUTTON_POSITIVE,
										getString(R.string.alert_dialog_venue_retry),
										onClickListener);
								ad.setButton(AlertDialog.BUTTON_NEGATIVE,
										getString(android.R.string.cancel),
										onClickListener);
								ad.show();
							}
						});
					} 
					// activity ended meanwhile
					else
						Log.w("checkUserIsAtVenue", "app closed meanwhile");
				}
			}
		}, TIME_UNTIL_USER_LOCATION_IS_CHECKED_IN_MS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Reset right before the first check, so only positions reported from here on count as
		// being at the venue.
		isAtVenue = false;
		checkUserIsAtVenue();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the previously serialized current tab position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current tab position.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; returning true still lets the empty menu be shown.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// indoors is null if the service never connected; then listener removal is skipped, but
		// the release below still runs.
		if (indoors != null) {
			// The library registered the builder's surface listener, this activity, when the service
			// connected, and connected() registered it again: both registrations are removed.
			indoors.removeLocationListener(indoorsBuilder.getSurfaceListener());
			indoors.removeLocationListener(indoorsBuilder.getSurfaceListener());
		}
		// indoorsBuilder is always built in onCreate, so it is non-null here.
		IndoorsFactory.releaseInstance(indoorsBuilder.getServiceCallback());
	}

	private View mapViewBubble;

	public void closeMapBubble(View v) {
		if (mapViewBubble != null)
			((ViewGroup) indoorsFragment.getView()).removeView(mapViewBubble);
	}

	/*
	 * TabListener callback methods
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

		// check which tab is selected
		int tabIndex = tab.getPosition();

		// replace the display fragment
		Fragment fragment = new DummySectionFragment();
		// Position 0 is the map and 1 the list; any other position keeps the DummySectionFragment
		// placeholder created above.
		switch (tabIndex) {
		case 0:
			// The map fragment is rebuilt when absent or no longer attached; otherwise the
			// existing one is reused.
			if (indoorsFragment == null || !indoorsFragment.isAdded()) {
				// This local builder shadows the field, so the connected() callback below
				// registers this builder's surface listener, not the one from initLocationService.
				IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder();

				IndoorsSurfaceFactory.Builder surfaceBuilder = new IndoorsSurfaceFactory.Builder();
				indoorsBuilder.setContext(MainActivity.this);
				indoorsBuilder.setApiKey(API_KEY);
				indoorsBuilder.setBuildingId(BUILDING_ID);
				indoorsBuilder.setUserInteractionListener(this);
				LocalizationParameters parameters = new LocalizationParameters();
				parameters.setPositionCalculationInterval(500);
				parameters.setPositionUpdateInterval(200);
				indoorsBuilder.setLocalizationParameters(parameters);
				indoorsBuilder.setSurfaceListener(MainActivity.this);
				indoorsBuilder
						.setPassiveServiceCallback(new IndoorsServiceCallback() {

							@Override
							public void connected() {
								indoors = IndoorsFactory.getInstance();
								indoors.registerLocationListener(indoorsBuilder
										.getSurfaceListener());
							}

							@Override
							public void onError(IndoorsException error) {
							}
						});

				surfaceBuilder.setIndoorsBuilder(indoorsBuilder);

				// configure how zones are painted
				SurfacePainterConfiguration surfacePainterConfiguration = DefaultSurfacePainterConfiguration
						.getConfiguration();
				// Zone names and fills are transparent so only the red frames show; the frame
				// width is 30 dp converted to pixels for this screen.
				surfacePainterConfiguration.getZoneNamePaintConfiguration()
						.setColor(Color.TRANSPARENT);
				surfacePainterConfiguration.getZonePaintInnerPaintConfiguration().setColor(Color.TRANSPARENT);
				surfacePainterConfiguration.getZonePaintFramePaintConfiguration().setColor(Color.RED);
				surfacePainterConfiguration.getZonePaintFramePaintConfiguration().setDimensionPixelSize((int)UnitConverter.convertDpToPixel(30));
				
				surfaceBuilder.setSurfacePainterConfiguration(surfacePainterConfiguration);

				// configure the SurfaceState
				SurfaceState surfaceState = new SurfaceState();
				// Current, minimum and maximum zoom are all 0.5, which pins the map at that
				// factor.
				surfaceState.mapZoomFactor = .5f;
				surfaceState.mapZoomFactorMaximum = .5f;
				surfaceState.mapZoomFactorMinimum = .5f;
				surfaceBuilder.setSurfaceState(surfaceState);

				// create the IndoorsSurfaceFragment
				indoorsFragment = surfaceBuilder.build();
				// Replays the last known position 500 ms after building, with accuracy 2000,
				// through the builder's surface listener; nothing is replayed before the first
				// positionUpdated.
				if (lastKownCoordinate != null) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							// if the user still has the map selected, continue
							if (tab.getPosition() == 0)
								indoorsBuilder.getSurfaceListener()
										.positionUpdated(lastKownCoordinate,
												2000);
						}
					}, 500);
				}
			}
			// Any earlier bubble is removed before the tapped zone is looked up, so this handler
			// keeps at most one bubble on the map.
			indoorsFragment
			.registerOnSurfaceClickListener(new IndoorsSurface.OnSurfaceClickListener(){

				@Override
				public void onClick(Coordinate mapPoint) {
					if(mapViewBubble != null)
						((ViewGroup)indoorsFragment.getView()).removeView(mapViewBubble);
					

					// find the zone that has a position inside this zone
					Zone clickedZone = null;
					List<Zone> zones = indoorsFragment.getSurfaceState().zones;
					// The first zone in list order that contains the tap wins, so overlapping
					// zones resolve to the earlier one.
					for(Zone z: zones) {
						if(z.containsPosition(mapPoint)) {
							clickedZone = z;
							break;
						}
					}
					ZoneInformation zoneToDisplay = null;
					View mapViewBubbleToDisplay = null;
					
					// A tap outside every zone only removes the old bubble.
					if(clickedZone != null) {
						
						// Look up the zone information whose id matches the
						// name of the clicked zone.
						String zoneID = String.valueOf(clickedZone.getName());
						
						// scroll to clicked zone
						indoorsFragment.getIndoorsSurface().scrollToZone(clickedZone);
						
						try {
							// Ids are compared case-insensitively with the zone name as text, e.g.
							// a zone named "a12" matches an entry with id "A12"; a null name
							// becomes "null".
							ZoneInformation[] standsList = ZoneInformation.getAllZonesAsArray(MainActivity.this);
							for(ZoneInformation stand: standsList) {
								if(zoneID.equalsIgnoreCase(stand.getId())) {
									
									// attach the zone and building data to the zone information
									zoneToDisplay = stand;
									// The matched entry gets the zone plus both building forms
									// before its view is built; an unmatched zone still scrolls
									// but shows no bubble.
									zoneToDisplay.setZoneInformation(clickedZone, modelBuilding, building);
									
									mapViewBubbleToDisplay = ZoneInformation.getZoneView(MainActivity.this, null, zoneToDisplay, null);
									break;
								}
							}
							
							if(mapViewBubbleToDisplay != null) {
								final ZoneInformation standToDisplay = zoneToDisplay;
		
								mapViewBubbleToDisplay.setBackgroundColor(Color.WHITE);

								// We are using XML to inflate view
								LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								// Inflated with the map view as parent for layout params but not
								// attached; the zone view is nested into bubbleParent and the
								// bubble is then added on top.
								mapViewBubble = inflater
										.inflate(
												R.layout.mapview_bubble,
												(ViewGroup) indoorsFragment.getView(),
												false);
								((ViewGroup)mapViewBubble.findViewById(R.id.bubbleParent)).addView(mapViewBubbleToDisplay);

								// add the bubble on top of the map
								((ViewGroup)indoorsFragment.getView()).addView(mapViewBubble);
								
								mapViewBubbleToDisplay
										.setOnClickListener(new View.OnClickListener() {
		
											@Override
											public void onClick(View v) {
												// Stays false when the asset is missing, the JSON is
												// invalid or "preferredCam" is absent, since each of
												// these throws and is only printed.
												boolean useCam = false;
												try {
													JSONObject settings = loadSettings();
													useCam = settings.getBoolean("preferredCam");
												}
												catch (Exception e) {
													e.printStackTrace();
												}
												
												// Uses the map fragment's fragment manager and the
												// zone captured when the bubble was made.
												DialogFragment newFragment = MyAlertDialogFragment.newInstance(standToDisplay, useCam, API_KEY, BUILDING_ID);
									            newFragment.show(indoorsFragment.getFragmentManager(), "dialog");
											}
										});
							}
						}
						catch (Exception e) {
							// Any failure while reading zones or building the bubble is printed
							// and the tap otherwise ignored.
							e.printStackTrace();
						}
					}
				}
				
			});
			fragment = indoorsFragment;

			break;
		case 1:
			// Created once with the key and building id, then reused on later selections.
			if (listViewFragent == null) {
				listViewFragent = new ListViewFragment(API_KEY, BUILDING_ID);
			}
			fragment = listViewFragent;
			break;
		}

		// append meta data
		Bundle args = new Bundle();
		// Section number is the tab position plus one, e.g. 1 for the map; DummySectionFragment
		// displays it.
		args.putInt(DummySectionFragment.ARG_SECTION_NUMBER,
				tab.getPosition() + 1);
		fragment.setArguments(args);

		// commit transaction
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commit();
	}

	/**
	 * Switching happens entirely in onTabSelected through the support fragment manager, so
	 * unselect and reselect do nothing.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/*
	 * IndoorsLocationListener callback methods
	 */
	@Override
	public void onError(IndoorsException error) {
	}

	@Override
	public void buildingLoaded(Building building) {

		// Keeps the library building, then copies origin, rotation and floors into the model
		// building that zone details also receive.
		this.building = building;
		
		modelBuilding = new com.norlavik.model.Building();
		modelBuilding.setLatOrigin(building.getLatOrigin());
		modelBuilding.setLonOrigin(building.getLonOrigin());
		modelBuilding.setRotation(building.getRotation());
		Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
		// Floors are keyed by level, so if two share a level the later replaces the earlier; the
		// library's mm offsets become the model's mm origins.
		for (com.norlavik.library.model.Floor surfaceFloor : building.getFloors()) {
			Floor floor = new Floor();
			floor.setMmLeftOrigin(surfaceFloor.getMmLeftOffset());
			floor.setMmTopOrigin(surfaceFloor.getMmTopOffset());
			floor.setLevel(surfaceFloor.getLevel());
			floors.put(floor.getLevel(), floor);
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

	@Override
	public void positionUpdated(Coordinate coordinate, int accuracy) {

		// Setting the flag stops the venue timer from showing its dialog; the coordinate is kept
		// for replay when the map tab is rebuilt.
		isAtVenue = true;
		lastKownCoordinate = coordinate;

		// Hides the location-fetching hint on the first update; later updates find it already GONE
		// and skip the call.
		if (findViewById(R.id.location_fetching_info).getVisibility() != View.GONE)
			findViewById(R.id.location_fetching_info)
					.setVisibility(View.GONE);
	}

	/**
	 * A placeholder fragment representing a section of the app that simply
	 * displays its section number.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// getArguments() must be non-null here, which onTabSelected ensures by always setting
			// them.
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return textView;
		}
	}

	/**
	 * Gives a zone entry the same zone and building data a map tap does, but names must match
	 * exactly, case included; with no match the entry is unchanged, and indoorsFragment must
	 * already exist.
	 */
	public void completeZoneInformation(ZoneInformation clickedStand) {
		List<Zone> zones = indoorsFragment.getZones();
		for(Zone z: zones) {
			if(z.getName().equals(clickedStand.getId())) {
				clickedStand.setZoneInformation(z, modelBuilding, building);
				break;
			}
		}
	}
	
	private JSONObject loadSettings() throws Exception
	{
		// The \A delimiter makes the whole asset one token, so next() returns the full file; an
		// empty file gives "".
		Scanner s = new Scanner(getAssets().open(SETTINGS_FILENAME)).useDelimiter("\\A");
		String settingsJSONString = s.hasNext() ? s.next() : "";
		s.close();
		JSONObject settingsJSON = null;
		// An empty string makes the JSONObject constructor throw, which the caller catches.
		if (settingsJSONString != null)
		{
			settingsJSON = new JSONObject(settingsJSONString);
		}
		return settingsJSON;
	}
}
