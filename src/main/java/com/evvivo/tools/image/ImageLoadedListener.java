package com.evvivo.tools.image;

import android.graphics.Bitmap;

/**
 * Receives the outcome of an image request. loadingId is the id the request was made with.
 */
public interface ImageLoadedListener {

	public abstract void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap image);

	public abstract void timeOut(ImageIdentifier iid, Object loadingId);

	public abstract void failure(Exception e, ImageIdentifier iid, Object loadingId);
}
