/*
 * Holds the map view: building, floor, tile resolution, zoom factor and the pan offset mapX/mapY,
 * together with the user position, zone and debug data and the display flags. Most fields are
 * volatile and public, while the multi-step updates run synchronized on this object. setBuilding
 * clears the floor and tiles and then calls setFloor, which chooses a tile resolution, a zoom
 * factor and a centred offset. The zoom limits and the pan clamp keep the scaled tiles covering
 * the surface. selectFittingBackground swaps the resolution without changing the visible scale,
 * and getVisibleTiles turns the viewport into a grid of TileKeys. getCopy gives a snapshot for
 * painting.
 */
package com.norlavik.surface.library;

import android.graphics.Rect;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Tiles;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the surface.
 */
public class SurfaceState {

	/**
	 * Called synchronously from setFloor, while this object is locked, once for each registered
	 * listener.
	 */
	public static interface FloorChangeListener {
		void floorChanged(SurfaceState surfaceState);
	}

	/**
	 * Called from setMapXY while this object is locked.
	 */
	public static interface MapPositionListener {
		void positionUpdate(SurfaceState surfaceState);
	}

	/**
	 * Marks that no floor level has been chosen yet; the user position instead uses
	 * Float.MAX_VALUE as its "unknown" marker.
	 */
	public static final int NO_FLOOR_SELECTED_BY_LIBRARY = Integer.MIN_VALUE;
	/**
	 * Computed once, when the class loads, from 10 pixels; updateZoomLimits divides by it to get
	 * the maximum zoom factor.
	 */
	private static final int marginDp = (int) UnitConverter.convertPixelsToDp(10.0F);

	public volatile Building building;
	public volatile int surfaceHeight;
	public volatile int surfaceWidth;
	public volatile int accuracy;
	/**
	 * Scales tile pixels to surface pixels: at 1 one tile pixel covers one surface pixel, and at
	 * 0.5 a 2000-pixel-wide map spans 1000 surface pixels.
	 */
	public volatile float mapZoomFactor = 1f;
	public volatile float mapZoomFactorMaximum = Float.MAX_VALUE;
	public volatile float mapZoomFactorMinimum;
	public volatile Floor currentFloor;

	public volatile Tiles currentTiles;
	/**
	 * Float.MAX_VALUE means that no value has been received; setBuilding resets both position
	 * coordinates to it.
	 */
	public volatile float userOrientationDegrees = Float.MAX_VALUE;
	public volatile float userPositionX = Float.MAX_VALUE;
	public volatile float userPositionY = Float.MAX_VALUE;
	public volatile List<Coordinate> debugCoordinates = new ArrayList<Coordinate>();
	public volatile boolean debugEnabled = false;
	public volatile boolean overviewMode = false;
	public volatile boolean lockOnUserPosition = false;
	public volatile boolean paintAllZones = false;
	public volatile boolean orientedNaviArrow = false;

	public volatile boolean autoSelect = true;
	public volatile int lastFloorLevelSelectedByLibrary = NO_FLOOR_SELECTED_BY_LIBRARY;

	public volatile List<Zone> zones = new ArrayList<Zone>();
	public volatile Zone selectedZone = null;
	public volatile List<Coordinate> routingPath;

	/**
	 * Registration ignores duplicates through contains, so registering the same listener twice
	 * still gives one callback per event.
	 */
	private ArrayList<MapPositionListener> mapPositionListeners = new ArrayList<SurfaceState.MapPositionListener>();
	private ArrayList<FloorChangeListener> floorChangeListeners = new ArrayList<SurfaceState.FloorChangeListener>();
	/**
	 * Offset of the tiles' top-left corner from the surface's top-left corner, in surface pixels;
	 * it stays between the negative limit and 0 when the scaled map covers the surface.
	 */
	private volatile float mapX, mapY;

	/**
	 * Needs currentTiles to be set. For example, surface width 1080, map width 2000 and zoom 0.5
	 * give mapX = (1080 - 1000) / 2 = 40.
	 */
	private void centerMap() {
		mapX = (surfaceWidth - currentTiles.getSumPixWidth() * mapZoomFactor) / 2;
		mapY = (surfaceHeight - currentTiles.getSumPixHeight() * mapZoomFactor) / 2;
	}

