/*
 * Renders an indoor map onto an Android Canvas: paint copies the shared SurfaceState into
 * paintState, then drawAll layers tiles, zones, the routing path, debug overlays and the user
 * position, each converting map millimetres to screen pixels through mm-per-pixel, zoom factor and
 * map offset. Tiles come from two byte-weighted caches, the injected tileCache and a private
 * memory cache for maximum-size tiles. Missing tiles are requested through a lazily created
 * TileRequester whose callback files them into a cache and asks the surface to repaint.
 * onSurfaceSizeChanged and preloadTiles work on the live state under its lock, while the draw
 * methods read only the snapshot.
 */
package com.norlavik.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.LruCache;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.TileRequester;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Tiles;
import com.norlavik.library.model.Zone;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfacePainter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceLocationAdapter.class.getSimpleName());

    /**
     * Vertical gap in pixels between the three debug text lines, converted from 10 dp.
     */
    public static final int LINE_SPACING = (int) UnitConverter.convertDpToPixel(10);
    private TileRequester tileRequester;
    public final int initialOffsetX = 500;
    public final int initialOffsetY = 500;
    /**
     * Height of the routing start and end markers in map millimetres; drawRoutingPath converts it
     * to pixels, so the markers grow and shrink with the zoom.
     */
    public final int markerSizeMm = 2000;
    /**
     * Visible tile grid from the previous drawTiles; compared with the new grid to cancel requests
     * for tiles that have left the view.
     */
    private TileKey[][] previousTiles;
    /**
     * Snapshot taken at the start of each paint; every draw method and the tile callback read it
     * instead of the live state.
     */
    private SurfaceState paintState;
    /**
     * Receives only tiles of the map's maximum tile size on maps with more than one resolution,
     * and serves as the last fallback in drawTiles.
     */
    private LruCache<TileKey, Bitmap> memoryTileCache = new BitmapCache(
            (int) (Runtime.getRuntime().maxMemory() / 4));
    /**
     * Held for the whole of drawAll, so one thread at a time uses the shared Paint and Matrix
     * fields.
     */
    private final Object paintLock = new Object();
    /**
     * Reused for every marker placement in drawUserPosition and reset before each use.
     */
    private final Matrix transform = new Matrix();
    private final Paint routingPathPaint = new Paint();
    private final Paint solidRedPaint = new Paint();
    private final Paint solidFillPaint = new Paint();
    private final Paint userPositionPaint = new Paint();
    private final Paint accuracyCirclePaint = new Paint();
    private final Paint blackFillPaint = new Paint();
    private final Paint noTilePaint = new Paint();
    private final Paint debugTextPaint = new Paint();
    private final Paint zoneInnerPaint = new Paint();
    private final Paint zoneFramePaint = new Paint();
    private final Paint zoneNamePaint = new Paint();
    /**
     * Pixel size from the configuration; drawZone multiplies it by the zoom factor and divides by
     * mm-per-pixel on every draw, so the frame scales with the map.
     */
    public int zoneFrameStrokeSize;
    public int zoneNameTextSize;
    /**
     * Runs when the requester delivers a tile or fails; failures are only logged.
     */
    private TileRequester.TileRequestCallback tileCallback = new TileRequester.TileRequestCallback() {
            @Override
            public void onError(IndoorsException exception) {
                LOGGER.info("listener error", exception);
            }

            @Override
            public void tileFinished(TileKey key, Bitmap bitmap) {
                // Without a current floor the tile is dropped, yet a repaint is still requested
                // below.
                if (paintState != null && paintState.currentFloor != null) {
                    // Maximum-size tiles of a multi-resolution map go to the memory cache; every
                    // other tile, including all tiles of a single-resolution map, goes to
                    // tileCache.
                    if (key.getTileSize() == paintState.currentFloor.getDefaultMap().getMaxTileSize()
                            && paintState.currentFloor.getDefaultMap().getTiles().size() != 1) {
                        memoryTileCache.put(key, bitmap);
                    } else {
                        tileCache.put(key, bitmap);
                    }
                }
                surface.updatePainter();
            }

        };
    private IndoorsSurface surface;
    private final SurfaceState state;
    /**
     * Supplied by the caller, so its capacity and lifetime are set outside this class.
     */
    private LruCache<TileKey, Bitmap> tileCache;
    private Bitmap navigationArrow;
    private Bitmap navigationPoint;
    private Bitmap routingStartBitmap;
    private Bitmap routingEndBitmap;

    /**
     * Takes the marker bitmaps and applies each paint configuration once; for the zone frame and
     * zone name it also keeps the pixel size, which is rescaled on every draw.
     */
    public SurfacePainter(IndoorsSurface surface, SurfaceState state, LruCache<TileKey, Bitmap> tileCache,
            SurfacePainterConfiguration paintConfig) {
        this.surface = surface;
        this.state = state;
        this.tileCache = tileCache;
        navigationArrow = paintConfig.getNavigationArrow();
        navigationPoint = paintConfig.getNavigationPoint();
        routingStartBitmap = paintConfig.getRoutingStart();
        routingEndBitmap = paintConfig.getRoutingEnd();

        paintConfig.getRoutingPathPaintConfiguration().applyTo(routingPathPaint);
        paintConfig.getNoTilePaintConfiguration().applyTo(noTilePaint);
        paintConfig.getSolidRedFillPaintConfiguration().applyTo(solidRedPaint);
        paintConfig.getSolidFillPaintConfiguration().applyTo(solidFillPaint);
        paintConfig.getUserPositionCircleInlinePaintConfiguration().applyTo(userPositionPaint);
        paintConfig.getLargeCircleOutlinePaintConfiguration().applyTo(accuracyCirclePaint);
        paintConfig.getBlackFillPaintConfiguration().applyTo(blackFillPaint);
        paintConfig.getDebugTextPaintConfiguration().applyTo(debugTextPaint);
        paintConfig.getZonePaintInnerPaintConfiguration().applyTo(zoneInnerPaint);

        SurfacePainterConfiguration.PaintConfiguration zonePaintFramePaintConfiguration = paintConfig
                .getZonePaintFramePaintConfiguration();
        zonePaintFramePaintConfiguration.applyTo(zoneFramePaint);
        this.zoneFrameStrokeSize = zonePaintFramePaintConfiguration.getDimensionPixelSize();

        SurfacePainterConfiguration.PaintConfiguration zoneNamePaintConfiguration = paintConfig
                .getZoneNamePaintConfiguration();
        zoneNamePaintConfiguration.applyTo(zoneNamePaint);
        this.zoneNameTextSize = zoneNamePaintConfiguration.getDimensionPixelSize();
    }

    /**
     * Returns the part of a coarser tile that covers one finer tile: the bitmap is split into
     * tilesPerRow by tilesPerRow cells of TILE_PIXELS / tilesPerRow, and row and col index a cell.
     * Example: tilesPerRow 4 and cell (1, 3) start at x = 3·TILE_PIXELS/4, y = TILE_PIXELS/4; if
     * the bitmap is narrower than that cell's right edge, the width is trimmed to what remains.
     */
    private final Rect tileSourceRect(Bitmap tile, int row, int col, int tilesPerRow) {
        int tileWidth = Tiles.TILE_PIXELS / tilesPerRow;
        int tileHeight = Tiles.TILE_PIXELS / tilesPerRow;
        int x = col * tileWidth;
        int y = row * tileHeight;
        int w = x + tileWidth > tile.getWidth() ? tile.getWidth() - x : tileWidth;
        int h = y + tileHeight > tile.getHeight() ? tile.getHeight() - y : tileHeight;
        return new Rect(x, y, x + w, y + h);
    }

    /**
     * Destination in unzoomed map pixels, since drawTiles has already scaled the canvas; width and
     * height are clipped to the map's total pixel size, so the last column and row are only as
     * wide as the map that remains.
     */
    private final Rect tileScreenRect(TileKey key) {
        int left = (int) (key.getCol() * Tiles.TILE_PIXELS + paintState.getMapX());
        int top = (int) (key.getRow() * Tiles.TILE_PIXELS + paintState.getMapY());
        int width = Math.min(Tiles.TILE_PIXELS, paintState.currentTiles.getSumPixWidth() - key.getCol() * Tiles.TILE_PIXELS);
        int height = Math.min(Tiles.TILE_PIXELS, paintState.currentTiles.getSumPixHeight() - key.getRow() * Tiles.TILE_PIXELS);
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Each zone point is turned from millimetres to pixels by dividing by (mm-per-pixel / zoom)
     * and adding the map offset; zones on another floor are skipped, and the zone needs at least
     * one point because the first is read unguarded.
     */
    private void drawZone(Canvas canvas, Zone zone) {
        if (zone.getFloorLevel() != paintState.currentFloor.getLevel()) {
            return;
        }

        Path zonePath = new Path();
        List<Coordinate> zonePoints = zone.getZonePoints();
        // Running sums of the vertex screen positions; their mean places the label at the average
        // of the vertices, not the area centroid.
        float cumX = 0;
        float cumY = 0;
        float firstX = (float) (zonePoints.get(0).x / (paintState.currentTiles.getMmPerPixel() / paintState
                .mapZoomFactor))
                + paintState.getMapX();
        float firstY = (float) (zonePoints.get(0).y / (paintState.currentTiles.getMmPerPixel() / paintState
                .mapZoomFactor))
                + paintState.getMapY();
        cumX = firstX;
        cumY = firstY;
        zonePath.moveTo(firstX, firstY);
        for (int i = 1; i < zonePoints.size(); i++) {
            float startX = (float) (zonePoints.get(i).x / (paintState.currentTiles.getMmPerPixel() / paintState
                    .mapZoomFactor))
                    + paintState.getMapX();
            float startY = (float) (zonePoints.get(i).y / (paintState.currentTiles.getMmPerPixel() / paintState
                    .mapZoomFactor))
                    + paintState.getMapY();

            cumX += startX;
            cumY += startY;
            zonePath.lineTo(startX, startY);
        }
        zonePath.close();

        // Example: vertices (0,0), (30,0), (0,30) sum to (30,30), so the label centre is (10,10).
        float zoneCenterX = cumX / zonePoints.size();
        float zoneCenterY = cumY / zonePoints.size();

        canvas.drawPath(zonePath, zoneInnerPaint);
        // Stroke width tracks the map scale: zoneFrameStrokeSize × zoom / mm-per-pixel.
        zoneFramePaint
                .setStrokeWidth((float) (zoneFrameStrokeSize * paintState.mapZoomFactor / paintState.currentTiles
                        .getMmPerPixel()));
        canvas.drawPath(zonePath, zoneFramePaint);

        Rect bounds = new Rect();
        zoneNamePaint.setTextSize((float) (zoneNameTextSize * paintState.mapZoomFactor / paintState.currentTiles
                .getMmPerPixel()));
        // Subtracting the text bounds' centre below centres the name on the label point both ways.
        zoneNamePaint.getTextBounds(zone.getName(), 0, zone.getName().length(), bounds);
        canvas.drawText(zone.getName(), zoneCenterX - bounds.centerX(), zoneCenterY - bounds.centerY(),
                zoneNamePaint);
    }

    /**
     * Draws three text lines at fixed steps of LINE_SPACING above a point 90 px from the bottom of
     * the surface.
     */
    private void drawDebugInfo(Canvas canvas) {
        TileKey[][] visibleTiles = paintState.currentTiles == null ? null : paintState.getVisibleTiles(0);
        // Counts rows times the length of the first row, so it assumes every row of the grid is
        // equally long.
        int tileCount = visibleTiles == null ? 0 : (visibleTiles.length * visibleTiles[0].length);
        StringBuilder mapInfo = new StringBuilder();
        mapInfo.append(";x:").append((int) paintState.getMapX());
        mapInfo.append(";y:").append((int) paintState.getMapY());
        String mapId = paintState.building == null ? "auto" : paintState.building.getId() + "";
        mapInfo.append(";map:").append(mapId);
        mapInfo.append(";libfloorlvl:").append(paintState.lastFloorLevelSelectedByLibrary);
        canvas.drawText(mapInfo.toString(), 20, paintState.surfaceHeight - 90 - 3 * LINE_SPACING, debugTextPaint);

        StringBuilder floorInfo = new StringBuilder();
        Integer floorLevel = paintState.currentFloor != null ? paintState.currentFloor.getLevel() : null;
        // zLevel is the mm-per-pixel of the current resolution, and mm/pxReal divides it by the
        // zoom factor to give the scale shown on screen.
        Double zoomLevel = paintState.currentTiles != null ? paintState.currentTiles.getMmPerPixel() : null;
        String scaleFactor = paintState.currentTiles != null ? new DecimalFormat("#.##").format(paintState.currentTiles
                .getMmPerPixel()
                / paintState.mapZoomFactor) : null;
        floorInfo.append("floorlvl:").append(floorLevel);
        floorInfo.append(";zLevel:").append(zoomLevel);
        floorInfo.append(";mm/pxReal:").append(scaleFactor);
        canvas.drawText(floorInfo.toString(), 20, paintState.surfaceHeight - 90 - 2 * LINE_SPACING, debugTextPaint);

        StringBuilder otherInfo = new StringBuilder();
        otherInfo.append(";vis-tiles:").append(tileCount);
        otherInfo.append(";zF:").append(new DecimalFormat("#.##").format(paintState.mapZoomFactor));
        otherInfo.append(";autoSelect:").append(paintState.autoSelect);
        otherInfo.append(";ori:").append(new DecimalFormat("#.##").format(paintState.userOrientationDegrees));
        canvas.drawText(otherInfo.toString(), 20, paintState.surfaceHeight - 90 - LINE_SPACING, debugTextPaint);
    }

    private void drawTiles(Canvas canvas) {
        // Filled first so that any cell left without a bitmap shows the no-tile paint.
        canvas.drawRect(0, 0, paintState.surfaceWidth, paintState.surfaceHeight, noTilePaint);
        if (paintState.building == null) {
            return;
        }

        // Created on the first paint that has a building; preloadTiles does nothing until then.
        if (tileRequester == null) {
            tileRequester = IndoorsFactory.getInstance().getTileRequester(tileCallback);
        }
        TileKey[][] visibleTiles = paintState.getVisibleTiles(1);
        if (visibleTiles == null) {
            return;
        }

        // cancel requests for tiles that are no longer visible
        if (previousTiles != null) {
            // Each previous key is searched for in the new grid, and the labelled break stops at
            // the first match.
            for (int row = 0; row < previousTiles.length; row++) {
                for (int col = 0; col < previousTiles[row].length; col++) {
                    boolean contained = false;
                    searchNewTilesLoop: for (int nrow = 0; nrow < visibleTiles.length; nrow++) {
                        for (int ncol = 0; ncol < visibleTiles[nrow].length; ncol++) {
                            if (visibleTiles[nrow][ncol].equals(previousTiles[row][col])) {
                                contained = true;
                                break searchNewTilesLoop;
                            }
                        }
                    }
                    if (contained == false) {
                        tileRequester.cancelTile(previousTiles[row][col]);
                    }
                }
            }
        }

        // scale keeps the map origin fixed, so a tile placed at mapX + col·TILE_PIXELS lands on
        // screen at mapX + col·TILE_PIXELS·zoom.
        canvas.save();
        canvas.scale(paintState.mapZoomFactor, paintState.mapZoomFactor, paintState.getMapX(),
                paintState.getMapY());
        for (int row = 0; row < visibleTiles.length; row++) {
            for (int col = 0; col < visibleTiles[row].length; col++) {
                int maxTileSize = paintState.currentFloor.getDefaultMap().getMaxTileSize();
                TileKey key = visibleTiles[row][col];
                Bitmap tile = tileCache.get(key);
                int tilesPerRow = 2;
                boolean resize = false;
                if (tile == null) {
                    if (memoryTileCache.get(key) == null) {
                        tileRequester.requestTile(key);
                    }
                    // fall back to a cached tile of a coarser resolution
                    int size = key.getTileSize() * 2;
                    do {
                        // Ends the search once the size passes the map's maximum tile size,
                        // leaving tile null.
                        if (size > maxTileSize) {
                            tile = null;
                            break;
                        }
                        Tiles fittingResolution = paintState.currentFloor.getDefaultMap().getFittingResolution(
                                size * paintState.currentFloor.getDefaultMap().getMmPerPixelBase());
                        TileKey upper = new TileKey(paintState.building, paintState.currentFloor,
                                fittingResolution, key.getRow() / tilesPerRow, key.getCol() / tilesPerRow);
                        tile = tileCache.get(upper);
                        if (tile != null) {
                            resize = true;
                            break;
                        }
                        size = size * 2;
                        tilesPerRow = tilesPerRow * 2;
                    } while (true);
                    // Last fallback: the memory tile of the resolution picked for
                    // Double.MAX_VALUE, with tilesPerRow set to the ratio of tile sizes. Example:
                    // with a ratio of 8, key (17, 9) maps to memory tile (2, 1) and its cell (1,
                    // 1).
                    if (tile == null) {
                        // A key already at the maximum size is the memory tile itself and is drawn
                        // without cropping.
                        if (key.getTileSize() != maxTileSize) {
                            resize = true;
                        }
                        Tiles fittingResolution = paintState.currentFloor.getDefaultMap().getFittingResolution(
                                Double.MAX_VALUE);
                        TileKey memoryKey = new TileKey(paintState.building, paintState.currentFloor,
                                fittingResolution, key.getRow() / (fittingResolution.getTileSize() / key.getTileSize()),
                                key.getCol() / (fittingResolution.getTileSize() / key.getTileSize()));
                        tile = memoryTileCache.get(memoryKey);
                        tilesPerRow = fittingResolution.getTileSize() / key.getTileSize();
                    }
                }
                // A cell still without a bitmap keeps the no-tile background drawn above.
                if (tile != null) {
                    if (resize) {
                        Rect destinationRect = tileScreenRect(key);
                        // row % tilesPerRow and col % tilesPerRow pick the key's cell inside the
                        // coarser parent.
                        Rect sourceRect = tileSourceRect(tile, key.getRow() % tilesPerRow, key.getCol() % tilesPerRow,
                                tilesPerRow);
                        canvas.drawBitmap(tile, sourceRect, destinationRect, null);
                    } else {
                        // An exact tile is drawn at its natural size from its top-left corner.
                        canvas.drawBitmap(tile, key.getCol() * Tiles.TILE_PIXELS + paintState.getMapX(),
                                key.getRow() * Tiles.TILE_PIXELS + paintState.getMapY(), null);
                    }

                    // The debug outline is always a full TILE_PIXELS square, even for clipped edge
                    // tiles.
                    if (paintState.debugEnabled) {
                        canvas.drawRect(key.getCol() * Tiles.TILE_PIXELS + paintState.getMapX(), key.getRow() * Tiles.TILE_PIXELS + paintState.getMapY(),
                                key.getCol() * Tiles.TILE_PIXELS + paintState.getMapX() + Tiles.TILE_PIXELS,
                                key.getRow() * Tiles.TILE_PIXELS + paintState.getMapY() + Tiles.TILE_PIXELS, debugTextPaint);
                    }
                }
            }
        }
        canvas.restore();
        // Updated only when the grid was drawn; early returns keep the older grid for the next
        // comparison.
        previousTiles = visibleTiles;
    }

    /**
     * The accuracy radius goes from millimetres to pixels and is filled and then outlined; the
     * marker is scaled so navigationPoint's width becomes 20 dp, and the same factor is used for
     * the arrow.
     */
    private void drawUserPosition(Canvas canvas) {
        double mmPerPixel = paintState.currentTiles.getMmPerPixel();
        float surfaceUserPositionX = (float) (paintState.userPositionX / (mmPerPixel / paintState.mapZoomFactor) + paintState
                .getMapX());
        float surfaceUserPositionY = (float) (paintState.userPositionY / (mmPerPixel / paintState.mapZoomFactor) + paintState
                .getMapY());

        float accuracy = (float) (paintState.accuracy / mmPerPixel * paintState.mapZoomFactor);

        float navigationBitmapScale = UnitConverter.convertDpToPixel(20) / navigationPoint.getWidth();

        canvas.drawCircle(surfaceUserPositionX, surfaceUserPositionY, accuracy, userPositionPaint);
        canvas.drawCircle(surfaceUserPositionX, surfaceUserPositionY, accuracy, accuracyCirclePaint);
        // Float.MAX_VALUE marks an unknown orientation, which falls back to the plain point
        // marker.
        if (paintState.orientedNaviArrow && paintState.userOrientationDegrees != Float.MAX_VALUE) {
            // Pre-concatenation applies the operations to the bitmap in reverse order: centre it
            // on the origin, rotate, scale, then move it to the user position.
            transform.reset();
            transform.preTranslate(surfaceUserPositionX, surfaceUserPositionY);
            transform.preScale(navigationBitmapScale, navigationBitmapScale);
            transform.preRotate(paintState.userOrientationDegrees);
            transform.preTranslate(-navigationArrow.getWidth() / 2, -navigationArrow.getHeight() / 2);
            canvas.drawBitmap(navigationArrow, transform, null);
        } else {
            transform.reset();
            transform.preTranslate(surfaceUserPositionX, surfaceUserPositionY);
            transform.preScale(navigationBitmapScale, navigationBitmapScale);
            transform.preTranslate(-navigationPoint.getWidth() / 2, -navigationPoint.getHeight() / 2);
            canvas.drawBitmap(navigationPoint, transform, null);
        }
    }

    /**
     * Draws each debug coordinate as a red dot with a 250 mm radius.
     */
    private void drawDebugCoordinates(Canvas canvas) {
        for (Coordinate coordinate : paintState.debugCoordinates) {
            float surfaceDebugPosX = (float) (coordinate.x / paintState.currentTiles.getMmPerPixel() * paintState
                    .mapZoomFactor
                    + paintState.getMapX());
            float surfaceDebugPosY = (float) (coordinate.y / paintState.currentTiles.getMmPerPixel() * paintState
                    .mapZoomFactor
                    + paintState.getMapY());
            // Example: at 50 mm-per-pixel and zoom 2 the radius is 250 / 50 × 2 = 10 px.
            int debugAccuracy = (int) (250.0 / paintState.currentTiles.getMmPerPixel() * paintState.mapZoomFactor);
            canvas.drawCircle(surfaceDebugPosX, surfaceDebugPosY, debugAccuracy, solidRedPaint);
        }
    }

    /**
     * A segment is drawn only when both of its ends have z equal to the current floor level; a
     * path with fewer than two points draws nothing.
     */
    private void drawRoutingPath(Canvas canvas) {
        for (int i = 1; i < paintState.routingPath.size(); i++) {
            if (paintState.currentFloor.getLevel() == paintState.routingPath.get(i).z
                    && paintState.currentFloor.getLevel() == paintState.routingPath.get(i - 1).z) {
                canvas.drawLine(
                        paintState.getMapX() + paintState.routingPath.get(i - 1).x
                                * paintState.mapZoomFactor
                                / (float) paintState.currentTiles.getMmPerPixel(),
                        paintState.getMapY() + paintState.routingPath.get(i - 1).y
                                * paintState.mapZoomFactor
                                / (float) paintState.currentTiles.getMmPerPixel(),
                        paintState.getMapX() + paintState.routingPath.get(i).x * paintState.mapZoomFactor
                                / (float) paintState.currentTiles.getMmPerPixel(),
                        paintState.getMapY() + paintState.routingPath.get(i).y * paintState.mapZoomFactor
                                / (float) paintState.currentTiles.getMmPerPixel(),
                        routingPathPaint);

            }

            // Markers need both bitmaps, are placed on the first and last points, and ignore the
            // floor check.
            if (routingStartBitmap != null && routingEndBitmap != null
                    && (i == 1 || i == paintState.routingPath.size() - 1)) {
                int index = i == 1 ? 0 : paintState.routingPath.size() - 1;
                int startX = (int) (paintState.routingPath.get(index).x / paintState.currentTiles.getMmPerPixel()
                        * paintState.mapZoomFactor + paintState.getMapX());
                int startY = (int) (paintState.routingPath.get(index).y / paintState.currentTiles.getMmPerPixel()
                        * paintState.mapZoomFactor + paintState.getMapY());
                // markerSize is the marker height in pixels and its width follows the start
                // bitmap's aspect ratio; the rectangle's bottom centre sits on the point. Example:
                // 2000 mm at 50 mm-per-pixel and zoom 1 gives 40 px, so a 30×60 bitmap becomes 20
                // px wide.
                float markerSize = (float) (markerSizeMm / paintState.currentTiles.getMmPerPixel() * paintState
                        .mapZoomFactor);
                float markerWidth = routingStartBitmap.getWidth() / (float) routingStartBitmap.getHeight()
                        * markerSize;
                RectF bitmapRect = new RectF(startX - markerWidth / 2, startY - markerSize, startX + markerWidth / 2,
                        startY);
                if (i == 1 && routingStartBitmap != null) {
                    canvas.drawBitmap(routingStartBitmap, null, bitmapRect, null);
                }
                if (i == paintState.routingPath.size() - 1 && routingEndBitmap != null) {
                    // With two points the rectangle above sits on the start point; it is moved to
                    // the last point.
                    bitmapRect.offset((int) (paintState.routingPath.get(i).x / paintState.currentTiles.getMmPerPixel()
                            * paintState.mapZoomFactor + paintState.getMapX()) - startX,
                            (int) (paintState.routingPath.get(i).y / paintState.currentTiles.getMmPerPixel()
                                    * paintState.mapZoomFactor + paintState.getMapY()) - startY);
                    // The end marker is drawn in the start bitmap's proportions.
                    canvas.drawBitmap(routingEndBitmap, null, bitmapRect, null);
                }
            }

        }
    }

    /**
     * Floor filtering happens inside drawZone.
     */
    private void drawZones(Canvas canvas) {
        for (Zone zone : paintState.zones) {
            drawZone(canvas, zone);
        }
    }

    /**
     * On multi-resolution maps, requests every tile of the resolution picked for Double.MAX_VALUE
     * while holding the state lock; it requires a current floor and returns at once until
     * drawTiles has created the requester.
     */
    public void preloadTiles() {
        if (state.currentFloor.getDefaultMap().getTiles().size() != 1) {
            synchronized (state) {
                Tiles tiles = state.currentFloor.getDefaultMap().getFittingResolution(Double.MAX_VALUE);
                for (int x = 0; x < tiles.getCountHorizontalTiles(); x++) {
                    for (int y = 0; y < tiles.getCountVerticalTiles(); y++) {
                        if (tileRequester == null) {
                            return;
                        }
                        // TileKey takes the row before the column, hence y before x.
                        tileRequester.requestTile(new TileKey(state.building, state.currentFloor, tiles, y, x));
                    }
                }
            }
        }
    }

    /**
     * Moves the map by half the change in size so the centre stays put. Example: width 1080 → 720
     * shifts mapX by −(1080 − 720)/2 = −180.
     */
    public void onSurfaceSizeChanged(int surfaceWidth, int surfaceHeight) {
        if (state != null) {
            synchronized (state) {
                state.setMapXY(state.getMapX() - (state.surfaceWidth - surfaceWidth) / 2,
                        state.getMapY() - (state.surfaceHeight - surfaceHeight) / 2);
                state.surfaceWidth = surfaceWidth;
                state.surfaceHeight = surfaceHeight;

                // Zoom caps and position are recalculated only once tiles are known; overview mode
                // is reapplied either way.
                if (state.currentTiles != null) {
                    state.determineZoomCaps();
                    state.adjustMapPosition();
                }
                state.setMapOverView(state.overviewMode);
            }
            surface.updatePainter();
        }
    }

    /**
     * The snapshot gives drawAll a consistent state while the live state may change.
     */
    public void paint(Canvas canvas) {
        paintState = state.getCopy();

        synchronized (paintLock) {
            if (canvas != null) {
                drawAll(canvas);
            } else {
                LOGGER.error("Canvas not ready for painting!");
            }
        }
    }

    /**
     * Later layers paint over earlier ones, so tiles are drawn first and the user position last.
     * Tiles are drawn even without a floor, but every other layer needs both a floor and tiles.
     */
    public void drawAll(Canvas drawCanvas) {
        drawTiles(drawCanvas);
        if (paintState.currentFloor == null || paintState.currentTiles == null) {
            return;
        }

        if (paintState.paintAllZones) {
            drawZones(drawCanvas);
        }

        // The selected zone is drawn again on top, even when all zones were already drawn.
        if (paintState.selectedZone != null) {
            drawZone(drawCanvas, paintState.selectedZone);
        }

        // Routing Path
        if (paintState.routingPath != null) {
            drawRoutingPath(drawCanvas);
        }

        if (paintState.debugEnabled) {
            drawDebugInfo(drawCanvas);

            if (paintState.lastFloorLevelSelectedByLibrary == paintState.currentFloor.getLevel()) {
                drawDebugCoordinates(drawCanvas);
            }
        }
        // The position is drawn only when the library's floor matches the one shown and both
        // coordinates are known, with Float.MAX_VALUE marking an unknown one.
        if (paintState.lastFloorLevelSelectedByLibrary == paintState.currentFloor.getLevel()
                && paintState.userPositionX != Float.MAX_VALUE && paintState.userPositionY != Float.MAX_VALUE) {
            drawUserPosition(drawCanvas);
        }
    }

}
