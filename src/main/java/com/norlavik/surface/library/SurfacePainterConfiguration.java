/*
 * Groups eleven PaintConfiguration slots and four Bitmap slots behind plain getters and setters,
 * none of which is created here, so every slot stays null until something assigns it. Each
 * PaintConfiguration keeps optional drawing values as boxed types, where null means "leave this
 * property alone", and applyTo copies only the non-null values onto a given
 * android.graphics.Paint. Several configurations can therefore be applied to one Paint in turn,
 * each later one overriding only the properties it sets.
 */
package com.norlavik.surface.library;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Holds the icons and Paint configurations used by the surface painter. All the Paint objects are wrapped as
 * PaintConfiguration for easy access and modification.
 */
public class SurfacePainterConfiguration {

	/**
	 * The fields are package-private, so classes in this package can assign them directly as well
	 * as through the public setters.
	 */
	PaintConfiguration zonePaintInnerPaint;
	PaintConfiguration zonePaintFramePaint;
	PaintConfiguration zoneNamePaint;
	PaintConfiguration routingPathPaint;
	PaintConfiguration userPositionCircleInlinePaint;
	PaintConfiguration blackFillPaint;
	PaintConfiguration solidRedFillPaint;
	PaintConfiguration solidFillPaint;
	PaintConfiguration debugTextPaint;
	PaintConfiguration largeCircleOutlinePaint;
	PaintConfiguration noTilePaint;

	/**
	 * The bitmaps are held by reference; the setters only assign them and do nothing else with the
	 * old or new Bitmap.
	 */
	Bitmap navigationArrow;
	Bitmap navigationPoint;
	Bitmap routingStart;
	Bitmap routingEnd;

	/**
	 * Static nested class, so a PaintConfiguration can be created and shared without an enclosing
	 * SurfacePainterConfiguration.
	 */
	public static class PaintConfiguration {
		Paint.Style style;
		/**
		 * Holds a packed ARGB colour int, the form Paint.setColor expects.
		 */
		Integer color;
		/**
		 * applyTo never reads this value; it is only reachable through its getter and setter.
		 */
		Integer dimensionPixelSize;
		Boolean antiAlias;
		Float strokeWidth;
		Float textSize;

		Paint.Cap strokeCap;
		Paint.Join strokeJoin;

		/**
		 * Applies all values that are set to the given paint.
		 */
		public void applyTo(Paint paint) {
			// Each property is checked for null before it is unboxed, which avoids a
			// NullPointerException and leaves the Paint's existing value in place. For example, a
			// configuration with only a colour set, applied to a stroke paint, changes the colour
			// and keeps its style and stroke width.
			if (color != null) {
				paint.setColor(color);
			}
			if (style != null) {
				paint.setStyle(style);
			}
			if (antiAlias != null) {
				paint.setAntiAlias(antiAlias);
			}
			if (strokeWidth != null) {
				paint.setStrokeWidth(strokeWidth);
			}
			if (textSize != null) {
				paint.setTextSize(textSize);
			}
			if (strokeCap != null) {
				paint.setStrokeCap(strokeCap);
			}
			if (strokeJoin != null) {
				paint.setStrokeJoin(strokeJoin);
			}
		}

		/**
		 * The getters return the boxed value, or null when it was never set; a caller that unboxes
		 * it has to check for null first.
		 */
		public Boolean getAntiAlias() {
			return antiAlias;
		}

		public Integer getColor() {
			return color;
		}

		public Integer getDimensionPixelSize() {
			return dimensionPixelSize;
		}

		public Paint.Cap getStrokeCap() {
			return strokeCap;
		}

		public Paint.Join getStrokeJoin() {
			return strokeJoin;
		}

		public Float getStrokeWidth() {
			return strokeWidth;
		}

		public Paint.Style getStyle() {
			return style;
		}

		public Float getTextSize() {
			return textSize;
		}

		/**
		 * Passing null to a setter unsets that property, so the next applyTo leaves the Paint's
		 * value unchanged.
		 */
		public void setAntiAlias(Boolean antiAlias) {
			this.antiAlias = antiAlias;
		}

		public void setColor(Integer color) {
			this.color = color;
		}

		public void setDimensionPixelSize(Integer dimensionPixelSize) {
			this.dimensionPixelSize = dimensionPixelSize;
		}

		public void setStrokeCap(Paint.Cap strokeCap) {
			this.strokeCap = strokeCap;
		}

