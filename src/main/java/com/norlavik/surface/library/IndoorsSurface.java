package com.norlavik.surface.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.BitmapCache;
import com.norlavik.surface.SurfaceLocationAdapter;
import com.norlavik.surface.SurfacePainter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main view class to draw the map. You can also register listeners to react on
 * clicks and long-clicks.
 *
 * @see OnSurfaceClickListener
 * @see OnSurfaceLongClickListener
 *
 */
public final class IndoorsSurface extends View {

	/**
	 * Interface definition for a callback to be invoked when the surface has
	 * received a click event.
	 */
	public interface OnSurfaceClickListener {
		/**
		 * A click event has occurred.
		 * 
		 * @param coordinate
		 *            coordinate of the touched point
		 */
		void onClick(Coordinate coordinate);
	}

	/**
	 * Interface definition for a callback to be invoked when the surface has
	 * received a long click event.
	 */
	public interface OnSurfaceLongClickListener {
		/**
		 * A long click event has occurred.
		 * 
		 * @param coordinate
		 *            coordinate of the touched point
		 */
		void onLongClick(Coordinate coordinate);
	}

	/**
	 * Handed to SurfaceState.registerFloorChangeListener and kept in a field, so destroySurface
	 * can remove the same instance. On a floor switch the painter starts loading tiles for the new
	 * floor.
	 */
	private class FloorChangeListenerImpl implements SurfaceState.FloorChangeListener {

		@Override
		public void floorChanged(SurfaceState surfaceState) {
			surfacePainter.preloadTiles();
		}
	}

	/**
	 * Listener for click and touch events on the map.
	 */
	private class TouchEventListener implements OnTouchListener {

		/**
		 * timestamp of the "finger down" event. <code>0</code> if not
		 * available or no long press is possible (e.g. if two fingers are
		 * already touching the screen)
		 */
		long downTime;
		/**
		 * x position of the "finger down" event
		 */
		float downX;

		/**
		 * y position of the "finger down" event
		 */
		float downY;
		/**
		 * this might be nicer than using a simple Timer scheduling TimerTasks
		 */
		final Handler handler = new Handler();
		/**
		 * distance a finger may "wander" between down and up for a tap and a
		 * click to be counted as such and not as a drag or scroll
		 */
		private final int touchSlop = (int) (10 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

		/**
		 * this is the logic to decide, whether the user has long-clicked the
		 * map
		 */
		final Runnable longPressRunnable = new Runnable() {
			@Override
			public void run() {
				// downTime is 0 when the press was cancelled: by a second finger, a drag past
				// touchSlop, the up event, or a long press that already fired.
				if (downTime == 0) {
					// downTime hasn't been set or already been reset => no
					// long click at the moment.
				} else {

					// The coordinate comes from the position of the first touch, not from where
					// the finger is now.
					if (longClickListeners.size() > 0) {
						for (final OnSurfaceLongClickListener l : longClickListeners) {
							l.onLongClick(toCoordinate(downX, downY));
						}
					}

					// no tap at this point. prevent onTouch from counting the
					// up
					// event as a click
					downTime = 0;
				}
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets View pass the event on to onTouchEvent, so the gesture and
			// scale detectors still see it. Only an up event that delivered a click is consumed
			// here.
			boolean actionFinished = false;
			// no background tiles -- not ready for touch yet -- pass to
			// surrounding container
			if (surfaceState.currentTiles == null) {
				// ignore touch event
			} else {
				// touched by one finger => click
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
					// getEventTime uses the SystemClock.uptimeMillis base, as Handler.postAtTime
					// does. The long press therefore fires 1000 ms after the down event, and any
					// earlier pending one is removed first.
					downTime = event.getEventTime();

					// let's start a long press around here.
					handler.removeCallbacks(longPressRunnable);
					handler.postAtTime(longPressRunnable, downTime + 1000);
				}
				// moved => drag
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The click is cancelled once the finger has left touchSlop on either axis.
					// touchSlop is 10 dp rounded to pixels, so 20 px at density 2.0.
					if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
						// we have dragged outside a "click bounding box", that
						// may well be a drag => early exit.
						downTime = 0;
					}
				}

				// a second finger was touched => wait for the next down
				else if ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
					// Clearing downTime also disarms the pending long press, because the runnable
					// checks it.
					downTime = 0;
				}

