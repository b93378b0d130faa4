package com.evvivo.tools.compatibility;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;

/**
 * Class called by {@link CapsuleAPI} provides api 8 specific methods
 * 
 */
public class CapsuleAPI8Inner {

	/** singleton instance of the {@link CapsuleAPI8Inner} */
	private static CapsuleAPI8Inner instance;

	/**
	 * @return singleton instance of the {@link CapsuleAPI8Inner}
	 */
	public final static CapsuleAPI8Inner instance() {
		if (instance == null) {
			instance = new CapsuleAPI8Inner();
		}
		return instance;
	}

	/**
	 * singleton constructor
	 */
	private CapsuleAPI8Inner() {
	}

	public int displayGetRotation(Display display) {
		return display.getRotation();
	}

	/**
	 * Turns the preview of a back camera mounted at 90 degrees to the rotation of the activity's
	 * display.
	 */
	public void setDisplayOrientation(Activity activity, Camera camera) {
		final int degrees = displayGetRotation(activity.getWindowManager().getDefaultDisplay()) * 90;
		camera.setDisplayOrientation((90 - degrees + 360) % 360);
	}

}