		public void setStrokeJoin(Paint.Join strokeJoin) {
			this.strokeJoin = strokeJoin;
		}

		public void setStrokeWidth(Float strokeWidth) {
			this.strokeWidth = strokeWidth;
		}

		public void setStyle(Paint.Style style) {
			this.style = style;
		}

		public void setTextSize(Float textSize) {
			this.textSize = textSize;
		}

	}
	/**
	 * These getters return the stored instance itself, so changing the returned PaintConfiguration
	 * changes this configuration directly; they return null until the matching setter has run.
	 */
	public PaintConfiguration getBlackFillPaintConfiguration() {
		return blackFillPaint;
	}

	public PaintConfiguration getDebugTextPaintConfiguration() {
		return debugTextPaint;
	}

	public PaintConfiguration getLargeCircleOutlinePaintConfiguration() {
		return largeCircleOutlinePaint;
	}

	public Bitmap getNavigationArrow() {
		return navigationArrow;
	}

	public Bitmap getNavigationPoint() {
		return navigationPoint;
	}

	public PaintConfiguration getNoTilePaintConfiguration() {
		return noTilePaint;
	}

	public Bitmap getRoutingEnd() {
		return routingEnd;
	}

	public PaintConfiguration getRoutingPathPaintConfiguration() {
		return routingPathPaint;
	}

	public Bitmap getRoutingStart() {
		return routingStart;
	}

	public PaintConfiguration getSolidFillPaintConfiguration() {
		return solidFillPaint;
	}

	public PaintConfiguration getSolidRedFillPaintConfiguration() {
		return solidRedFillPaint;
	}

	public PaintConfiguration getUserPositionCircleInlinePaintConfiguration() {
		return userPositionCircleInlinePaint;
	}

	public PaintConfiguration getZoneNamePaintConfiguration() {
		return zoneNamePaint;
	}

	public PaintConfiguration getZonePaintFramePaintConfiguration() {
		return zonePaintFramePaint;
	}

	public PaintConfiguration getZonePaintInnerPaintConfiguration() {
		return zonePaintInnerPaint;
	}

	/**
	 * Each setter replaces the whole reference. Code that still holds the previous instance keeps
	 * editing that old object, not the new one.
	 */
	public void setBlackFillPaintConfiguration(PaintConfiguration blackFillPaint) {
		this.blackFillPaint = blackFillPaint;
	}

	public void setDebugTextPaintConfiguration(PaintConfiguration debugTextPaint) {
		this.debugTextPaint = debugTextPaint;
	}

	public void setLargeCircleOutlinePaintConfiguration(PaintConfiguration largeCircleOutlinePaint) {
		this.largeCircleOutlinePaint = largeCircleOutlinePaint;
	}

	public void setNavigationArrow(Bitmap navigationArrow) {
		this.navigationArrow = navigationArrow;
	}

	public void setNavigationPoint(Bitmap navigationPoint) {
		this.navigationPoint = navigationPoint;
	}

	public void setNoTilePaintConfiguration(PaintConfiguration noTilePaint) {
		this.noTilePaint = noTilePaint;
	}

	public void setRoutingEnd(Bitmap routingEnd) {
		this.routingEnd = routingEnd;
	}

	public void setRoutingPathPaintConfiguration(PaintConfiguration routingPathPaint) {
		this.routingPathPaint = routingPathPaint;
	}

	public void setRoutingStart(Bitmap routingStart) {
		this.routingStart = routingStart;
	}

	public void setSolidFillPaintConfiguration(PaintConfiguration solidFillPaint) {
		this.solidFillPaint = solidFillPaint;
	}

	public void setSolidRedFillPaintConfiguration(PaintConfiguration solidRedFillPaint) {
		this.solidRedFillPaint = solidRedFillPaint;
	}

	public void setUserPositionCircleInlinePaintConfiguration(PaintConfiguration userPositionCircleInlinePaint) {
		this.userPositionCircleInlinePaint = userPositionCircleInlinePaint;
	}

	public void setZoneNamePaintConfiguration(PaintConfiguration zoneNamePaint) {
		this.zoneNamePaint = zoneNamePaint;
	}

	public void setZonePaintFramePaintConfiguration(PaintConfiguration zonePaintFramePaint) {
		this.zonePaintFramePaint = zonePaintFramePaint;
	}

	public void setZonePaintInnerPaintConfiguration(PaintConfiguration zonePaintInnerPaint) {
		this.zonePaintInnerPaint = zonePaintInnerPaint;
	}
}
