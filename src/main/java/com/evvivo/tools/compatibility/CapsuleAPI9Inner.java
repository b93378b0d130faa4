package com.evvivo.tools.compatibility;

import android.app.Activity;
import android.hardware.Camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class called by {@link CapsuleAPI} provides api 9 specific methods
 * 
 */
public class CapsuleAPI9Inner {

	/** singleton instance of the {@link CapsuleAPI9Inner} */
	private static CapsuleAPI9Inner instance;

	/** display orientation last set per camera id */
	private final Map<Integer, Integer> cameraId2displayOrientation = new HashMap<Integer, Integer>();

	/**
	 * @return singleton instance of the {@link CapsuleAPI9Inner}
	 */
	public final static CapsuleAPI9Inner instance() {
		if (instance == null) {
			instance = new CapsuleAPI9Inner();
		}
		return instance;
	}

	/**
	 * singleton constructor
	 */
	private CapsuleAPI9Inner() {
	}

	/**
	 * Turns the preview to the rotation of the activity's display, taking the mounting of the
	 * camera into account.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		final int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		final int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front camera's preview is mirrored
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		cameraId2displayOrientation.put(cameraId, result);
	}

	/**
	 * @return the orientation last set with {@link #setCameraDisplayOrientation(Activity, int, Camera)}, 0 if none was set
	 */
	public int getCameraDisplayOrientation(int cameraId, Camera camera) {
		final Integer displayOrientation = cameraId2displayOrientation.get(cameraId);
		return displayOrientation != null ? displayOrientation : 0;
	}

	/**
	 * switches to continuous focus if the camera supports it, otherwise the parameters stay unchanged
	 */
	public void setAutoFocusMode(Camera.Parameters parameters) {
		final List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}

}
