package com.evvivo.tools.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * holds Images in the Working memory to speed up the image loading<br>
 * 
 */
/* package */class ImageCacher {

	/** TAG for LOGCAT */
	public static final String TAG = "ImageCacher";
	/** {@link ConcurrentMap} containing the cached {@link Bitmap}s to prevent useless calls and concurrent loading */
	private final ConcurrentMap<ImageIdentifier, SoftReference<Bitmap>> iid2CachedBitmap = new ConcurrentHashMap<ImageIdentifier, SoftReference<Bitmap>>();

	/**
	 * get an image from cache
	 * 
	 * @param iro
	 *            the {@link ImageRequestObject} to check for
	 * @return the cached {@link Bitmap} or <code>null</code>
	 */
	public Bitmap getImage(ImageRequestObject iro) {
		return getImage(iro.iid);
	}

	/**
	 * get an image from cache
	 * 
	 * @param iid
	 *            the {@link ImageIdentifier} to check for
	 * @return the cached {@link Bitmap} or <code>null</code>
	 */
	public Bitmap getImage(ImageIdentifier iid) {
		// Soft references let the GC clear bitmaps under memory pressure, so an entry may exist
		// and still give null.
		SoftReference<Bitmap> srBitmap = iid2CachedBitmap.get(iid);
		Bitmap bm;
		if (srBitmap != null) {
			bm = srBitmap.get();
		} else {
			iid2CachedBitmap.remove(iid);
			bm = null;
		}
		return bm;
	}

	/**
	 * cache the given image with the given {@link ImageRequestObject}
	 * 
	 * @param iro
	 *            the {@link ImageRequestObject} that requested the given image
	 * @param b
	 *            the image
	 */
	public void addImage(ImageRequestObject iro, Bitmap b) {
		addImage(iro.iid, b);
	}

	/**
	 * cache the given image with the given {@link ImageIdentifier}
	 * 
	 * @param iid
	 *            the {@link ImageIdentifier} of the image
	 * @param b
	 *            the image
	 */
	public void addImage(ImageIdentifier iid, Bitmap b) {

		// A cleared entry is removed first so the putIfAbsent below can replace it.
		if (iid2CachedBitmap.get(iid) != null && iid2CachedBitmap.get(iid).get() == null) {
			iid2CachedBitmap.remove(iid);
		}

		// A live cached bitmap wins, and b is then not stored.
		iid2CachedBitmap.putIfAbsent(iid, new SoftReference<Bitmap>(b));
	}

	/**
	 * clear the cache
	 */
	public void clearCach() {
		iid2CachedBitmap.clear();
	}

	/**
	 * removes all cache entries whose bitmap is no longer referenced
	 */
	public void removeClearedImages() {
		// The ConcurrentHashMap iterator allows remove while iterating.
		for (Iterator<ImageIdentifier> iterator = iid2CachedBitmap.keySet().iterator(); iterator.hasNext();) {
			ImageIdentifier iid = iterator.next();

			SoftReference<Bitmap> srBitmap = iid2CachedBitmap.get(iid);
			if (srBitmap == null || srBitmap.get() == null) {
				iterator.remove();
			}
		}

	}
}
