package com.norlavik.surface.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.norlavik.library.util.UnitConverter;

/**
 * The painter configuration used when the app sets none. The library has no resources, so the user
 * position bitmaps are drawn here.
 */
public final class DefaultSurfacePainterConfiguration {

	/**
	 * Edge length of the drawn user position bitmaps in pixels; the painter scales them to 20 dp.
	 */
	private static final int MARKER_PIXELS = 64;

	private DefaultSurfacePainterConfiguration() {
	}

	/**
	 * @return a new, complete configuration on each call, which the caller may change
	 */
	public static SurfacePainterConfiguration getConfiguration() {
		SurfacePainterConfiguration conf = new SurfacePainterConfiguration();

		conf.setNoTilePaintConfiguration(paint(Paint.Style.FILL, Color.rgb(230, 230, 230)));

		SurfacePainterConfiguration.PaintConfiguration routingPath = paint(Paint.Style.STROKE, Color.rgb(0, 102, 204));
		routingPath.setStrokeWidth(UnitConverter.convertDpToPixel(5));
		routingPath.setStrokeCap(Paint.Cap.ROUND);
		routingPath.setStrokeJoin(Paint.Join.ROUND);
		conf.setRoutingPathPaintConfiguration(routingPath);

		conf.setUserPositionCircleInlinePaintConfiguration(paint(Paint.Style.FILL, Color.argb(48, 0, 102, 204)));
		SurfacePainterConfiguration.PaintConfiguration largeCircle = paint(Paint.Style.STROKE, Color.rgb(0, 102, 204));
		largeCircle.setStrokeWidth(UnitConverter.convertDpToPixel(1));
		conf.setLargeCircleOutlinePaintConfiguration(largeCircle);

		conf.setSolidRedFillPaintConfiguration(paint(Paint.Style.FILL, Color.RED));
		conf.setSolidFillPaintConfiguration(paint(Paint.Style.FILL, Color.WHITE));
		conf.setBlackFillPaintConfiguration(paint(Paint.Style.FILL, Color.BLACK));

		SurfacePainterConfiguration.PaintConfiguration debugText = paint(Paint.Style.FILL, Color.BLACK);
		debugText.setTextSize(UnitConverter.convertDpToPixel(10));
		conf.setDebugTextPaintConfiguration(debugText);

		conf.setZonePaintInnerPaintConfiguration(paint(Paint.Style.FILL, Color.argb(64, 255, 153, 0)));
		// The zone frame's stroke width and the zone name's text size are given in mm on the map.
		SurfacePainterConfiguration.PaintConfiguration zoneFrame = paint(Paint.Style.STROKE, Color.rgb(255, 153, 0));
		zoneFrame.setDimensionPixelSize(100);
		conf.setZonePaintFramePaintConfiguration(zoneFrame);
		SurfacePainterConfiguration.PaintConfiguration zoneName = paint(Paint.Style.FILL, Color.BLACK);
		zoneName.setDimensionPixelSize(800);
		conf.setZoneNamePaintConfiguration(zoneName);

		conf.setNavigationArrow(drawArrow());
		conf.setNavigationPoint(drawPoint());
		return conf;
	}

	private static SurfacePainterConfiguration.PaintConfiguration paint(Paint.Style style, int color) {
		SurfacePainterConfiguration.PaintConfiguration conf = new SurfacePainterConfiguration.PaintConfiguration();
		conf.setStyle(style);
		conf.setColor(color);
		conf.setAntiAlias(true);
		return conf;
	}

	/**
	 * An arrow pointing up, as the painter rotates it clockwise by the user's orientation.
	 */
	private static Bitmap drawArrow() {
		Bitmap bitmap = Bitmap.createBitmap(MARKER_PIXELS, MARKER_PIXELS, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path arrow = new Path();
		arrow.moveTo(MARKER_PIXELS / 2f, 2);
		arrow.lineTo(MARKER_PIXELS - 8, MARKER_PIXELS - 4);
		arrow.lineTo(MARKER_PIXELS / 2f, MARKER_PIXELS * 0.7f);
		arrow.lineTo(8, MARKER_PIXELS - 4);
		arrow.close();
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.rgb(0, 102, 204));
		canvas.drawPath(arrow, fill);
		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(3);
		outline.setColor(Color.WHITE);
		canvas.drawPath(arrow, outline);
		return bitmap;
	}

	/**
	 * A dot for the position when the orientation is unknown.
	 */
	private static Bitmap drawPoint() {
		Bitmap bitmap = Bitmap.createBitmap(MARKER_PIXELS, MARKER_PIXELS, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.WHITE);
		canvas.drawCircle(MARKER_PIXELS / 2f, MARKER_PIXELS / 2f, MARKER_PIXELS / 2f - 1, fill);
		fill.setColor(Color.rgb(0, 102, 204));
		canvas.drawCircle(MARKER_PIXELS / 2f, MARKER_PIXELS / 2f, MARKER_PIXELS / 2f - 8, fill);
		return bitmap;
	}
}
