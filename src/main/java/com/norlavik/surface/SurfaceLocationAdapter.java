/*
 * Carries location-library callbacks onto an indoor map surface: each callback writes into the
 * shared SurfaceState, mostly while holding that object's lock, then asks the surface to repaint.
 * Loading a building resets the floor and routing state and requests the building's zones, which a
 * callback later stores. Floor changes from the library are applied only when auto-select is on. A
 * position update either jumps straight to the new fix or starts two Scrollers that a background
 * thread steps about 12 times a second, writing the in-between position and accuracy into the
 * state; the zone holding the new coordinate then becomes the selected zone.
 */
package com.norlavik.surface;

import android.content.Context;
import android.widget.Scroller;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceLocationAdapter extends IndoorsLocationAdapter {
	private static final Logger log = LoggerFactory
			.getLogger(SurfaceLocationAdapter.class.getSimpleName());

	private IndoorsSurface surface;
	private SurfaceState surfaceState;

	/**
	 * Animates the user position along x and y over the same duration as the accuracy animation.
	 */
	private Scroller positionScroller;
	/**
	 * Only the x axis is used, and it carries the accuracy in millimetres; y stays 0.
	 */
	private Scroller accuracyScroller;
	/**
	 * The smoothing thread of the latest position update; an older one stops at its next frame.
	 */
	private Thread animationThread;
	
	private boolean zoneSelectionEnabled = true;

	public SurfaceLocationAdapter(Context context,
			final IndoorsSurface surface, final SurfaceState surfaceState) {
		this.surface = surface;
		this.surfaceState = surfaceState;

		positionScroller = new Scroller(context.getApplicationContext());
		accuracyScroller = new Scroller(context.getApplicationContext());
	}

	@Override
	public void buildingLoaded(Building loadedBuilding) {
		synchronized (surfaceState) {
			
			//reset internal state
			surfaceState.lastFloorLevelSelectedByLibrary = SurfaceState.NO_FLOOR_SELECTED_BY_LIBRARY;
			surfaceState.routingPath = null;
			surfaceState.setBuilding(loadedBuilding);
		}
		surface.updatePainter();
		
		// Until setZones delivers, this list stays empty, so zone checks find no match and clear
		// selectedZone.
		surfaceState.zones = new ArrayList<Zone>();
		surfaceState.selectedZone = null;
		IndoorsFactory.getInstance().getZones(loadedBuilding, new ZoneCallback() {
			
			@Override
			public void setZones(ArrayList<Zone> zones) {
				surfaceState.zones = zones;
			}
		});
	}

	@Override
	public void changedFloor(int floorLevel, String floorName) {
		synchronized (surfaceState) {
			// Recorded even when no building is loaded, because positionUpdated compares each
			// fix's floor against this value.
			surfaceState.lastFloorLevelSelectedByLibrary = floorLevel;
			if (surfaceState.building == null) {
				log.error("lib wants to set floor but no map loaded");
			} else {
				if (surfaceState.autoSelect) {
					surfaceState.setFloor(surfaceState.building
							.getFloorByLevel(floorLevel));
					surface.updatePainter();
				}
			}
		}
	}

	@Override
	public void orientationUpdated(float orientationDegrees) {
		if (surfaceState.userOrientationDegrees != orientationDegrees) {
			surfaceState.userOrientationDegrees = orientationDegrees;
		}
	}

	@Override
	public void onError(IndoorsException e) {
		log.error("client received error", e);
	}

	@Override
	public void positionUpdated(Coordinate coord, int accuracyMilliMeter) {
		// Aborting marks any running animation finished. A smoothing started below restarts the
		// scrollers, so its older thread exits because it is no longer animationThread.
		positionScroller.abortAnimation();
		accuracyScroller.abortAnimation();

		synchronized (surfaceState) {
			// do not show user position from library when the position is invalid
			if (coord.x == Integer.MAX_VALUE || coord.y == Integer.MAX_VALUE) {
				surfaceState.userPositionX = Float.MAX_VALUE;
				surfaceState.userPositionY = Float.MAX_VALUE;
			} else {
				// first update would be 'smoothed' from default (0,0,0), so don't do this.
				if (Float.MAX_VALUE == surfaceState.userPositionX
						|| Float.MAX_VALUE == surfaceState.userPositionY
						|| coord.z != surfaceState.lastFloorLevelSelectedByLibrary) {
					log.debug("Skipped smoothing on initial value.");
					surfaceState.userPositionX = coord.x;
					surfaceState.userPositionY = coord.y;
					surfaceState.lastFloorLevelSelectedByLibrary = coord.z;
					surfaceState.accuracy = accuracyMilliMeter;
					surface.updatePainter();
	
				} else {
	
					// copied in positionScroller thread. do not modify outside
					// synchronized block.
					final int oldPositionX = (int) surfaceState.userPositionX;
					final int oldPositionY = (int) surfaceState.userPositionY;
					final int oldAccuracy = surfaceState.accuracy;
	
					// kick off animation for user position update
					final int duration = 2000; // [ms]
					// Arguments are start, delta and duration; e.g. old (1000, 2000) to new (1500,
					// 2000) gives a delta of (500, 0) covered in 2000 ms.
					positionScroller.startScroll(
							oldPositionX,
							oldPositionY,
							(coord.x - oldPositionX),
							(coord.y - oldPositionY),
							duration
					);
					accuracyScroller.startScroll(oldAccuracy, 0, accuracyMilliMeter
							- oldAccuracy, 0, duration);
					// Storing the level here lets the next fix on the same floor be smoothed
					// rather than jump.
					surfaceState.lastFloorLevelSelectedByLibrary = coord.z;
	
					// start the animation
					animationThread = new Thread() {
						@Override
						public void run() {
							while (true) {
								synchronized (surfaceState) {
									// computeScrollOffset returns false once the scroll has ended
									// or been aborted; both scrollers advance under one lock so
									// position and accuracy stay in step.
									boolean finished = !positionScroller
											.computeScrollOffset();
									accuracyScroller.computeScrollOffset();
	
									// A newer update replaces animationThread, so this thread
									// stops and only one thread writes the interpolated values.
									if (finished || animationThread != this) {
										log.debug("Surface_"
												+ Thread.currentThread().getName()
												+ ": smoothing FINISHED");
										break;
									}
		
									surfaceState.userPositionX = positionScroller
											.getCurrX();
									surfaceState.userPositionY = positionScroller
											.getCurrY();
									surfaceState.accuracy = accuracyScroller.getCurrX();
								}
								// The visibility check and the repaint run after the lock is
								// released.
								if (surfaceState.lockOnUserPosition) {
									surface.checkUserPositionVisible();
								}
								surface.updatePainter();
		
								try {
									// around 12 fps
									Thread.sleep(82);
								} catch (InterruptedException e) {
									// The interrupt flag is restored, but the loop keeps going
									// until the scroller finishes or a newer thread takes over.
									Thread.currentThread().interrupt();
								}
							}
						}
					};
					animationThread.start();
				}
			}
		}
		
		// The first zone in list order that contains the coordinate wins; a null list or no match
		// clears the selection. The raw coordinate is checked, including a MAX_VALUE one.
		if (zoneSelectionEnabled) {
			// check zone
			boolean noZoneIncludesPosition = true;
			if (surfaceState.zones != null) {
				for (Zone zone : surfaceState.zones) {
					if (zone.containsPosition(coord)) {
						noZoneIncludesPosition = false;
						surfaceState.selectedZone = zone;
						break;
					}
				}
			}
			if (noZoneIncludesPosition == true) {
				surfaceState.selectedZone = null;
			}
		}

	}
	
	@Override
    public void candidateSpread(ArrayList<Coordinate> candidates) {
	    //show candidates
		if (!candidates.equals(surfaceState.debugCoordinates)) {
			surfaceState.debugCoordinates = candidates;
			surface.updatePainter();
		}
	}
}