				// touchUp
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap counts only if it ends within 300 ms of the down. After a cancel,
					// downTime is 0, the difference is the whole device uptime, and no click is
					// sent.
					if (SystemClock.uptimeMillis() - downTime <= 300 && clickListeners.size() > 0) {
						for (final OnSurfaceClickListener l : clickListeners) {
							l.onClick(toCoordinate(event.getX(), event.getY()));
						}
						// Consuming the up event keeps it away from onTouchEvent and the gesture
						// detector.
						actionFinished = true;
					}
					// Resetting here makes a still-pending long-press runnable do nothing.
					downTime = 0;
				}
			}

			return (actionFinished);

		}
	}

	/**
	 * OnTouch handler for pinching
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning false in overview mode means the detector does not accept this scale step.
			if (surfaceState.overviewMode) {
				return false;
			}
			if (detector.isInProgress()) {
				// Locks surfaceState because the zoom animation thread changes zoom and position
				// under the same lock.
				synchronized (surfaceState) {
					final float newZoomFactor = Math.min(Math.max(surfaceState.mapZoomFactor * detector.getScaleFactor(),
							surfaceState.mapZoomFactorMinimum), surfaceState.mapZoomFactorMaximum);
					if (newZoomFactor != surfaceState.mapZoomFactor) {

						// diff is the ratio of new to old zoom. The map origin moves so the point
						// under the pinch focus stays put. Example: mapX 100, focus 300, zoom 1 to
						// 2 gives diff 2 and new mapX 100 + 200 * (1 - 2) = -100. The focus then
						// maps to (300 + 100) / 2 = 200 map pixels, the same as before.
						final float diff = newZoomFactor / surfaceState.mapZoomFactor;
						surfaceState.mapZoomFactor = newZoomFactor;
						surfaceState.setMapXY(
								surfaceState.getMapX() + (detector.getFocusX() - surfaceState.getMapX()) * (1 - diff),
								surfaceState.getMapY() + (detector.getFocusY() - surfaceState.getMapY()) * (1 - diff));

						// The tile set is chosen for the new zoom first. Only then is the position
						// pulled back inside the bounds.
						surfaceState.selectFittingBackground();
						surfaceState.adjustMapPosition();
						updatePainter();
					}
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
	}

	/**
	 * OnTouch gesture listener
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Used for double tab event to fix double event firing.
		 */
		private long lastDoubleTapTime; // fix to double event firing when the
										// screen is touched

		/**
		 * Returns <code>true</code>, if at least one of the MotionEvents is a
		 * multi-touch event, that either triggers this Event or is left from
		 * the previous Event.
		 */
		private boolean hasSecondaryPointer(final MotionEvent e1, final MotionEvent e2) {
			boolean hasSecondaryPointer = false;

			// Pointer id 0 is the first finger down. Any higher id means another finger is or was
			// involved, even if the first has already lifted.
			for (int n = 0; n < e1.getPointerCount(); n++) {
				if (e1.getPointerId(n) > 0) {
					hasSecondaryPointer = true;
					break;
				}
			}

			for (int n = 0; n < e2.getPointerCount(); n++) {
				if (e2.getPointerId(n) > 0) {
					hasSecondaryPointer = true;
					break;
				}
			}

			return hasSecondaryPointer;
		}

		/**
		 * Called when a double tap gesture is taken on the current map
		 */
		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			final long now = System.currentTimeMillis();
			final long intervalSize = 100;
			// Only the second tap's down event zooms; its moves and up do not. Each call stores
			// the time, so a run of double-tap events less than 100 ms apart zooms only once. The
			// timing uses wall-clock time.
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN && now - lastDoubleTapTime > intervalSize) {
				zoomAt(e.getX(), e.getY(), 2);
				LOG.debug("zoom in");

			} else {
				LOG.debug("zoom in cancelled");
			}
			lastDoubleTapTime = now;
			return super.onDoubleTapEvent(e);
		}

		/**
		 * Called when a fling motion has been registered on the map
		 * 
		 * @param e1
		 *            MotionEvent that started the fling gesture.
		 * @param e2
		 *            MotionEvent that ended the fling gesture.
		 * @param velocityX
		 *            Speed in pixels per second along the X axis. Positive
		 *            values depict a movement from left to right.
		 * @param velocityY
		 *            Speed in pixels per second along the Y axis. Positive
		 *            values depict a movement from top to bottom.
		 */
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			boolean pixelsMoved = false;
			// ignore a gesture if one of the pointers wasn't touching the
			// display at the beginning or end of the event and if the tiles
			// have been initialized properly
			if (!hasSecondaryPointer(e1, e2) && surfaceState.currentTiles != null && !surfaceState.overviewMode) {
				// The cast applies before the division. Velocity in px/s becomes a scroll
				// distance, so 2000 px/s gives 200 px over the 200 ms duration.
				final int vx = (int) velocityX / 10;
				final int vy = (int) velocityY / 10;

				// Runs off the UI thread. Redraws are requested through updatePainter, which posts
				// an invalidate.
				new Thread(new Runnable() {

					/**
					 * time of the initial scroll
					 */
					private final int duration = 200; // ms

					/**
					 * 75 times per second
					 */
					private final int stepDelay = 13;

					/**
					 * Internal method to animate the current scrolling.
					 */
					private final void animateScroll(final boolean stopOutside) {
						// With stopOutside set, the bounce-back stops as soon as the map is back
						// inside its bounds.
						while (scroller.computeScrollOffset() && (!stopOutside || surfaceState.isOutOfBoundaries())) {
							surfaceState.setMapXY(scroller.getCurrX(), scroller.getCurrY());
							IndoorsSurface.this.updatePainter();
							try {
								// 13 ms per frame is about 75 frames per second.
								Thread.sleep(stepDelay);
							} catch (final InterruptedException e1) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					@Override
					public void run() {
						// The scroller lock serialises fling, zoom and scroll-to animations. A new
						// animation waits for the running one to finish.
						synchronized (scroller) {
							scroller.startScroll((int) surfaceState.getMapX(),
									(int) surfaceState.getMapY(), vx, vy, duration);
							animateScroll(false);

							// If the fling ended outside the bounds, it is scrolled back by the
							// same distance, only on the axes that are out.
							if (surfaceState.isOutOfBoundaries()) {

								scroller.startScroll((int) surfaceState.getMapX(),
										(int) surfaceState.getMapY(),
										(surfaceState.isOutOfBoundariesX()
												? vx * -1
												: 0),
										(surfaceState.isOutOfBoundariesY()
												? vy * -1
												: 0),
										duration);
								animateScroll(true);
								surfaceState.adjustMapPosition();
								updatePainter();
								if (surfaceState.overviewMode) {
									checkUserPositionVisible();
								}
							}
						}
					}
				}).start();

				// Reported as handled at once, while the animation continues on its own thread.
				pixelsMoved = true;
			}
			return pixelsMoved;
		}

		/**
		 * Called when a move gesture is taken on the current map
		 */
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			boolean pixelsMoved = false;
			// ignore a gesture if one of the pointers wasn't touching the
			// display at the beginning or end of the event
			if (!hasSecondaryPointer(e1, e2) && !surfaceState.overviewMode && surfaceState.currentTiles != null) {

				// stop the auto-scrolling (if any)
				if (scroller != null) {
					// forceFinished makes computeScrollOffset return false, so a running fling
					// loop ends at its next step.
					scroller.forceFinished(true);
				}
				// distanceX/Y are the previous position minus the current one, hence the
				// subtraction.
				surfaceState.setMapXY(surfaceState.getMapX() - distanceX, surfaceState.getMapY() - distanceY);
				surfaceState.adjustMapPosition();
				updatePainter();
				pixelsMoved = true;
			}
			return pixelsMoved;
		}
	}

	/**
	 * Logger interface
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SurfaceLocationAdapter.class.getSimpleName());

	private final Scroller scroller;

	public Thread scrollThread;

	private SurfaceState.FloorChangeListener floorChangeListener = new FloorChangeListenerImpl();
	/**
	 * Registered in the constructor and kept, so destroySurface can remove it from a state that
	 * outlives this surface.
	 */
	private SurfaceState.MapPositionListener mapPositionListener;
	/**
	 * List of all listeners for click events
	 */
	private final ArrayList<OnSurfaceClickListener> clickListeners = new ArrayList<OnSurfaceClickListener>();
	/**
	 * List of all listeners for long click events
	 */
	private final ArrayList<OnSurfaceLongClickListener> longClickListeners = new ArrayList<OnSurfaceLongClickListener>();
	public final SurfaceState surfaceState;

	private LruCache<TileKey, Bitmap> tileCache;

	private SurfacePainter surfacePainter;

	private GestureDetector gestureDetector;

	private ScaleGestureDetector scaleDetector;

	public IndoorsSurface(final Context context, final SurfaceState surfaceState,
			final SurfacePainterConfiguration paintConf) {
		super(context);
		this.scroller = new Scroller(context);
		this.surfaceState = surfaceState;
		this.tileCache = new BitmapCache();
		this.setOnTouchListener(new TouchEventListener());
		this.setClickable(true);

		surfacePainter = new SurfacePainter(this, surfaceState, tileCache, paintConf);
		surfaceState.registerFloorChangeListener(floorChangeListener);

		// listeners for touch events
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		surfaceState.registerMapPositionListener(mapPositionListener = new SurfaceState.MapPositionListener() {

			@Override
			public void positionUpdate(SurfaceState surfaceState) {
				// No re-centering while a scrollToPositionAnimated thread is alive. scrollThread
				// is set only there, not by fling or zoom.
				if (surfaceState.lockOnUserPosition && (scrollThread == null || !scrollThread.isAlive())) {
					checkUserPositionVisible();
				}

			}

		});

		// Colour 0 is fully transparent ARGB.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/** calculates the center of the zone */
	private Point toScreenPoint(Zone zone) {
		// Returns the plain average of the zone's vertices in screen pixels. Each point is mm /
		// (mmPerPixel / zoom) + mapX. Example: x 5000 mm, mmPerPixel 10, zoom 2 gives 1000 px +
		// mapX.
		List<Coordinate> zonePoints = zone.getZonePoints();
		float screenMapCenterX = 0;
		float screenMapCenterY = 0;
		for (int i = 0; i < zonePoints.size(); i++) {
			screenMapCenterX += (float) ((zonePoints.get(i).x / (surfaceState.currentTiles
					.getMmPerPixel() / surfaceState.mapZoomFactor)) + surfaceState.getMapX());
			screenMapCenterY += (float) ((zonePoints.get(i).y / (surfaceState.currentTiles
					.getMmPerPixel() / surfaceState.mapZoomFactor)) + surfaceState.getMapY());
		}

		screenMapCenterX = (screenMapCenterX / zonePoints.size());
		screenMapCenterY = (screenMapCenterY / zonePoints.size());

		return new Point((int) screenMapCenterX, (int) screenMapCenterY);
	}

	private Coordinate toCoordinate(final float screenX, final float screenY) {
		float x;
		float y;
		synchronized (surfaceState) {
			// Inverse of the screen mapping, truncated to whole mm. Example: screen 1100, mapX
			// 100, zoom 2, mmPerPixel 10 gives 5000 mm. Needs currentTiles and currentFloor set.
			x = (screenX - surfaceState.getMapX()) / surfaceState.mapZoomFactor
					* (float) surfaceState.currentTiles.getMmPerPixel();
			y = (screenY - surfaceState.getMapY()) / surfaceState.mapZoomFactor
					* (float) surfaceState.currentTiles.getMmPerPixel();

			return new Coordinate((int) x, (int) y, surfaceState.currentFloor.getLevel());
		}
	}

	/**
	 * Used to zoom into the center of the current map view.
	 * 
	 * @param newZoomFactor
	 *            factor by which the map will be zoomed
	 */
	private void zoomToCenter(final float newZoomFactor) {
		zoomAt(getWidth() / 2, getHeight() / 2, newZoomFactor);
	}

	/**
	 * Zooms the map by the given factor and moves the given screen position
	 * towards the center.
	 */
	private void zoomAt(final float screenX, final float screenY, final float newZoomFactor) {
		if (this.surfaceState.overviewMode) {
			return;
		}
		// The target zoom is clamped, so a tap at the maximum zoom returns below without any
		// animation.
		final float zoomFactor = Math.min(Math.max(surfaceState.mapZoomFactor * newZoomFactor,
				surfaceState.mapZoomFactorMinimum), surfaceState.mapZoomFactorMaximum);
		final float diffGoalFactor = zoomFactor / surfaceState.mapZoomFactor;
		final float diffX;
		final float diffY;

		if (zoomFactor == surfaceState.mapZoomFactor) {
			return;
		} // no further zoom!

		final float screenCenterX = getWidth() / 2;
		final float screenCenterY = getHeight() / 2;
		// The offset of the tapped point from the screen centre is applied in 50 equal steps, so
		// that point ends at the centre.
		diffX = (-screenX + screenCenterX);
		diffY = (-screenY + screenCenterY);

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fifty steps of goal^0.02 multiply to the goal. For 2 that is about 1.014 per
				// step. Each step zooms around the screen centre.
				final float zoomStep = (float) Math.pow(diffGoalFactor, 0.02);
				final float mapMoveX = diffX / 50;
				final float mapMoveY = diffY / 50;

				synchronized (scroller) {
					for (int i = 0; i < 50; i++) {
						synchronized (surfaceState) {
							surfaceState.mapZoomFactor *= zoomStep;
							surfaceState.setMapXY(
									surfaceState.getMapX() + (getWidth() / 2 - surfaceState.getMapX()) * (1 - zoomStep)
											+ mapMoveX,
									surfaceState.getMapY() + (getHeight() / 2 - surfaceState.getMapY()) * (1 - zoomStep)
											+ mapMoveY);
						}
						updatePainter();
						try {
							Thread.sleep(2);
						} catch (final InterruptedException e1) {
							Thread.currentThread().interrupt();
						}
					}
				}

				// (re-)load background if necessary
				updatePainter();
				// Tiles are reselected and bounds enforced only once, after the last step.
				surfaceState.selectFittingBackground();

				surfaceState.adjustMapPosition();
			}
		});
		thread.start();
	}

	/** @deprecated simply call updatePainter() */
	@Deprecated
	private void refresh() {
		updatePainter();
	}

	/**
	 * Checks if the user dot is currently on the screen. If not, the map is
	 * center on the user dot.
	 */
	public void checkUserPositionVisible() {

		// Float.MAX_VALUE marks an unknown user position.
		if (surfaceState.userPositionX == Float.MAX_VALUE || surfaceState.userPositionY == Float.MAX_VALUE) {
			return;
		}
		if (surfaceState.currentTiles == null) {
			return;
		}
		if (surfaceState.overviewMode) {
			return;
		}
		// we are not on the current floor, so we won't try to figure out
		// where
		// the arrow is.
		if (surfaceState.lastFloorLevelSelectedByLibrary != surfaceState.currentFloor.getLevel()) {
			return;
		}

		final float devicePX = (float) ((surfaceState.userPositionX)
				/ (surfaceState.currentTiles.getMmPerPixel() / surfaceState.mapZoomFactor)
				+ surfaceState.getMapX());
		final float devicePY = (float) ((surfaceState.userPositionY)
				/ (surfaceState.currentTiles.getMmPerPixel() / surfaceState.mapZoomFactor)
				+ surfaceState.getMapY());

		// Each axis is re-centred on its own. Example: width 1080 and dot at 1500 px move mapX by
		// 540 - 1500 = -960.
		final boolean xOutOfBounds = (devicePX > (this.getWidth() + 0) || devicePX < 0);
		final boolean yOutOfBounds = (devicePY > (this.getHeight() + 0) || devicePY < 0);

		final float newMapX;
		final float newMapY;

		if (xOutOfBounds || yOutOfBounds) {
			// bluedot is out of the screen, so we have to center on it.
			newMapX = (xOutOfBounds
					? (surfaceState.getMapX() + ((this.getWidth() / 2) - (devicePX)))
					: surfaceState.getMapX());
			newMapY = (yOutOfBounds
					? (surfaceState.getMapY() + ((this.getHeight() / 2) - (devicePY)))
					: surfaceState.getMapY());
			scrollToPositionAnimated(newMapX, newMapY);
		}
	}

	/**
	 * Destroys the surface. This can avoid memory leaks when you have shared
	 * {@link SurfaceState} instances in one Activity and want to remove the
	 * {@link IndoorsSurface} instance since it is lifecycle bound to its
	 * parent/container anyway.
	 */
	public void destroySurface() {
		synchronized (this) {
			this.tileCache.evictAll();
		}
		this.surfaceState.removeFloorChangeListener(this.floorChangeListener);
		// setMapXY walks the listeners under the state's lock, also from animation threads.
		synchronized (this.surfaceState) {
			this.surfaceState.removeMapPositionListener(this.mapPositionListener);
		}
		// iterate over copies, the listeners are removed from the lists
		for (final OnSurfaceClickListener l : new ArrayList<OnSurfaceClickListener>(clickListeners)) {
			// Iterates over a copy because removal changes the list being walked.
			removeOnSurfaceClickListener(l);
		}
		for (final OnSurfaceLongClickListener l : new ArrayList<OnSurfaceLongClickListener>(longClickListeners)) {
			removeOnSurfaceLongClickListener(l);
		}
	}

	/**
	 * Returns the {@link SurfacePainter}.
	 */
	public SurfacePainter getSurfacePainter() {
		return surfacePainter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		surfacePainter.paint(canvas);

	}

	/**
	 * Callback method for when the surface changes its size or is added to the
	 * view hierarchy. Will not be called before its size has been properly
	 * determined and should be used, instead of the constructor, to initialize
	 * size-dependend content for the map.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		if (surfacePainter != null) {
			surfacePainter.onSurfaceSizeChanged(r - l, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// without a surface state the default handling applies
		if (surfaceState == null) {
			return super.onTouchEvent(event);
		}
		try {
			// The scale detector sees every event. The gesture detector is skipped during a pinch
			// so scroll and fling do not fight the zoom. An IllegalArgumentException from bad
			// pointer data is dropped.
			scaleDetector.onTouchEvent(event);
			if (!scaleDetector.isInProgress()) {
				gestureDetector.onTouchEvent(event);
			}
		} catch (final IllegalArgumentException e) {
			// invalid pointer data in the event, ignored
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Register a callback to be invoked when the surface is clicked.
	 * 
	 * @param l
	 *            listener to be called back
	 */
	public void registerOnSurfaceClickListener(final OnSurfaceClickListener l) {
		// The check uses equals, so registering the same listener twice keeps a single entry.
		if (!this.clickListeners.contains(l)) {
			this.clickListeners.add(l);
		}
	}

	/**
	 * Register a callback to be invoked when the surface is long-clicked.
	 * 
	 * @param l
	 *            listener to be called back
	 */
	public void registerOnSurfaceLongClickListener(final OnSurfaceLongClickListener l) {
		if (!this.longClickListeners.contains(l)) {
			this.longClickListeners.add(l);
		}
	}

	public void removeOnSurfaceClickListener(final OnSurfaceClickListener l) {
		this.clickListeners.remove(l);
	}

	public void removeOnSurfaceLongClickListener(final OnSurfaceLongClickListener l) {
		this.longClickListeners.remove(l);
	}

	/**
	 * Scroll the map to the given position
	 */
	public void scrollToPositionAnimated(final float newMapX, final float newMapY) {
		final int startX = (int) surfaceState.getMapX();
		final int startY = (int) surfaceState.getMapY();
		// Distances are truncated to whole pixels.
		final int diffX = (int) (newMapX - startX);
		final int diffY = (int) (newMapY - startY);
		final int duration = 200;
		// Replaces the stored thread. An older one still running keeps the scroller lock until it
		// ends.
		scrollThread = new Thread() {
			@Override
			public void run() {
				boolean mapNotInBoundariesX = true;
				boolean mapNotInBoundariesY = true;

				synchronized (scroller) {
					scroller.startScroll(startX, startY, diffX, diffY, duration);

					while (scroller.computeScrollOffset()) {

						// Once an axis leaves the bounds, it is clamped and stops following the
						// scroller. When both have, the scroll ends.
						if (surfaceState.isOutOfBoundariesX()) {
							surfaceState.adjustMapPosition();
							mapNotInBoundariesX = false;
						}
						if (surfaceState.isOutOfBoundariesY()) {
							surfaceState.adjustMapPosition();
							mapNotInBoundariesY = false;
						}
						if (!mapNotInBoundariesX && !mapNotInBoundariesY) {
							break;
						}
						surfaceState.setMapXY(
								(mapNotInBoundariesX ? scroller.getCurrX() : surfaceState.getMapX()),
								(mapNotInBoundariesY ? scroller.getCurrY() : surfaceState.getMapY()));

						IndoorsSurface.this.updatePainter();
						try {
							Thread.sleep(0);
						} catch (final InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					}
					// A final check may start another scroll if the dot is still off screen.
					if (surfaceState.lockOnUserPosition) {
						checkUserPositionVisible();
					}
				}
			}
		};
		scrollThread.start();
	}

	/** Move Map to the Zone center */
	public void scrollToZone(final Zone zone) {
		surfaceState.autoSelect = false;
		surfaceState.setFloor(surfaceState.building.getFloorById(zone.getFloorId()));
		Point centerOfZone = toScreenPoint(zone);
		// Moves the map so the zone's centre lands at the screen centre.
		float newMapX = surfaceState.getMapX() + (getWidth() / 2 - (centerOfZone.x));
		float newMapY = surfaceState.getMapY() + (getHeight() / 2 - (centerOfZone.y));
		scrollToPositionAnimated(newMapX, newMapY);
	}

	/**
	 * Requests a redraw of the view from any thread.
	 */
	public void updatePainter() {
		if (surfaceState != null) {
			// postInvalidate may be called from the animation threads as well as the UI thread.
			this.postInvalidate();
		}
	}

	/**
	 * Zooms into the center of the map
	 */
	public void zoomIn() {
		zoomToCenter(2f);
	}

	/**
	 * Zooms out of the center of the map
	 */
	public void zoomOut() {
		zoomToCenter(0.5f);
	}
}
