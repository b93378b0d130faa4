package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.evvivo.tools.HashCodeUtil;

/**
 * Turns downloaded bytes into a Bitmap. Instances are part of ImageIdentifier and so of the cache
 * key, so they need value-based equals and hashCode.
 */
public abstract class ImageLoadingStrategy {
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with no further modifying an loaded Bitmap<br>
	 * <i>Image size:</i> original size <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_NORMAL = 0;
	
	/**
	 * instance of {@link MarkerLoadingStrategy}<br>
	 * only supported by {@link #instance(Context, int, int)}
	 */
	public static final int TYPE_MARKER = 1;
	
	/**
	 * instance of {@link MarkerLoadingStrategy} for selected markers<br>
	 * only supported by {@link #instance(Context, int, int)}
	 */
	public static final int TYPE_MARKER_SELECTED = 2;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with icon settings<br>
	 * <i>Image size:</i> at most (20x20)dp <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_ICON = 3;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with logo settings<br>
	 * <i>Image size:</i> at most (72x72)dp <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_LOGO = 4;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with the settings for thumbnails<br>
	 * <i>Image size:</i> at most (72x72)dp <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_THUMBNAIL = 5;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with the settings for icons on the dashboard<br>
	 * <i>Image size:</i> at most the system app icon size <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_DASHBOARD_ICON = 6;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with the settings for marker icons on the map<br>
	 * <i>Image size:</i> at most (18x18)dp <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_MAP_MARKER_ICON = 7;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with the settings for profile icons on the dashboard<br>
	 * <i>Image size:</i> at most the system app icon size <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_DASHBOARD_ICON_MYWORLD_PROFILE = 8;
	
	/**
	 * instance of {@link ModifieLoadedBitmapStrategy} with no further modifying an loaded Bitmap<br>
	 * <i>Image size:</i> original size <br>
	 * <i>colordepth:</i> ARGB 32 BIT (A8R8G8B8), dpi of device
	 */
	public static final int TYPE_ARGB_ARCHITECT = 2001;
	
	
	/**
	 * creates a new instance of an {@link ImageLoadingStrategy} for markers
	 * 
	 * @param context the context in which the loading would occur
	 * @param type the type of the image, this parameter is used to define the strategy
	 * @param markerResId the drawable resource of the marker the image is drawn on
	 * @return a new instance of the corresponding {@link ImageLoadingStrategy}
	 * @throws IllegalArgumentException
	 *             if type is not supported
	 */
	public static ImageLoadingStrategy instance(Context context, int type, int markerResId) {
		// Accepts only the marker types. Context is not used here, and every other type throws.
		ImageLoadingStrategy ils;
		/* create real new ils */
		switch (type) {
		case TYPE_MARKER:
			ils = new MarkerLoadingStrategy(false, markerResId);
			break;
		case TYPE_MARKER_SELECTED:
			ils = new MarkerLoadingStrategy(true, markerResId);
			break;
			
		default:
			throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}

		return ils; 
	}
	
