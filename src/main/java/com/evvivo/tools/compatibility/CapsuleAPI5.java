package com.evvivo.tools.compatibility;

import android.hardware.Camera;

import java.util.List;

/**
 * Class called by {@link CapsuleAPI} provides api 5 specific methods
 * 
 */
public class CapsuleAPI5 {

	/** singleton instance of the {@link CapsuleAPI5} */
	private static CapsuleAPI5 instance;

	/**
	 * @return singleton instance of the {@link CapsuleAPI5}
	 */
	public final static CapsuleAPI5 instance() {
		if (instance == null) {
			instance = new CapsuleAPI5();
		}
		return instance;
	}

	/**
	 * singleton constructor
	 */
	private CapsuleAPI5() {
	}

	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		return parameters.getSupportedPreviewSizes();
	}

}
