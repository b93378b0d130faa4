package com.evvivo.tools.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageUtil {

	private static final String TAG = "ImageUtil";
	
	private final static int MAX_FILESIZE = 2000000;
	
	/**
	 * Applies to connecting and to each read of the response.
	 */
	private final static int BITMAP_LOADING_TIMEOUT_MS = 6*1000;
	
	public static final String ASSETS_BASE = "/android_asset/";
	
	/**
	 * Not final: setRetryNotAvailablePic changes it for all later checks.
	 */
	static private long RETRY_NOT_LOADABLE_PIC_TIME_MS = 20*1000;
	/**
	 * Maps each {@link URL} that could not be loaded to a timestamp in milliseconds.
	 */
	public static Map<URL, Long> urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());
	
	public static ImageCacher imageCacher = new ImageCacher();
	
	/**
	 * This indicates that there will be no resizing be done.
	 */
	public static final int RESIZE_MODE_NONE = -1;
	
	/**
	 * Scales the image to the largest size that fits within the maximum width and height.
	 */
	public static final int RESIZE_MODE_MAX_SIZE = 1;
	/**
	 * Scales the image to the smallest size that satisfies the minimum width and height.
	 */
	public static final int RESIZE_MODE_MIN_SIZE = 2;
	
	/**
	 * Keeps the original size if it already lies within the bounds; otherwise scales up to the minimum or down to
	 * the maximum.
	 */
	public static final int RESIZE_MODE_MIN_CHANGE = 3;
	
	/**
	 * Set the time to wait before you have another attempt to load the bitmap.
	 * 
	 * @param milliseconds
	 */
	public static void setRetryNotAvailablePic(final long milliseconds){
		ImageUtil.RETRY_NOT_LOADABLE_PIC_TIME_MS = milliseconds;
	}
	

	/**
	 * Deletes all saved bitmaps.
	 */
	public static void clearImageCache() {
		
		// Both static fields are swapped while the old map's lock is held. Threads that already
		// hold the old map or cacher keep using it.
		synchronized (ImageUtil.urlsNotLoadable) {
			ImageUtil.urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());
			
			if(ImageUtil.imageCacher!=null) {
				imageCacher.clearCach();
			}
			ImageUtil.imageCacher = new ImageCacher();
			
		}
		
	}
	
	/**
	 * Decodes a bitmap from the given drawable resource.
	 * 
	 * @param res
	 * @param pictureResource the resource number of your picture
	 * @param isTrueSize
	 * @return
	 */
	public static Bitmap getBitmapById(Resources res, int pictureResource, boolean isTrueSize) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// if true, scale image after loading with device Density
		opt.inScaled = isTrueSize;
		return BitmapFactory.decodeResource(res, pictureResource, opt);

	}

	
	/**
	 * One buffer shared by all threads; every use is wrapped in synchronized on it, including its
	 * use as decode scratch space.
	 */
	private static byte[] imageBuffer = new byte[16384];
	
	/**
	 * This Method has to be threadsafe.
	 * 
	 * @param context 
	 * 
	 * @param bitmapUrl
	 *            The URL of this picture. Local file URLs that include {@link ImageUtil#ASSETS_BASE} are loaded
	 *            from the asset directory.
	 * @return the loaded bytes, or null if loading failed
	 */
	public static byte[] loadBitmapFromURL(final Context context, final URL bitmapUrl) {
		byte[] bitmapBytes = null;
		URLConnection connection = null;
		boolean isLocalFileNotFromAssetsConnection = false;

		try {
			// Only host-less file URLs containing the asset base are read from assets. Every other
			// URL, including other file URLs, goes through openConnection.
			if (bitmapUrl.toString().contains(ASSETS_BASE) && ImageUtil.isLocalFile(bitmapUrl)) {
				bitmapBytes = getLocalBitmap(context, bitmapUrl.toString());
				isLocalFileNotFromAssetsConnection = false;
			} else {
				connection = bitmapUrl.openConnection();
				connection.setConnectTimeout(BITMAP_LOADING_TIMEOUT_MS);
				connection.setReadTimeout(BITMAP_LOADING_TIMEOUT_MS);
				connection.setUseCaches(false);
				// The header is -1 when the size is unknown, so it can only reject early. The
				// running total below enforces the limit on the real body.
				final int contentLength = connection.getContentLength();
				if (contentLength > MAX_FILESIZE) {
					throw new IOException("File exceeded max filesize");
				}
				// the content length is -1 if the server does not send it
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(contentLength, 0));
				final InputStream istream = connection.getInputStream();
				try {
					synchronized (imageBuffer) {
						int read = 0;
						int total = 0;
						while ((read = istream.read(imageBuffer)) != -1) {
							total += read;
							if (total > MAX_FILESIZE) {
								throw new IOException("File exceeded max filesize");
							}
							baos.write(imageBuffer, 0, read);
						}
					}
				} finally {
					istream.close();
				}
				bitmapBytes = baos.toByteArray();
			}
		} catch (OutOfMemoryError e) {
			bitmapBytes = null;
		} catch (Exception e) {
		} finally {
			if (connection != null && connection instanceof HttpURLConnection && isLocalFileNotFromAssetsConnection == false)
				((HttpURLConnection) connection).disconnect();
		}

		return bitmapBytes;
	}

	private static byte[] getLocalBitmap(final Context c, final String bitmapUrlAsString)
			throws IOException {
		String path4local;
		if (bitmapUrlAsString.contains(ASSETS_BASE)) {
			path4local = bitmapUrlAsString.substring(bitmapUrlAsString.indexOf(ASSETS_BASE)
					+ ASSETS_BASE.length());
		} else {
			path4local = bitmapUrlAsString;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		final InputStream istream = c.getAssets().open(path4local);
		int read = 0;
		try {
			synchronized (imageBuffer) {
				while ((read = istream.read(imageBuffer)) != -1) {
					baos.write(imageBuffer, 0, read);
				}
			}
		} finally {
			istream.close();
		}
		return baos.toByteArray();
	}

	/**
	 * 
	 * Check if the URL points to the local file system.
	 *
	 * @param url
	 * @return true if the url is a file URL without a host.
	 */
	public static boolean isLocalFile(URL url) {
		final String type = url.getProtocol();

		return ("file".equalsIgnoreCase(type) && !ImageUtil.hasHost(url));

	}

	/**
	 * 
	 * Check if the host part of an URL is longer than 0 character
	 * 
	 * @param url
	 *            the complete target Url
	 * @return true if the Url has a host part.
	 */
	public static boolean hasHost(final URL url) {
		final String host = url.getHost();
		return (host != null && !"".equals(host));
	}

	/**
	 * This method loads a bitmap over http or from a content resource and returns it.
	 * 
	 * @param bitmapuri
	 *            URI of the bitmap source
	 * @return the bitmap, or null if it could not be loaded
	 */
	public static Bitmap getBitmapFromUri(final Context context, final String bitmapuri) {
		Bitmap image = null;
		InputStream inStream = null;
		HttpURLConnection conn = null;
		final Uri uri = Uri.parse(bitmapuri);

		try {
			// Only the exact scheme "http" takes the network path. Any other scheme is passed to
			// the content resolver.
			if (uri != null && uri.getScheme() != null && uri.getScheme().equals("http")) {

				try {
					conn = (HttpURLConnection) new URL(bitmapuri).openConnection();
					conn.setDoInput(true);
					conn.connect();
					inStream = conn.getInputStream();

					image = BitmapFactory.decodeStream(inStream);

				} finally {

					if (inStream != null) {
						try {
							inStream.close();
						} catch (final Exception ignored) {
						}
					}
					if (conn != null) {

						try {
							conn.disconnect();
						} catch (final Exception ignored) {
						}
					}
				}
			} else {

				image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return image;
	}

	/**
	 * Draws the bitmap of an external resource centered onto the given marker bitmap.
	 * 
	 * @param markerBitmap
	 * @param bitmapresource
	 * @param isHighLight
	 * @param c
	 * @param loadingId
	 * @return Bitmap the marker bitmap
	 */
	public static Bitmap getMarkerFromExternalResource(final Bitmap markerBitmap,
			final String bitmapresource, final boolean isHighLight, final Context c,
			final Object loadingId) {
		Bitmap drawableicon = null;

		drawableicon = getBitmapFromResource(c, bitmapresource);

		if (drawableicon != null) {
			final int w = (markerBitmap.getWidth() - drawableicon.getWidth()) / 2;
			final int h = (markerBitmap.getHeight() - drawableicon.getHeight()) / 2;

			Canvas canvas = new Canvas(markerBitmap);
			/*
			 * Density 0 disables density scaling while drawing
			 */
			canvas.setDensity(Bitmap.DENSITY_NONE);
			canvas.drawBitmap(drawableicon, w, h, new Paint());
		}

		return markerBitmap;
	}

	/**
	 * bitmapresource is a full resource name such as "pkg:drawable/name". The package is the text
	 * before the first colon. The drawable must be a BitmapDrawable, or the cast throws.
	 */
	public static Bitmap getBitmapFromResource(final Context c, final String bitmapresource) {
		Bitmap drawableicon = null;
		final String packagename = bitmapresource.split(":")[0];
		Drawable dawable;
		try {
			final int id = c.getPackageManager()
					.getResourcesForApplication(packagename)
					.getIdentifier(bitmapresource, null, null);

			dawable = c.getPackageManager().getDrawable(packagename, id, null);
			// No drawable is found for an unknown name, whose identifier is 0.
			if (dawable != null) {
				BitmapDrawable bd = (BitmapDrawable) dawable;
				drawableicon = bd.getBitmap();
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return drawableicon;
	}

	/**
	 * Resize a bitmap to a new width an a new height.<br>
	 * This method resize without keeping the aspect ratio.
	 * 
	 * @param bitmap
	 * @param newBitmapConfig
	 * @param newWidth
	 * @param newHeight
	 */
	public static Bitmap resize(final Bitmap bitmap, final Bitmap.Config newBitmapConfig, final int newWidth, final int newHeight) {
		Bitmap resultBitmap = null;
		// Returns null for a null bitmap, a non-positive size, or when no config is given and the
		// bitmap reports none.
		if (bitmap != null && (newWidth > 0) && (newHeight > 0)) {

			final Bitmap.Config newConfig;
			if (newBitmapConfig == null) {
				newConfig = bitmap.getConfig();
			}
			else {
				newConfig = newBitmapConfig;
			}

			if (newConfig != null) {
				resultBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

				if (resultBitmap != null) {
					// The copy yields a mutable bitmap in the requested config.
					resultBitmap = resultBitmap.copy(newConfig, true);
				}
			}
		}
		return resultBitmap;
	}

	/**
	 * Resize a bitmap to fit the given bounds according to the given mode.<br>
	 * The bitmap is returned unchanged if its size does not change.
	 * 
	 * @param bitmap
	 * @param desiredMinWidth
	 * @param desiredMinHeight
	 * @param desiredMaxWidth
	 * @param desiredMaxHeight
	 * @param keepAspectRatio
	 * @param mode
	 */
	public static Bitmap resize(	final Bitmap bitmap,
												final int desiredMinWidth,
												final int desiredMinHeight,
												final int desiredMaxWidth,
												final int desiredMaxHeight,
												final boolean keepAspectRatio,
												final int mode) {
		Bitmap newBitmap;
		if (bitmap == null) {
			newBitmap = null;
		}
		else {
			int[] newRes = calculateNewImageSize(bitmap, desiredMinWidth, desiredMinHeight, desiredMaxWidth, desiredMaxHeight, keepAspectRatio, mode);
			int newWidth = newRes[0];
			int newHeight = newRes[1];
			
			// May return the very same instance, so callers must not recycle the input while still
			// using the result.
			if(newWidth==bitmap.getWidth() && newHeight==bitmap.getHeight()){
				newBitmap= bitmap;
			}else{
				newBitmap = resize(bitmap, null, newWidth, newHeight);
			}
		}
		return newBitmap;
	}

	/**
	 * Resize a {@link Drawable} to the new size.
	 * 
	 * @param drawable
	 * @param newBitmapConfig
	 * @param desiredMinWidth
	 *            desired size (may be also smaller or bigger than actual size).<br>
	 *            All allowed values: <br>
	 *            (int)x | x >= 0 && x <= maxWidth<br>
	 *            example: 120<br>
	 *            Default Value: 0
	 * @param desiredMinHeight
	 *            desired size (may be also smaller or bigger than actual size)<br>
	 *            All allowed values: <br>
	 *            (int)x | x >= 0 && x <= maxHeight<br>
	 *            example: 40<br>
	 *            Default Value: 0
	 * @param desiredMaxWidth
	 *            desired size (may be also smaller smaller or bigger than actual size).<br>
	 *            All allowed values: <br>
	 *            (int)x | x >= minWidth<br>
	 *            example: 120<br>
	 *            Default Value: {@link Integer#MAX_VALUE}
	 * @param desiredMaxHeight
	 *            desired size (may be also smaller or bigger than actual size)<br>
	 *            All allowed values: <br>
	 *            (int)x | x >= minHeight<br>
	 *            example: 40<br>
	 *            Default Value: {@link Integer#MAX_VALUE}
	 * @param keepAspectRatio
	 *            indicates whether the aspect ratio of the icon should be kept during
	 *            the resize-process. If this is set to true not all images will be resized to the maxWidth and
	 *            maxHeight
	 * @param mode
	 *            The {@link ImageUtil#RESIZE_MODE_MAX_SIZE} is suitable for pictures which need to be as clear as
	 *            possible but keeping the aspect ratio is necessary.<br>
	 *            The {@link ImageUtil#RESIZE_MODE_MIN_SIZE} is suitable for pictures which do not need to be as clear
	 *            as possible but keeping in mind not to use to much memory.<br>
	 *            The {@link ImageUtil#RESIZE_MODE_MIN_CHANGE} is suitable for pictures which often need to be resized.<br>
	 *            To use no scaling choose {@link ImageUtil#RESIZE_MODE_NONE}
	 * @return Bitmap the resized Bitmap
	 */
	public static Bitmap resize(	final Drawable drawable,
												final Bitmap.Config newBitmapConfig,
												final int desiredMinWidth,
												final int desiredMinHeight,
												final int desiredMaxWidth,
												final int desiredMaxHeight,
												final boolean keepAspectRatio,
												final int mode) {
		int[] newRes = calculateNewImageSize(drawable, desiredMinWidth, desiredMinHeight, desiredMaxWidth, desiredMaxHeight, keepAspectRatio, mode);
		final int newWidth = newRes[0];
		final int newHeight = newRes[1];

		// This permanently changes the intrinsic size of the caller's PaintDrawable.
		if (drawable instanceof PaintDrawable) {
			final PaintDrawable painter = (PaintDrawable) drawable;
			painter.setIntrinsicWidth(newWidth);
			painter.setIntrinsicHeight(newHeight);
		}
		final Bitmap.Config newConfig;
		if (newBitmapConfig == null) {
			// Keeps an alpha channel unless the drawable is fully opaque, where RGB_565 halves the
			// memory.
			if (drawable.getOpacity() != PixelFormat.OPAQUE) {
				newConfig = Bitmap.Config.ARGB_8888;
			} else {
				newConfig = Bitmap.Config.RGB_565;
			}
		} else {
			newConfig = newBitmapConfig;
		}
		final Bitmap thumb = Bitmap.createBitmap(	newWidth, newHeight, newConfig);
		final Canvas canvas = new Canvas(thumb);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

		// Draw thumbnail to canvas
		Rect oldBounds = new Rect();
		// The bounds are restored afterwards, because the drawable may be drawn elsewhere with its
		// own bounds.
		oldBounds.set(drawable.getBounds());
		drawable.setBounds(0, 0, newWidth, newHeight);
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		return thumb;
	}

	
	private static int[] calculateNewImageSize( Object bitmapOrDrawable,
															final int desiredMinWidth,
															final int desiredMinHeight,
															final int desiredMaxWidth,
															final int desiredMaxHeight,
															final boolean keepAspectRatio,
															final int mode) {
		int oldWidth = -1;
		int oldHeight = -1;
		if (bitmapOrDrawable instanceof Bitmap) {
			oldWidth = ((Bitmap) bitmapOrDrawable).getWidth();
			oldHeight = ((Bitmap) bitmapOrDrawable).getHeight();
		} else if (bitmapOrDrawable instanceof Drawable) {
			oldWidth = ((Drawable) bitmapOrDrawable).getIntrinsicWidth();
			oldHeight = ((Drawable) bitmapOrDrawable).getIntrinsicHeight();
		} else if (bitmapOrDrawable instanceof byte[]) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Decodes only the header. Undecodable bytes leave the size at -1.
			BitmapFactory.decodeByteArray(((byte[])bitmapOrDrawable), 0, ((byte[])bitmapOrDrawable).length, opt);
			oldWidth = opt.outWidth;
			oldHeight = opt.outHeight;
		} else {
			throw new IllegalArgumentException(
					"The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");
		}

		int[] returnValue = null;
		if (mode == RESIZE_MODE_NONE) {
			returnValue = new int[] { oldWidth, oldHeight };
		} else {
			/*
			 * new dimensions
			 */
			final int newWidth, newHeight;
			/*
			 * dimension constraints
			 */
			final int minWidth, minHeight;
			final int maxWidth, maxHeight;

			/*
			 * Calculate boundaries (0 and Integer.MAX_VALUE will always be respected)
			 */
			if (desiredMinWidth < 0) {
				minWidth = 0;
			} else {
				minWidth = desiredMinWidth;
			}
			if (desiredMinHeight < 0) {
				minHeight = 0;
			} else {
				minHeight = desiredMinHeight;
			}
			if (desiredMaxWidth <= 0) {
				maxWidth = Integer.MAX_VALUE;
			} else {
				maxWidth = desiredMaxWidth;
			}
			if (desiredMaxHeight <= 0) {
				maxHeight = Integer.MAX_VALUE;
			} else {
				maxHeight = desiredMaxHeight;
			}


			/*
			 * Calc the factors how to scale to get desired sizes
			 */
			final float facWmin = (float) minWidth / (float) oldWidth;
			final float facHmin = (float) minHeight / (float) oldHeight;
			final float facMin = Math.max(facWmin, facHmin);
			final float facWmax = (float) maxWidth / (float) oldWidth;
			final float facHmax = (float) maxHeight / (float) oldHeight;
			final float facMax = Math.min(facWmax, facHmax);
			final float facW, facH;

			if (mode == RESIZE_MODE_MIN_CHANGE && facMin <= 1f && facMax >= 1f) {
				/*
				 * we should not scale bigger and min and max does not force us, do not resize
				 */
				returnValue = new int[] { oldWidth, oldHeight };
			} else {
				// Throws when the bounds cannot all be met. With the aspect ratio kept, the
				// largest minimum factor must not exceed the smallest maximum factor.
				if (facMin > facMax && keepAspectRatio || facWmin > facWmax || facHmin > facHmax) {
					throw new IllegalArgumentException("The Given Bitmap(" + oldWidth + ", "
							+ oldHeight + ") cant be resized to be conform with min(" + minWidth
							+ ", " + minHeight + ") and max(" + maxWidth + "," + maxHeight
							+ ") and keepAspactRatio: " + keepAspectRatio);
				}
				switch (mode) {
					case RESIZE_MODE_MAX_SIZE:
						if (keepAspectRatio) {
							facH = facMax;
							facW = facMax;
						} else {
							facW = facWmax;
							facH = facHmax;
						}
						break;
					case RESIZE_MODE_MIN_SIZE:
						if (keepAspectRatio) {
							facH = facMin;
							facW = facMin;
						} else {
							facW = facWmin;
							facH = facHmin;
						}
						break;
					case RESIZE_MODE_MIN_CHANGE:

						// Scales up only when a minimum forces it. Otherwise it uses the maximum
						// factor, which is at most 1 here because the no-change case was excluded
						// above.
						if (keepAspectRatio) {
							if (facMin > 1f) {
								facW = facH = facMin;
							} else {
								facW = facH = facMax;
							}
						} else {
							if (facWmin > 1f) {
								facW = facWmin;
							} else {
								facW = facWmax;
							}
							if (facHmin > 1f) {
								facH = facHmin;
							} else {
								facH = facHmax;
							}
						}
						break;
					default:
						throw new IllegalArgumentException(
								"The parameter 'mode' ("
										+ mode
										+ ") for the Funktion ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
				}
				// The cast truncates: 100 * 0.333 gives 33, not 34.
				newWidth = (int) (oldWidth * facW);
				newHeight = (int) (oldHeight * facH);

				returnValue = new int[] { newWidth, newHeight };
			}

		}
		return returnValue;
	}
	
	/**
	 * Method to help you, if you want to use density off pixels (dp) instead of device depended pixels (px).
	 * @param ctx
	 * @param dp
	 * @return
	 */
	public static int dpToPixel(final Context ctx, final int dp) {
		final float density = ctx.getResources().getDisplayMetrics().density;
		// Truncates: 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4 (4.5 truncated).
		return (int) (dp * density);
	}
	
	public static void removeClearedImages(){
		ImageUtil.imageCacher.removeClearedImages();
	}

	/**
	 * Checks whether enough time has passed to retry loading a URL stored in {@link #urlsNotLoadable}.<br>
	 * If so, the URL is removed from the {@link Map}.
	 * 
	 * @param targetURL
	 */
	static boolean shouldRetryNonAvailablePic(final URL targetURL) {

		// The URL must be in the map, because a missing entry unboxes null and throws. Removing it
		// on retry means the next failure records a fresh timestamp.
		final Long timestamp = urlsNotLoadable.get(targetURL);
		boolean retry;
		if ( System.currentTimeMillis() > timestamp + RETRY_NOT_LOADABLE_PIC_TIME_MS ) {
			ImageUtil.urlsNotLoadable.remove(targetURL);
			retry = true; 
		} else {
			retry = false;
		}
		return retry;
	}
	
	public static Bitmap resize (	final byte[] bitmapBytes,
			final Bitmap.Config newConfig,
			final int desiredMinWidth,
			final int desiredMinHeight,
			final int desiredMaxWidth,
			final int desiredMaxHeight,
			final boolean keepAspectRatio,
			final int mode,
			final int deviceDensity) {
		Bitmap bitmap;
		
		if(bitmapBytes == null || bitmapBytes.length == 0) {
			bitmap = null;
		} else {
			
			int [] newSizes = calculateNewImageSize(bitmapBytes, desiredMinWidth, desiredMinHeight, desiredMaxWidth, desiredMaxHeight, keepAspectRatio, mode);

			final int newWidth = newSizes[0];
			final int newHeight = newSizes[1];
	        
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, opt);
			// Sets the densities so the decoder scales by inTargetDensity / inDensity. Example:
			// 100x50 to 32x16 at 320 dpi gives inDensity = 100*320/32 = 1000, a scale of 0.32. The
			// new width and height must be positive, or the division throws.
			if(opt.outWidth*newHeight > opt.outHeight*newWidth){
				opt.inDensity = opt.outHeight*deviceDensity / newHeight;
				opt.inTargetDensity = deviceDensity;
			}else{
				opt.inDensity = opt.outWidth*deviceDensity / newWidth;
				opt.inTargetDensity = deviceDensity;
			}
			opt.inScaled = true;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = newConfig;
			opt.inTempStorage = imageBuffer;
			
			// Decoding uses imageBuffer as temp storage, so it must hold the same lock as the
			// loaders.
			synchronized (imageBuffer) {
				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapBytes),null, opt);
			}
			
			// The decoder may ignore the preferred config, so the copy enforces it.
			if(bitmap != null && (newConfig != null && bitmap.getConfig() != newConfig)) {
				bitmap = bitmap.copy(newConfig, true);
			}
		}
				
		return bitmap;
	}
	
}