	/**
	 * creates a new instance of an {@link ImageLoadingStrategy}
	 * 
	 * @param context the context in which the loading would occur, used to retrieve the scaling factor on every call
	 * @param type the type of the image, this parameter is used to define the strategy
	 * @return a new instance of the corresponding {@link ImageLoadingStrategy}
	 * @throws IllegalArgumentException
	 *             if type is not supported
	 */
	public static ImageLoadingStrategy instance(Context context, int type) {
		ImageLoadingStrategy ils;
		// Converts dp to pixels. Example: density 1.5 gives Math.round(20 * 1.5) = 30 px for an
		// icon.
		float scalingFactor = context.getResources().getDisplayMetrics().density;
		/* create real new ils */
		switch (type) {
		case TYPE_NORMAL:
			// TYPE_NORMAL and TYPE_ARGB_ARCHITECT build equal strategies, so they share cache
			// entries for the same URL.
			ils = new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
			break;
		case TYPE_ARGB_ARCHITECT:
			ils = new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
			break;
		case TYPE_ICON:
			// At most a 20dp square. Example: density 2.0 gives 40x40 px.
			ils = new ModifieLoadedBitmapStrategy(0, 0, Math.round(20*scalingFactor), Math.round(20*scalingFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			break;
		case TYPE_LOGO:
			// Logos and thumbnails use identical settings, so they share cache entries for the
			// same URL.
			ils = new ModifieLoadedBitmapStrategy(0, 0, Math.round(72*scalingFactor), Math.round(72*scalingFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			break;
		case TYPE_THUMBNAIL:
			ils = new ModifieLoadedBitmapStrategy(0, 0, Math.round(72*scalingFactor), Math.round(72*scalingFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			break;
		case TYPE_DASHBOARD_ICON:
			// getDimension already returns pixels, and the cast truncates. Example: 72.6 becomes
			// 72.
			final int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
			ils = new ModifieLoadedBitmapStrategy(0, 0, iconSize, iconSize, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			break;
		case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE:
			// Same settings as TYPE_DASHBOARD_ICON, so the two types share cache entries.
			final int iconSize2 = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
			ils = new ModifieLoadedBitmapStrategy(0, 0, iconSize2, iconSize2, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			break;
		case TYPE_MAP_MARKER_ICON:
			// Scaled to fit an 18dp square. Example: density 1.5 gives Math.round(27.0) =
			// 27 px.
			ils = new ModifieLoadedBitmapStrategy(0, 0, Math.round(18*scalingFactor), Math.round(18*scalingFactor), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			break;
		default:
			// TYPE_MARKER and TYPE_MARKER_SELECTED end up here as well; they are only accepted by
			// the three-argument overload.
			throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}

		return ils; 
	}
	
	/**
	 * an implementation of the {@link ImageLoadingStrategy} that only does modification to the {@link Bitmap}<br>
	 * The loaded data is decoded and resized with the given constraints<br>
	 * <br>
	 * returns <code>null</code> if no data was loaded
	 *
	 */
	public static class ModifieLoadedBitmapStrategy extends  ImageLoadingStrategy{
		
		/** the minimum width the bitmap has to scaled to */
		private final int minWidth;
		/** the minimum height the bitmap has to be scaled to */
		private final int minHeight;
		/** the maximum width the bitmap has to be scaled to */
		private final int maxWidth;
		/** the maximum height the bitmap has to scaled to */
		private final int maxHeight;
		/** the config the bitmap is converted to while loading */
		private final Bitmap.Config bitmapConfig;
		/** the resize method used to scale the bitmap */
		private final int resizeMethod;
		/** true if the aspect ratio of the bitmap has to be kept while scaling, false else */
		private final boolean keepAspectRatio;
		/** cached hash code */
		private final int hashCode;
		
		/**
		 * creates a new {@link ModifieLoadedBitmapStrategy}
		 * 
		 * @param minWidth
		 *            the minimum width the bitmap has to be scaled to
		 * @param minHeight
		 *            the minimum height the bitmap has to be scaled to
		 * @param maxWidth
		 *            the maximum width the bitmap has to be scaled to
		 * @param maxHeight
		 *            the maximum height the bitmap has to be scaled to
		 * @param bitmapConfig
		 *            the config the bitmap is converted to while loading
		 * @param resizeMethod
		 *            the resize method used to scale the bitmap
		 * @param keepAspectRatio
		 *            <code>true</code> if you want to keep the aspect ratio, <code>false</code> else
		 */
		public ModifieLoadedBitmapStrategy(int minWidth, int minHeight, int maxWidth, int maxHeight, Bitmap.Config bitmapConfig, int resizeMethod, boolean keepAspectRatio) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.bitmapConfig = bitmapConfig;
			this.resizeMethod = resizeMethod;
			this.keepAspectRatio = keepAspectRatio;
			// Chains every constructor value, so equal settings always give equal hashes. It is
			// computed once because all fields are final.
			int result = 23;
			result = HashCodeUtil.hash(result, this.minWidth);
			result = HashCodeUtil.hash(result, this.minHeight);
			result = HashCodeUtil.hash(result, this.maxWidth);
			result = HashCodeUtil.hash(result, this.maxHeight);
			result = HashCodeUtil.hash(result, this.bitmapConfig);
			result = HashCodeUtil.hash(result, this.resizeMethod);
			result = HashCodeUtil.hash(result, this.keepAspectRatio);
			this.hashCode = result;
		}
		
		@Override
		public Bitmap modifyBitmapAfterLoading(Context context, byte[] data) {
			// Null data gives a null bitmap, which AsyncImageLoader records as a failed URL. The
			// device densityDpi is passed on for resizing.
			return (data != null) ? ImageUtil.resize(data, bitmapConfig, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, resizeMethod, context.getResources().getDisplayMetrics().densityDpi) : null;
		}

		/**
		 * only the modification values are taken into account<br>
		 * these are all values given to the constructor
		 */
		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (!(obj instanceof ModifieLoadedBitmapStrategy)) {
				return false;
			} else {
				ModifieLoadedBitmapStrategy other = (ModifieLoadedBitmapStrategy) obj;
				if (hashCode != other.hashCode) {
					return false;
				} else {
					return minWidth == other.minWidth && minHeight == other.minHeight && maxWidth == other.maxWidth
							&& maxHeight == other.maxHeight && bitmapConfig == other.bitmapConfig
							&& resizeMethod == other.resizeMethod && keepAspectRatio == other.keepAspectRatio;
				}
			}
		}
		
	}
	
	
	/**
	 * modify the loaded {@link Bitmap}<br>
	 * This method turns the loaded data into a {@link Bitmap} and may modify it to match some requirements, like
	 * resizing on loading to save space
	 * 
	 * @param context
	 *            the context of the request to get further information like display density
	 * @param data
	 *            the data that was loaded to be morphed into a bitmap
	 * @return the bitmap representation of the given byte[], may be <code>null</code> and is modified according to the
	 *         {@link ImageLoadingStrategy} implementation 
	 */
	public abstract Bitmap modifyBitmapAfterLoading(Context context, byte[] data);

	
}
