/*
 * Declares the operations a renderer answers: the three GL surface callbacks, resume, pause and
 * destroy, touch and key input, and the scaling, culling, clipping, field of view and resource
 * path settings.
 */
package com.evvivo.architect;

/**
 * Calls into the 3d renderer of the core.
 */
interface GameplayInterface {

	public abstract void onSurfaceCreated();

	public abstract void onSurfaceChanged(int width, int height);

	public abstract void onDrawFrame();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onDestroy();

	public abstract void SetTouch(float x, float y, boolean touched);

	public abstract void setDistanceBasedScalingParameters(float scalingFactor, float rangeStart, float rangeEnd);

	public abstract void orientationChanged(int rotation);

	public abstract void KeyPressed(int keycode);

	/**
	 * Culling distance is the only setting with a getter, so it can be read back after
	 * setCullingDistance.
	 */
	public abstract float getCullingDistance();

	public abstract void setCullingDistance(float cullingDistance);

	public abstract void setFarClippingPlane(float farClippingPlane);

	public abstract void setFieldOfView(float fieldOfView);

	public abstract void setResourcePath(String resourcePath);
}
