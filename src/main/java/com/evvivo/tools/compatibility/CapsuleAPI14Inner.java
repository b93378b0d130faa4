/*
 * Holds the API 14 camera and SurfaceTexture calls behind a lazily created singleton; CapsuleAPI
 * reaches it only after its API 14 check and passes textures as Object, so its callers need not
 * reference SurfaceTexture.
 */
package com.evvivo.tools.compatibility;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class CapsuleAPI14Inner {

	/** singleton instance of the {@link CapsuleAPI14Inner} */
	private static CapsuleAPI14Inner instance;

	/**
	 * @return singleton instance of the {@link CapsuleAPI14Inner}
	 */
	public final static CapsuleAPI14Inner instance() {
		if (instance == null) {
			instance = new CapsuleAPI14Inner();
		}
		return instance;
	}

	/**
	 * singleton constructor
	 */
	private CapsuleAPI14Inner() {
	}

	public void setCameraTexture(Camera camera, Object surfaceTexture) throws IOException {
		// The cast throws ClassCastException unless the object is a SurfaceTexture, such as the
		// one returned by getSurfaceTexture.
		camera.setPreviewTexture((SurfaceTexture) surfaceTexture);
	}
	
	public SurfaceTexture getSurfaceTexture() {
		return new SurfaceTexture(10);
	}

	public void setRecordingHint(Camera.Parameters parameters) {
		parameters.setRecordingHint(true);
	}

	public void updateTextureSurface(Object surfaceTexture) {
		((SurfaceTexture) surfaceTexture).updateTexImage();
	}
	
	public void getTransformMatrix(Object surfaceTexture, float[] matrix) {
		((SurfaceTexture) surfaceTexture).getTransformMatrix(matrix);
	}

}