	/**
	 * The minimum is the larger ratio, so the map fills both dimensions: a 1080x1920 surface with
	 * 2000x3000 tiles gives max(0.54, 0.64) = 0.64. setFloor passes false, so debug mode still
	 * gets limits here before setFloor lifts them.
	 */
	private void updateZoomLimits(boolean updatePosition) {
		if ((debugEnabled && updatePosition) || overviewMode || currentTiles == null) {
			return;
		}

		mapZoomFactorMinimum = Math.max((surfaceWidth - 0) / (float) currentTiles.getSumPixWidth(), (surfaceHeight - 0) / (float) currentTiles.getSumPixHeight());
		// The maximum is the tiles' mm-per-pixel value divided by marginDp.
		mapZoomFactorMaximum = (float) (currentTiles.getMmPerPixel() / marginDp);
		if (mapZoomFactor < mapZoomFactorMinimum) {
			mapZoomFactor = mapZoomFactorMinimum;
			selectFittingBackground();
		} else if (mapZoomFactor > mapZoomFactorMaximum) {
			// The offset is scaled by the same ratio as the zoom. For example, a maximum of 2 and
			// a zoom of 4 give diff 0.5, so mapX -800 becomes -400.
			float diff = mapZoomFactorMaximum / mapZoomFactor;
			mapX *= diff;
			mapY *= diff;
			mapZoomFactor = mapZoomFactorMaximum;
			selectFittingBackground();
		}
	}

	/**
	 * Checks if the current mapX and mapY are still within the boundaries, i.e., shows
	 * background or not.
	 * 
	 * If not, it will adjust them so that no background is visible.
	 * 
	 */
	public void adjustMapPosition() {
		if (debugEnabled || overviewMode || currentTiles == null) {
			return;
		}

		// For example, 2000-pixel tiles at zoom 0.64 on a 1080-pixel surface give -1280 + 1080 =
		// -200, so mapX is clamped into [-200, 0].
		int negativeXLimit = (int) (-1 * currentTiles.getSumPixWidth() * mapZoomFactor) + surfaceWidth;
		int negativeYLimit = (int) (-1 * currentTiles.getSumPixHeight() * mapZoomFactor) + surfaceHeight;

		if (mapX > 0) {
			mapX = 0;
		} else if (mapX < negativeXLimit) {
			mapX = negativeXLimit;
		}

		if (mapY < negativeYLimit) {
			mapY = negativeYLimit;
		} else if (mapY > 0) {
			mapY = 0;
		}
	}

	/**
	 * Resets the offset through setMapXY, which notifies listeners, even when no tiles are loaded.
	 * It then uses the smaller ratio so that the whole map fits: 1080x1920 with 2000x3000 tiles
	 * gives zoom 0.54, mapX 0 and mapY (1920 - 1620) / 2 = 150. centerMap assigns the offset
	 * directly, so listeners are not told the centred value.
	 */
	public void determineMinimumZoomFactorOverviewMode() {
		setMapXY(0, 0);
		if (currentTiles == null) {
			return;
		}

		float minimumZoomFactorHeight = (float) surfaceHeight / currentTiles.getSumPixHeight();
		float minimumZoomFactorWidth = (float) surfaceWidth / currentTiles.getSumPixWidth();
		synchronized (this) {
			mapZoomFactor = Math.min(minimumZoomFactorHeight, minimumZoomFactorWidth);
			centerMap();
		}
		selectFittingBackground();
	}

	/**
	 * Passes true, so in debug mode the zoom limits stay as they are.
	 */
	public void determineZoomCaps() {
		updateZoomLimits(true);
	}

	/**
	 * Synchronized so the snapshot is consistent with the synchronized writers. Building, tiles
	 * and lists are shared by reference. overviewMode, lockOnUserPosition and the listener lists
	 * keep their default values in the copy.
	 */
	public final synchronized SurfaceState getCopy() {
		SurfaceState copy = new SurfaceState();
		copy.surfaceWidth = surfaceWidth;
		copy.surfaceHeight = surfaceHeight;
		copy.mapX = mapX;
		copy.mapY = mapY;
		copy.mapZoomFactor = mapZoomFactor;

		copy.mapZoomFactorMinimum = mapZoomFactorMinimum;
		copy.mapZoomFactorMaximum = mapZoomFactorMaximum;

		copy.building = building;
		copy.currentFloor = currentFloor;
		copy.currentTiles = currentTiles;
		copy.userOrientationDegrees = userOrientationDegrees;
		copy.userPositionX = userPositionX;
		copy.userPositionY = userPositionY;
		copy.accuracy = accuracy;
		copy.debugEnabled = debugEnabled;
		copy.debugCoordinates = debugCoordinates;
		copy.zones = zones;
		copy.selectedZone = selectedZone;
		copy.routingPath = routingPath;
		copy.autoSelect = autoSelect;
		copy.lastFloorLevelSelectedByLibrary = lastFloorLevelSelectedByLibrary;
		copy.paintAllZones = paintAllZones;
		copy.orientedNaviArrow = orientedNaviArrow;

		return copy;
	}

