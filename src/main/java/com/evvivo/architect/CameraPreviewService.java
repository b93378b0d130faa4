/*
 * Shows the camera preview in a visible SurfaceView and passes each preview frame to native code.
 * onMeasure picks a preview size for the measured view and reports it to native code. start()
 * marks the service started on the UI thread, opens the camera through startCam when a surface
 * exists, and applies the display rotation through onRotationChanged. changeCameraLayout reapplies
 * orientation, size, NV21 format, focus, a callback buffer and the display, then starts the
 * preview. Camera ownership follows the surface: surfaceDestroyed and stop release it, while
 * surfaceCreated and start reopen it while the state is STARTED.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvivo.tools.compatibility.CapsuleAPI;
import com.evvivo.tools.services.CameraServiceInterface;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

class CameraPreviewService extends FrameLayout implements SurfaceHolder.Callback, CameraServiceInterface,
		Camera.PreviewCallback {

	private final String TAG = "Preview";
	SurfaceView mSurfaceView;
	protected SurfaceHolder mHolder;
	protected Camera.Size mPreviewSize;
	List<Camera.Size> mSupportedPreviewSizes;
	protected Camera mCamera = null;
	/**
	 * Starts as STOPPED so isStarted's equals call never sees null.
	 */
	private PlatformService.State state = PlatformService.State.STOPPED;

	protected boolean mPreviewRunning = false;
	protected boolean surfaceReady = false;
	private boolean surfaceUsable = true;

	public CameraPreviewService(Context context) {
		super(context);
		init(context);
	}

	public CameraPreviewService(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * @param parameters
	 *            Camera Parameters
	 */
	public void setCameraParams(Camera.Parameters parameters) {
		if (parameters != null) {
			// get List of Supported Camera Preview Sizes
			mSupportedPreviewSizes = CapsuleAPI.getSupportedPreviewSizes(parameters);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();

		// This runs on every measure pass, re-sending the size to native code with core rendering
		// disabled.
		if (mSupportedPreviewSizes != null) {
			// Always pass the longer side as width
			if (width > height) {
				// The longer side goes first, e.g. a 1080x1920 portrait view is matched as width
				// 1920, height 1080.
				mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
			} else {
				mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, height, width);
			}
			
			UpdatePreviewSize(mPreviewSize.width, mPreviewSize.height);
			SetCoreRendering(false);
			SetCameraLandscape(ArchitectHelper.isCameraLandscape(getContext()));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceUsable = true;
		mHolder = holder;
		startCam();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceUsable = false;
		// Without its surface the camera is released; surfaceCreated opens it again while the
		// service is started.
		mPreviewRunning = false;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Pick the smallest width that is not below the target width
		for (Camera.Size size : sizes) {
			// Keeps the size with the smallest non-negative width excess: for a target of 1920
			// with widths 1280, 1920 and 2048, 1920 wins with a difference of 0.
			if (size.width - w < minDiff && size.width - w >= 0) {
				optimalSize = size;
				minDiff = Math.abs(size.width - w);
			}
		}

		// None is wide enough, take the nearest width
		if (optimalSize == null) {
			// Used only when every width is below the target, e.g. a target of 2560 falls back to
			// 2048 as the nearest.
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - w) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width - w);
				}
			}
		}

		return optimalSize;
	}

	private int displayRotation;
	@Override
	public void onRotationChanged(int rotation) {
		this.displayRotation = rotation;
		changeCameraLayout();
		int degrees = 0;
		// Maps the display rotation to the angle given to native code: 0→90, 90→0, 180→-90,
		// 270→180; any other value leaves 0.
		switch (displayRotation) {
		case Surface.ROTATION_0:
			degrees = 90;
			break;
		case Surface.ROTATION_90:
			degrees = 0;
			break;
		case Surface.ROTATION_180:
			degrees = -90;
			break;
		case Surface.ROTATION_270:
			degrees = 180;
			break;
		}
		
		updateMatrixValues(degrees, 1.0f);
	}

	public void changeCameraLayout() {
		// Returns without change until a camera is open and a preview size has been measured.
		if (mCamera == null || getContext() == null || mPreviewSize == null) {

			return;
		}

		// A running preview is stopped so the parameters and display can be changed.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters params = setDisplayRotation();

		// This call casts the context to Activity, so the context must be an Activity.
		CapsuleAPI.setCameraDisplayOrientation((Activity) getContext(), 0, mCamera);

		// default all is well case
		params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		params.setPreviewFormat(ImageFormat.NV21);

		CapsuleAPI.setAutoFocusMode(params);

		// For Preview Callback Buffered
		mCamera.addCallbackBuffer(new byte[mPreviewSize.width * mPreviewSize.height * 3 / 2]);
		mCamera.setPreviewCallbackWithBuffer(this);

		mCamera.setParameters(params);

		// A failed setPreviewDisplay is only printed; startPreview is still attempted.
		try {
			// Set Preview Display HERE
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Only the first surface change after start() reconfigures, because start() resets
		// surfaceReady to false.
		if (mCamera != null && !surfaceReady) {
			changeCameraLayout();
			this.surfaceReady = true;
		}
	}

	/**
	 * Open and start the camera if the service is started and we have got a Surface
	 */
	private void startCam() {
		// Opens only when no camera exists, the surface is alive and the service is started;
		// surfaceCreated and start both rely on this check.
		if (mCamera == null && surfaceUsable && isStarted()) {
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(mHolder);
				changeCameraLayout();

			} catch (Exception exception) {
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
				Log.e(TAG, "Exception on Setting PreviewDisplay", exception);
			}
		}
	}

	// Sets the orientation and rotation camera parameters from the display rotation
	public Camera.Parameters setDisplayRotation() {
		// Writes driver parameters from the current rotation; the caller must apply the returned
		// object with setParameters.
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = CapsuleAPI.displayGetRotation(windowManager.getDefaultDisplay());
		Camera.Parameters parameters = mCamera.getParameters();
		switch (rotation) {
		case Surface.ROTATION_0:
			parameters.set("orientation", "portrait");
			// The "rotation" value is set only when CapsuleAPI.isAPI70() is false; "orientation"
			// is always set.
			if (!CapsuleAPI.isAPI70()) {
				parameters.set("rotation", 90);
			}
			break;
		case Surface.ROTATION_90:
			parameters.set("orientation", "landscape");
			if (!CapsuleAPI.isAPI70()) {
				parameters.set("rotation", 0);
			}
			break;
		case Surface.ROTATION_180:
			parameters.set("orientation", "portrait");
			if (!CapsuleAPI.isAPI70()) {
				parameters.set("rotation", 270);
			}
			break;
		case Surface.ROTATION_270:
			parameters.set("orientation", "landscape");
			if (!CapsuleAPI.isAPI70()) {
				parameters.set("rotation", 180);
			}
			break;
		}
		return parameters;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
		if (getContext() instanceof Activity) {
			if (((Activity) getContext()).isFinishing()) {
				if (mCamera != null && this.state == PlatformService.State.STARTED) {
					mCamera.stopPreview();
				}
			}
		}
	}

	@Override
	public boolean start() {
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					mSurfaceView.setVisibility(View.VISIBLE);
					state = PlatformService.State.STARTED;
					startCam();
					surfaceReady = false;
				}
			});
		}
		// This runs on the calling thread, possibly before the UI runnable opens the camera, in
		// which case changeCameraLayout returns early and only the native angle is updated.
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayRotation = display.getRotation();
		onRotationChanged(displayRotation);
		return true;
	}

	@Override
	public void stop() {
		// The state is cleared first so a later surfaceCreated does not reopen the camera through
		// startCam.
		state = PlatformService.State.STOPPED;
		mPreviewRunning = false;
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					mSurfaceView.setVisibility(View.INVISIBLE);
				}
			});
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void destroy() {
		if (this.isStarted()) {
			this.stop();
		}
		mPreviewRunning = false;
		surfaceReady = false;
		surfaceUsable = true;
	}

	public boolean isStarted() {
		return state.equals(PlatformService.State.STARTED);
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public void onPreviewFrame(byte[] yuvs, Camera camera) {
		// The buffer is requeued after native Update so the camera can reuse it for the next
		// frame.
		Update(yuvs, yuvs.length);
		mCamera.addCallbackBuffer(yuvs);
	}

	@Override
	public boolean init(Object json) {
		// The json argument is ignored. It returns false until onMeasure has chosen a size, and
		// otherwise re-sends the size with core rendering disabled.
		if (mPreviewSize != null) {
			UpdatePreviewSize(mPreviewSize.width, mPreviewSize.height);
			SetCoreRendering(false);
			SetCameraLandscape(ArchitectHelper.isCameraLandscape(getContext()));
			return true;
		}
		return false;
	}

	/**
	 * Load frames into native level
	 * 
	 * @param yuvs
	 *            preview frame bytes
	 * @param length
	 *            number of bytes in the frame
	 */
	private static native void Update(byte[] yuvs, int length);

	private static native void UpdatePreviewSize(int width, int height);

	private static native void SetCameraLandscape(boolean bLandscape);

	private static native void SetCoreRendering(boolean enabled);

	private static native void updateMatrixValues(int defaultRotation, float contentScalingFactor);

	@Override
	public void addViewToLayout(View view) {
		addView(view);
	}

	@Override
	public View getView() {
		return this;
	}
}
