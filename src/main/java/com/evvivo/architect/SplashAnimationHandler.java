/*
 * Puts a timed full-screen splash and a small corner icon over a FrameLayout, using images
 * packaged as classpath resources. startLayoutAnimation adds the splash first and the icon second.
 * Each image is decoded only after its MD5 checksum matches the constant kept for that path, and
 * any failure clears the layout before it is shown. The splash fades its image in, then fades the
 * whole black layer out and hides it.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvivo.tools.HashCodeUtil;
import com.evvivo.tools.image.ImageUtil;

import java.io.InputStream;

/**
 * Shows the SDK splash animation and icon.
 */
class SplashAnimationHandler {

	private final static String TAG = SplashAnimationHandler.class.getSimpleName();

	/**
	 * Both values are in milliseconds and are shared by the fade-in and the fade-out.
	 */
	private static final int animationDuration = 1000;
	private static final int animationStartOffset = 1000;

	/**
	 * Leading slashes make getResourceAsStream resolve these from the classpath root.
	 */
	private static final String iconPath = "/icon.png";
	/**
	 * Expected MD5 hex digest of the icon resource, compared in getBitmapFromResource.
	 */
	private static final String iconVal = "425bca2d3adf11226d5855cc3c32dc75";
	private static final String splashPath = "/sdk_logo-1.png";
	/**
	 * Expected MD5 hex digest of the splash resource.
	 */
	private static final String logoVal = "78240b83324530d0da6b0db42e8bd535";


	/**
	 * Adds the splash animation and/or the icon to the given layout and makes it visible.
	 * @param context
	 * @param rootViewGroup
	 * @param showIcon
	 * @param showSplash
	 */
	public static void startLayoutAnimation(final Context context, final FrameLayout rootViewGroup, final boolean showIcon, final boolean showSplash) {

		try {
			// The splash goes in first, so the icon added after it is drawn on top in the
			// FrameLayout.
			if (showSplash) {
				createSplashAnimation(context, rootViewGroup);
			}
			if(showIcon){
				addIconToView(context, rootViewGroup);
			}
		} catch (Exception e) {
			Log.e(TAG, "Problem loading resources. Switch to failsave state");
			// Removes every child, including any the caller added before, so no half-built splash
			// remains.
			rootViewGroup.removeAllViews();
		}
		
		// The layout is made visible whether or not loading succeeded.
		rootViewGroup.setVisibility(View.VISIBLE);
	}

	private static  void addIconToView(final Context context, final FrameLayout rootViewGroup) throws Exception {
		final ImageView icon = new ImageView(context);
		icon.setImageBitmap(getBitmapFromResource(context, iconPath));
		// A 40dp square pinned bottom-left, 5dp above the bottom edge and 10dp from the left.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ImageUtil.dpToPixel(context, 40), ImageUtil.dpToPixel(context, 40));
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		params.bottomMargin = ImageUtil.dpToPixel(context, 5);
		params.leftMargin = ImageUtil.dpToPixel(context, 10);
		icon.setLayoutParams(params);
		rootViewGroup.addView(icon);
	}

	/**
	 * Timing: the image waits 1000 ms, fades in over 1000 ms, then the fade-out waits 1000 ms and
	 * runs 1000 ms, so the splash is gone about 4000 ms after start.
	 */
	private static void createSplashAnimation(final Context context, final FrameLayout rootViewGroup) throws Exception {
		final FrameLayout splashLayout = new FrameLayout(context);
		splashLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
		splashLayout.setBackgroundColor(Color.BLACK);

		final AlphaAnimation animationFadeout = new AlphaAnimation(1.0f, 0.0f);
		animationFadeout.setStartOffset(SplashAnimationHandler.animationStartOffset);
		animationFadeout.setDuration(SplashAnimationHandler.animationDuration);
		animationFadeout.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Without fillAfter, the layout would return to full opacity when the animation
				// ends, so it is set to GONE.
				splashLayout.setVisibility(View.GONE);
			}
		});

		final ImageView splashImage = createSplashImage(context);

		final AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
		animationFadeIn.setDuration(SplashAnimationHandler.animationDuration);
		animationFadeIn.setStartOffset(SplashAnimationHandler.animationStartOffset);
		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// The fade-out runs on the whole layout, so the black background fades together
				// with the image.
				splashLayout.startAnimation(animationFadeout);
			}
		});

		splashLayout.addView(splashImage);

		rootViewGroup.addView(splashLayout);
		
		// Started only after both views are attached to the root.
		splashImage.startAnimation(animationFadeIn);
	}

	private static ImageView createSplashImage(final Context context) throws Exception {
		final ImageView splash = new ImageView(context);

		final Bitmap bm = getBitmapFromResource(context, splashPath);

		splash.setImageBitmap(bm);
		splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

		return splash;
	}

	private static Bitmap getBitmapFromResource(final Context context, final String path) throws Exception {
		final InputStream inputStreamHash = context.getClass().getResourceAsStream(path);
		if ( inputStreamHash == null ){
			throw new IllegalStateException("No resources found. Go to failsafe state");
		}
		// Hashing consumes this stream, so a second stream is opened for decoding.
		final String hash = HashCodeUtil.getMD5Checksum(inputStreamHash);

		// the bundled resources must match their known MD5 checksums
		boolean valid = false;

		// A path that matches neither constant leaves valid false and is rejected.
		if (path.equals(iconPath)) {
			valid = hash.equals(iconVal);
		}
		else if (path.equals(splashPath)) {
			valid = hash.equals(logoVal);
		}

		if ( valid == false ){
			throw new IllegalStateException("Tampered resources found. Go to failsafe state");
		}
		
		final InputStream inputStreamMap = context.getClass().getResourceAsStream(path);
		
		final Bitmap bm = BitmapFactory.decodeStream(inputStreamMap);
		// decodeStream returns null when the data is not a decodable image.
		if ( bm == null ){
			throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
		}
		
		inputStreamMap.close();
		return bm;
	}
}