	public float getMapX() {
		return mapX;
	}

	public float getMapY() {
		return mapY;
	}

	/**
	 * Returns a tile data structure of the necessary tiles for this situation.
	 * 
	 * It will return null if no Tiles need to be displayed
	 */
	public TileKey[][] getVisibleTiles(int lookaheadTiles) {

		// The view rectangle is widened by lookaheadTiles scaled tiles on every side, and
		// Rect.intersect returns false when the map and the view do not overlap. Needs
		// currentTiles to be set.
		float tileSize = Tiles.TILE_PIXELS * mapZoomFactor;
		int tileOffset = (int) (lookaheadTiles * tileSize);
		Rect tilesToPaint = new Rect(0, 0, (int) (currentTiles.getSumPixWidth() * mapZoomFactor), (int) (currentTiles.getSumPixHeight() * mapZoomFactor));

		if (!tilesToPaint.intersect(new Rect((int) (-mapX - tileOffset), (int) (-mapY - tileOffset), (int) (-mapX + surfaceWidth + tileOffset), (int) (-mapY + surfaceHeight + tileOffset)))) {

			return null;
		}

		// Converts pixels to tile indices, and both ends are inclusive: with a scaled tile size of
		// 128 and a clipped span of 0 to 300, the columns run from 0 to 2, which is three columns.
		Rect tilesViewport = new Rect((int) (tilesToPaint.left / tileSize), (int) (tilesToPaint.top / tileSize), (int) (tilesToPaint.right / tileSize), (int) (tilesToPaint.bottom / tileSize));
		TileKey[][] tiles = new TileKey[tilesViewport.bottom - tilesViewport.top + 1][tilesViewport.right - tilesViewport.left + 1];

		for (int row = 0; row < tiles.length; row++) {
			for (int col = 0; col < tiles[row].length; col++) {
				tiles[row][col] = new TileKey(building, currentFloor, currentTiles, tilesViewport.top + row, tilesViewport.left + col);
			}
		}
		return tiles;
	}

	public boolean isOutOfBoundaries() {
		return isOutOfBoundariesX() || isOutOfBoundariesY();
	}

	/**
	 * Uses the same limit as adjustMapPosition, but unlike adjustMapPosition it does not exempt
	 * overview mode.
	 */
	public boolean isOutOfBoundariesX() {
        if (debugEnabled || currentTiles == null) {
            return false;
        }

        int negativeXLimit = (int) (-1 * currentTiles.getSumPixWidth() * mapZoomFactor) + surfaceWidth;

        return (mapX > 0 || mapX < negativeXLimit);
    }

	public boolean isOutOfBoundariesY() {
		if (debugEnabled || currentTiles == null) {
			return false;
		}

		int negativeYLimit = (int) (-1 * currentTiles.getSumPixHeight() * mapZoomFactor) + surfaceHeight;

		return (mapY > 0 || mapY < negativeYLimit);
	}

	public void registerFloorChangeListener(FloorChangeListener fcl) {
		if (!floorChangeListeners.contains(fcl)) {
			floorChangeListeners.add(fcl);
		}
	}

	public void registerMapPositionListener(MapPositionListener mpl) {
		if (!mapPositionListeners.contains(mpl)) {
			mapPositionListeners.add(mpl);
		}
	}

	public void removeFloorChangeListener(FloorChangeListener fcl) {
		floorChangeListeners.remove(fcl);
	}

	public void removeMapPositionListener(MapPositionListener mpl) {
		mapPositionListeners.remove(mpl);
	}

