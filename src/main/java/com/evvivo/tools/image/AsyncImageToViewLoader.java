package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.URL;

/**
 * imageLoader to directly fill an imageView with an image<br>
 * This class creates an imageloader using the {@link AsyncImageLoader} to load images asynchronously and cares that the
 * {@link ImageView} that should be set with the loaded image is set when it is loaded
 * 
 */
public class AsyncImageToViewLoader implements ImageLoadedListener {

	/** the {@link ImageView} that should be used to display the loaded image */
	private final ImageView iv;
	/**
	 * <code>null</code> if no animation should be played after image is loaded or the animation that should be played
	 * when the image has finished loading
	 */
	private final Animation animation;

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl) {
		// The cast is needed because a bare null would be ambiguous between the Animation and
		// ImageLoadingStrategy overloads.
		loadImage(iv, context, imageUrl, (Animation) null);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param type
	 *            the type that should be used to load the image
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, int type) {
		// Resolves to the type and Animation overload, with no animation and no loading id.
		loadImage(iv, context, imageUrl, type, null);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param loadingId
	 *            the identifier of the loading process used to identify the framework for this particular image
	 *            loading process
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Object loadingId) {
		// Resolves to the loadingId and Animation overload, with no animation.
		loadImage(iv, context, imageUrl, loadingId, null);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param strategy
	 *            the strategy class to be called upon load the image prior setting to the given ImageView
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy strategy) {
		// Null binds to the Animation overload, as the more specific one. The result is no loading
		// id and no animation.
		loadImage(iv, context, imageUrl, strategy, null);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param strategy
	 *            the strategy class to be called upon load the image prior setting to the given ImageView
	 * @param loadingId
	 *            the identifier of the loading process used to identify the framework for this particular image
	 *            loading process
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy strategy,
			Object loadingId) {
		// Only the six-argument overload matches, so no animation is played.
		loadImage(iv, context, imageUrl, strategy, loadingId, null);
	}

	/**
	 * loads the image from the given {@link ImageIdentifier} and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param iid
	 *            the {@link ImageIdentifier}, where the image should be loaded from
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid) {
		// Null binds to the Animation overload rather than the Object one. The result is no
		// loading id and no animation.
		loadImage(iv, context, iid, null);
	}

	/**
	 * loads the image from the given {@link ImageIdentifier} and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param iid
	 *            the {@link ImageIdentifier}, where the image should be loaded from
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Object loadingId) {
		// Resolves to the ImageIdentifier, loadingId and Animation overload.
		loadImage(iv, context, iid, loadingId, null);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Animation animation) {
		// Each call creates its own listener bound to this view. It uses the TYPE_NORMAL strategy
		// and no loading id.
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context,
				ImageLoadingStrategy.TYPE_NORMAL), null, ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param type
	 *            the type that should be used to load the image
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, int type, Animation animation) {
		// Throws IllegalArgumentException from ImageLoadingStrategy.instance if type is
		// unsupported there, such as the marker types.
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context, type), null,
				ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param loadingId
	 *            the identifier of the loading process used to identify the framework for this particular image
	 *            loading process
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, Object loadingId, Animation animation) {
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		ImageRequestObject iro = new ImageRequestObject(imageUrl, ImageLoadingStrategy.instance(context,
				ImageLoadingStrategy.TYPE_NORMAL), loadingId, ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param strategy
	 *            the strategy class to be called upon load the image prior setting to the given ImageView
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy strategy,
			Animation animation) {
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// The given strategy is used as is and decides the cache key together with the URL.
		ImageRequestObject iro = new ImageRequestObject(imageUrl, strategy, null, ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given URL image and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param imageUrl
	 *            the url, where the image should be loaded from
	 * @param strategy
	 *            the strategy class to be called upon load the image prior setting to the given ImageView
	 * @param loadingId
	 *            the identifier of the loading process used to identify the framework for this particular image
	 *            loading process
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, URL imageUrl, ImageLoadingStrategy strategy,
			Object loadingId, Animation animation) {
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		ImageRequestObject iro = new ImageRequestObject(imageUrl, strategy, loadingId, ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given {@link ImageIdentifier} and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param iid
	 *            the {@link ImageIdentifier}, where the image should be loaded from
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Animation animation) {
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		// No loading id is attached to this request.
		ImageRequestObject iro = new ImageRequestObject(iid, null, ivl, context);
		ivl.load(iro);
	}

	/**
	 * loads the image from the given {@link ImageIdentifier} and sets it to the given image view
	 * 
	 * @param iv
	 *            the view to set the loaded image to
	 * @param context
	 *            the context in which the loading should work
	 * @param iid
	 *            the {@link ImageIdentifier}, where the image should be loaded from
	 * @param loadingId
	 *            the identifier of the loading process used to identify the framework for this particular image loading
	 *            process
	 * @param animation
	 *            the animation to be played after image is loaded, may be <code>null</code> for non animation
	 */
	public static void loadImage(ImageView iv, Context context, ImageIdentifier iid, Object loadingId,
			Animation animation) {
		AsyncImageToViewLoader ivl = new AsyncImageToViewLoader(iv, animation);
		ImageRequestObject iro = new ImageRequestObject(iid, loadingId, ivl, context);
		ivl.load(iro);
	}

	/**
	 * creates a new asyncimageloader instance for the given {@link ImageView}
	 * 
	 * @param iv
	 *            the {@link ImageView} which is the target of the loading
	 */
	private AsyncImageToViewLoader(ImageView iv, Animation animation) {
		this.iv = iv;
		this.animation = animation;
	}

	/**
	 * load the image with the given Requestobject, e.g. {@link ImageRequestObject}
	 * 
	 * @param iro
	 *            the {@link ImageRequestObject} that generates the request behavior
	 */
	private void load(ImageRequestObject iro) {
		// A cache hit may call imageLoaded before this method returns.
		AsyncImageLoader.loadimage(iro);
	}

	@Override
	public void imageLoaded(ImageIdentifier iid, Object loadingID, final Bitmap image) {
		// Recycled bitmaps are never shown, and views without a context are skipped.
		if (image != null && !image.isRecycled() && iv != null && iv.getContext() != null) {
			// imageLoaded can run on the caller's thread after a cache hit, so the update is
			// posted to the UI thread. Views in a non-Activity context or a finishing Activity are
			// never updated.
			if (iv.getContext() instanceof Activity && !((Activity) iv.getContext()).isFinishing()) {
				((Activity) iv.getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The animation starts before the bitmap is set, so it applies to the view
						// as the new image appears.
						if (animation != null) {
							iv.startAnimation(animation);
						}
						iv.setImageBitmap(image);
						// The view is made visible here, so callers may keep it hidden until the
						// image arrives.
						iv.setVisibility(View.VISIBLE);
						iv.invalidate();
					}
				});
			}
		}
	}

	/**
	 * Failures are ignored, and the view keeps whatever it showed before.
	 */
	@Override
	public void failure(Exception e, ImageIdentifier iid, Object loadingID) {
	}

	/**
	 * Time-outs are ignored as well.
	 */
	@Override
	public void timeOut(ImageIdentifier iid, Object loadingID) {
	}

}
