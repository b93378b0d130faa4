package com.evvivo.tools.compatibility;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;

import java.io.IOException;
import java.util.List;

/**
 * Central access point to all api specific adaptive code to keep all api specific differences in
 * this single class<br/>
 * 
 */
public class CapsuleAPI {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private CapsuleAPI() {
	}

	/**
	 * check if the current api is equal or greater api 11
	 * 
	 * @return is current api equal or above 11
	 */
	public static boolean isAPI11OrHigher() {
		// HONEYCOMB is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * @return is api 7 or 8
	 */
	public static boolean isAPI7Or8() {
		// True for exactly API 7 (ECLAIR_MR1) or 8 (FROYO); API 9 and later and anything below 7
		// give false.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
	}

	/**
	 * @return <code>true</code>, if the API is version 7.0
	 */
	public static boolean isAPI70() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1;
	}

	/**
	 * @return is API above or equal to 9
	 */
	public static boolean isAPI9OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * @return api level 5 or higher
	 */
	public static boolean isAPI5OrHigher() {
		// ECLAIR is API level 5.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * @return is API above or equal to 14
	 */
	public static boolean isAPI14OrHigher() {
		// ICE_CREAM_SANDWICH is API level 14.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return is API 8 or higher
	 */
	public static boolean isAPI8OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * starts the given AsyncTask in parallel on api 11 and higher.
	 * 
	 * @param asyncTask
	 *            the task that should be executed
	 * @param param
	 *            the parameter given to {@link AsyncTask#doInBackground(Object...)} on api 11 and higher
	 */
	public static void startAsyncTaskParallel(AsyncTask<Object, ?, ?> asyncTask, Void param) {
		// From API 11 the task runs on the shared thread pool, so several tasks can run at once.
		// Below that, execute() is called with no arguments and param never reaches
		// doInBackground.
		if (isAPI11OrHigher()) {
			CapsuleAPI11Inner.instance().startAsyncTaskParallel(asyncTask, param);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * retrieves the rotation of the display, supports api 7+
	 * 
	 * @param display
	 *            the display to get the rotation of
	 * @return the rotation of the given display
	 */
	public static int displayGetRotation(Display display) {
		// Display.getRotation exists from API 8; older levels only have getOrientation.
		if (isAPI8OrHigher()) {
			return CapsuleAPI8Inner.instance().displayGetRotation(display);
		} else {
			return display.getOrientation();
		}
	}

	/**
	 * set the camera display orientation, uses the api 8 or api 9 implementation depending on the current api level.
	 * 
	 * @param activity
	 *            the activity to call on api7/8 to retrieve the right rotation
	 * @param cameraId
	 *            the id of the camera to be displayed rotated
	 * @param camera
	 *            the camera instance
	 */
	@SuppressWarnings("deprecation")
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		// Both checks are disjoint. On API 7/8 cameraId is not used, and below API 7 nothing is
		// set at all.
		if (isAPI7Or8()) {
			CapsuleAPI8Inner.instance().setDisplayOrientation(activity, camera);
		} else if (isAPI9OrHigher()) {
			CapsuleAPI9Inner.instance().setCameraDisplayOrientation(activity, cameraId, camera);
		}
	}

	/**
	 * returns the currently set camera display orientation. Camera display orientation has been set with
	 * {@link #setCameraDisplayOrientation(Activity, int, Camera)}.
	 * 
	 * @param cameraId
	 *            the camera id of which the display orientation should be returned
	 * @param camera
	 *            the camera of which the display orientation should be returned
	 * @return the display orientation of the given camera, <code>0</code> if getting the value is not supported
	 */
	@SuppressWarnings("deprecation")
	public static int getCameraDisplayOrientation(int cameraId, Camera camera) {
		// Stays 0 below API 9, where the value cannot be read.
		int displayOrientation = 0;
		if (isAPI9OrHigher()) {
			displayOrientation = CapsuleAPI9Inner.instance().getCameraDisplayOrientation(cameraId, camera);
		}
		return displayOrientation;
	}

	/**
	 * changes the auto focus mode in api 9+, on lower api levels nothing is called
	 * 
	 * @param parameters
	 *            the parameter to set the autofocus mode to
	 */
	public static void setAutoFocusMode(Camera.Parameters parameters) {
		if (isAPI9OrHigher()) {
			CapsuleAPI9Inner.instance().setAutoFocusMode(parameters);
		}
	}

	/**
	 * retrieves the supported preview sizes from the parameters of the camera on api 5+ on api 1-4 returns always null
	 * 
	 * @param parameters
	 *            the parameters to retrieve the supported preview size from
	 * @return the supported sizes or null for lower api levels
	 */
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		// Callers must handle null on API 1-4.
		return isAPI5OrHigher() ? CapsuleAPI5.instance().getSupportedPreviewSizes(parameters) : null;
	}

	/**
	 * set recording hint to parameters if supported, otherwise nothing happens
	 * 
	 * @param parameters
	 *            the parameter to set the recording hint to
	 */
	public static void setRecordingHint(Camera.Parameters parameters) {
		// Below API 14 the parameters are left unchanged.
		if (isAPI14OrHigher()) {
			CapsuleAPI14Inner.instance().setRecordingHint(parameters);
		}
	}

	/**
	 * set a camera texture, only available if api 14+
	 * 
	 * @param camera
	 *            the camera to set the texture to
	 * @param texture
	 *            the surface texture to set
	 * @throws IOException
	 *             if the camera texture couldn't be set
	 */
	public static void setCameraTexture(Camera camera, Object texture) throws IOException {
		// Below API 14 this returns without setting a texture and without throwing.
		if (isAPI14OrHigher()) {
			CapsuleAPI14Inner.instance().setCameraTexture(camera, texture);
		}
	}

	/**
	 * updates the given texture surface to have the newest texture displayed
	 * 
	 * @param texture
	 *            the texture to update
	 */
	public static void updateTextureSurface(Object texture) {
		// Textures are typed as Object so that only CapsuleAPI14Inner names SurfaceTexture.
		if (isAPI14OrHigher()) {
			CapsuleAPI14Inner.instance().updateTextureSurface(texture);
		}
	}

	/**
	 * retrieves the transform matrix of the given surface texture
	 * 
	 * @param surfaceTexture
	 *            the surface texture to retrieve the transform matrix from
	 * @param matrix
	 *            the matrix to write to
	 */
	public static void getTransformMatrix(Object surfaceTexture, float[] matrix) {
		if (isAPI14OrHigher()) {
			CapsuleAPI14Inner.instance().getTransformMatrix(surfaceTexture, matrix);
		}
	}

	/**
	 * @return a SurfaceTexture on APIs >= 14, null otherwise
	 */
	public static Object getSurfaceTexture() {
		// Returns null below API 14, and the other texture methods do nothing on those levels.
		if (isAPI14OrHigher() == true) {
			return CapsuleAPI14Inner.instance().getSurfaceTexture();
		} else {
			return null;
		}
	}

}
