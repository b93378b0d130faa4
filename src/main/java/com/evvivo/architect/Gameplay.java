/*
 * Forwards every GameplayInterface call straight to native methods: surface lifecycle, per-frame
 * drawing, activity lifecycle, touch and key input, and view parameters such as culling distance,
 * clipping plane, field of view and resource path. The rendering loop drives it by calling
 * onSurfaceCreated, then onSurfaceChanged, then onDrawFrame for each frame.
 */
package com.evvivo.architect;

import android.content.Context;

class Gameplay implements GameplayInterface {
	private final Context ctx;

	public Gameplay(Context context) {
		ctx = context;
	}

	@Override
	public native void onSurfaceCreated();

	@Override
	public native void onSurfaceChanged(int width, int height);

	@Override
	public native void onDrawFrame();

	@Override
	public native void onResume();

	@Override
	public native void onPause();

	@Override
	public native void onDestroy();

	@Override
	public native void SetTouch(float x, float y, boolean touched);

	@Override
	public native void setDistanceBasedScalingParameters(float scalingFactor, float rangeStart, float rangeEnd);

	@Override
	public native void orientationChanged(int rotation);

	@Override
	public native void KeyPressed(int keycode);

    /**
     * Reads the culling distance held on the native side, which setCullingDistance changes.
     */
    @Override
    public native float getCullingDistance();

    @Override
    public native void setCullingDistance(float mDisplayCullingDistance);

    @Override
    public native void setFarClippingPlane(float farClippingPlane);

    @Override
    public native void setFieldOfView(float fieldOfView);

	@Override
	public native void setResourcePath(String resourcePath);

}
