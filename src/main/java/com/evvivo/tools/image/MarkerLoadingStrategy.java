/*
 * Turns downloaded image bytes into a marker bitmap by fitting the image within 32 by 32 pixels
 * and drawing it onto a mutable copy of a marker drawable, slightly above centre. Strategies with
 * the same highlight flag and resource id are equal and hash alike.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.evvivo.tools.HashCodeUtil;

public class MarkerLoadingStrategy extends ImageLoadingStrategy {

	private final boolean isHighlighted;
	/**
	 * Computed once in the constructor from the highlight flag and the marker resource id.
	 */
	private final int hashCode;
	private final int resId;
	
	public MarkerLoadingStrategy(boolean isHighlighted, int resId) {
		this.isHighlighted = isHighlighted;
		int result = 23;
		result = HashCodeUtil.hash(result, this.isHighlighted);
		result = HashCodeUtil.hash(result, resId);
		this.hashCode = result;
		this.resId = resId;
	}
	
	@Override
	public Bitmap modifyBitmapAfterLoading(final Context c, final byte[] bitmapBytes) {
		Bitmap result;
		if(bitmapBytes == null) {
			result = null;
		} else {
	
			// Keeps aspect ratio at the largest size within 32 by 32; a 64 by 128 image gets
			// factor min(32/64, 32/128) = 0.25 and becomes 16 by 32.
			Bitmap bitmap = ImageUtil.resize(bitmapBytes, Bitmap.Config.ARGB_8888, 0, 0, 32, 32, true, ImageUtil.RESIZE_MODE_MAX_SIZE, c.getResources().getDisplayMetrics().densityDpi);
			
			if(bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
				// Loaded without density scaling, then copied because a Canvas needs a mutable
				// bitmap.
				final Bitmap marker = ImageUtil.getBitmapById(c.getResources(), resId, false );
				result = marker.copy(Bitmap.Config.ARGB_8888, true);
				if(result != null && result.getWidth() > 0 && result.getHeight() > 0) { 
					final int w = (result.getWidth() - bitmap.getWidth()) / 2;
					final int h = (result.getHeight() - bitmap.getHeight()) / 2;
					// Scaling the top offset lifts the icon; on a 48 by 64 marker, a 32 by 32 icon
					// gets w 8 and h 16, so it lands at (8, 13).
					final double yCorrection = 0.85;
					
					Canvas canvas = new Canvas(result);
					/* Density 0 disables density scaling while drawing */
					canvas.setDensity(Bitmap.DENSITY_NONE);
					canvas.drawBitmap(	bitmap,
										w,
										(int)(h * yCorrection ),
										new Paint());
					result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		}                          
		return result;
	}

	
	

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if(this == obj) {
			result = true;
		} else if(obj == null) {
			result = false;
		} else {
			if(!(obj instanceof MarkerLoadingStrategy )){
				result = false;
			} else {
				MarkerLoadingStrategy otherStrategy = (MarkerLoadingStrategy) obj;
				// Compares the two fields the cached hash came from, keeping equals and hashCode
				// consistent.
				if(this.isHighlighted == otherStrategy.isHighlighted && this.resId == otherStrategy.resId) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	

}
