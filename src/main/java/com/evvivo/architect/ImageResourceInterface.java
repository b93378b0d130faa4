package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import java.util.Vector;

/**
 * Script bridge for image resources, exposed under JS_NAME. The native methods are implemented in
 * the architect library. errorLoadingImage and finishedLoadingImage report load results back to
 * the native side.
 */
final class ImageResourceInterface extends ArchitectInterface {
	static final String JS_NAME = "imageResourceInterface";

	private final int maxImgSize;

	static {
		// Loads the native library unless ArchitectView has already done so.
		if (ArchitectView.ISLIBRARYLOADED == false) {
			System.loadLibrary("architect");
		}
	}

	public Vector<Bitmap> bitmaps = new Vector<Bitmap>();


	public ImageResourceInterface(Context context) {
		super(context);

		// 1024 pixels on screens denser than 160 dpi, otherwise 512. For example, 240 dpi gives
		// 1024 and 160 dpi gives 512.
		this.maxImgSize = context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_MEDIUM ? 1024 : 512;
	}

	@Override
	public String getJSName() {
		return JS_NAME;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public int getMaxImgSize() {
		return this.maxImgSize;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native long createImageResource(String url, boolean mustBeFullyLoadedTrigger, boolean onDemand);

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native void setOnLoadedTriggerActive(long id, boolean active);

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native void setOnErrorTriggerActive(long id, boolean active);

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native boolean isLoaded(long id);

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native int getWidth(long id);

	@SuppressWarnings("unused")
	@JavascriptInterface
	public native int getHeight(long id);

	// Native callbacks
	@SuppressWarnings("unused")
	@JavascriptInterface
	public native void errorLoadingImage(long id, String message);

	/**
	 * Callback function to notify the native library about the completed loading of the image with the given ID.
	 *
	 * @param fullyLoadedId The ID of the AugmentedImage
	 * @param bitmap The bitmap
	 * @param cached A boolean indicating whether the asset should be cached
	 * @param onDemand A boolean indicating whether the asset should be managed dynamically
	 * @param width The desired width
	 * @param height The desired height
	 *
	 * @return Whether the file finally was uploaded to the GPU
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public native boolean finishedLoadingImage(long fullyLoadedId, Bitmap bitmap, boolean cached, boolean onDemand, int width, int height);
}