	/**
	 * This method will check if the maps available are still fitting the current zoom factor. If not, it will select the
	 * fitting map as the "current" map. The zoom factor will be adjusted according to this change in order to prevent a
	 * jump in zoom factor.
	 */
	public void selectFittingBackground() {
		// Looks for the resolution that matches the current on-screen scale. If it differs from
		// the current one, the zoom is rescaled so that one surface pixel still covers the same
		// distance. For example, 10 mm per tile pixel at zoom 0.5 is 20 mm per surface pixel, and
		// tiles with 20 mm per pixel then get zoom 1.0.
		if (currentFloor == null || currentTiles == null) {
			return;
		}

		float zf = mapZoomFactor;
		double maxMmPerPixel = currentTiles.getMmPerPixel() / zf;
		final Tiles fittingResolution = currentFloor.getDefaultMap().getFittingResolution(maxMmPerPixel);

		if (fittingResolution == null) {
			return;
		}
		if (currentTiles.equals(fittingResolution)) {
			return;
		}

		synchronized (this) {
			// The same value as maxMmPerPixel, recomputed here under the lock.
			double mmPerPixelOld = currentTiles.getMmPerPixel() / zf;
			mapZoomFactor = (float) (fittingResolution.getMmPerPixel() / mmPerPixelOld);
			currentTiles = fittingResolution;
			// current tiles has to be set before executing determineZoomCaps
			// this would lead to old and new tiles being of different height and
			// width
			determineZoomCaps();
		}
	}

	/**
	 * Clearing currentTiles makes setFloor take its fresh-resolution branch. The first floor in
	 * the list becomes current, and an empty floor list makes get(0) throw.
	 */
	public synchronized void setBuilding(Building building) {
		this.building = building;
		this.currentFloor = null;
		this.currentTiles = null;
		userPositionX = Float.MAX_VALUE;
		userPositionY = Float.MAX_VALUE;
		debugCoordinates.clear();

        if (building != null) {
            setFloor(building.getFloors().get(0));
        }

	}

	public synchronized void setFloor(Floor floor) {
		if (building == null) return;
		if (floor == null) return;
		// Selecting the floor that is already current does nothing and notifies no listener.
		if ((currentFloor == null || currentFloor.getId() != floor.getId())) {
			currentFloor = floor;

			if (currentTiles == null) {
				// With no previous tiles there is no zoom to carry over, so the resolution is
				// picked with a requested value of 0.0.
				currentTiles = this.currentFloor.getDefaultMap().getFittingResolution(0.0);
			} else {
				// current tiles change, that's why the old zoomMapFactor should be adopted for the new map
				selectFittingBackground();
			}

			// Set the factor to 0 to enforce the selection of the mapZoomFactor according to the max rectangle and not the min
			// rectangle
			mapZoomFactor = 0;
			if (overviewMode) {
				determineMinimumZoomFactorOverviewMode();
			} else {
				// Because the zoom is 0 at this point, the minimum branch of updateZoomLimits
				// always applies and sets the zoom to the computed minimum, which fills the
				// surface.
				updateZoomLimits(false);
			}
			// Only the limits are lifted; the zoom chosen just above stays.
			if (debugEnabled) {
				mapZoomFactorMinimum = 0;
				mapZoomFactorMaximum = Float.MAX_VALUE;
			}
			centerMap();

			if (floorChangeListeners.size() > 0) {
				for (FloorChangeListener changeListener : floorChangeListeners) {
					changeListener.floorChanged(this);
				}
			}
		}
	}

	/**
	 * Turning overview off does not restore the zoom; the fragment's resetView follows it with
	 * determineZoomCaps and adjustMapPosition.
	 */
	public void setMapOverView(boolean mapOverView) {
		this.overviewMode = mapOverView;
		if (overviewMode) {
			determineMinimumZoomFactorOverviewMode();
		}
	}

	/**
	 * Set the mapX and mapY parameters and notify the registered MapPositionListeners.
	 */
	public synchronized void setMapXY(float mapXPosition, float mapYPosition) {
		// Stores the values without clamping; adjustMapPosition or isOutOfBoundaries can check
		// them afterwards.
		this.mapX = mapXPosition;
		this.mapY = mapYPosition;
		if (mapPositionListeners.size() > 0) {
			for (MapPositionListener changeListener : mapPositionListeners) {
				changeListener.positionUpdate(this);
			}
		}
	}
}
