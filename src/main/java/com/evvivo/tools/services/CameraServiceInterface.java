package com.evvivo.tools.services;

import android.hardware.Camera;
import android.view.View;

/**
 * Interface to be implemented by Camera Services.
 */
public interface CameraServiceInterface extends PlatformService {

	/**
	 * Callback called when the orientation of the device changes.
	 * @param absOrientation The new absolute orientation of the device.
	 */
	public void onRotationChanged(int absOrientation);

	/**
	 * Sets parameters to be used for the Camera Service.
	 * @param parameters Parameters to be used by the camera.
	 */
	public void setCameraParams(Camera.Parameters parameters);

	/**
	 * Adds a view to the camera View.
	 * @param view View to be added to the camera View.
	 */
	public void addViewToLayout(View view);

	/**
	 * Get the Views access point.
	 * @return The View created.
	 */
	public View getView();

}
