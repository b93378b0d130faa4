/*
 * A FrameLayout that shows the device camera's preview in an inner SurfaceView and offers it as
 * the "camera" platform service. onResume opens the camera and onPause stops and releases it,
 * while start and stop post these calls to the UI thread and also toggle the surface's visibility
 * and the reported state. The preview starts only once a camera is open and the surface exists, so
 * whichever of surfaceCreated and onResume comes second gets through startCam. The sizes from
 * setCameraParams drive the choice of mPreviewSize in onMeasure, which changeCameraLayout then
 * applies to the camera and onLayout uses to size every child.
 */
package com.evvivo.tools.views;

import android.app.Activity;
import android.content.Context;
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

import java.util.List;

public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback, CameraServiceInterface {
    private static final String TAG = "Preview";
    SurfaceView mSurfaceView;
    protected SurfaceHolder mHolder;
    /**
     * Stays null until setCameraParams gets non-null parameters; while it is null, onMeasure
     * leaves mPreviewSize as it was.
     */
    List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Opened in onResume, then released and nulled in onPause or when the preview display cannot
     * be set, so every user checks it for null.
     */
    protected Camera mCamera;
    /**
     * While this is null, changeCameraLayout does nothing and onLayout falls back to the view's
     * own size.
     */
    protected Camera.Size mPreviewSize;
    /**
     * Only start and stop change this, and only isStarted reports it.
     */
    private PlatformService.State state = PlatformService.State.STARTED;

    /**
     * Lets changeCameraLayout stop a running preview before it changes the parameters.
     */
    protected boolean mPreviewRunning = false;
    /**
     * Makes surfaceChanged reconfigure the camera only on its first call after each onResume.
     */
    protected boolean surfaceReady = false;
    /**
     * True from surfaceCreated until surfaceDestroyed; startCam does nothing while it is false.
     */
    private boolean surfaceUsable = false;

    public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);        
    }

    /**
     * Builds the inner SurfaceView and registers for its surface callbacks; the camera itself is
     * opened later, in onResume.
     */
    protected void init(Context context) {
        state = PlatformService.State.STARTED;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Older Android versions need the push-buffers type for a camera preview surface, and
        // newer ones set it themselves.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void setCameraParams(Camera.Parameters params) {
        // Null parameters are ignored, which keeps any list that was set earlier.
        if (params != null) {
            mSupportedPreviewSizes = CapsuleAPI.getSupportedPreviewSizes(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The longer side is always passed as the width
        if (mSupportedPreviewSizes != null) {
            // Example: a portrait view of 1080x1920 asks for a size whose width is near 1920.
            if (width >= height) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
            }
            else {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, height, width);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base layout runs first, so the preview size set below is what the children keep.
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            int width = r-l;
            int height = b-t;

            // Work in landscape terms so the sides line up with the preview size, which onMeasure
            // chose with the longer side as its width.
            if (height > width) {
                int tempwidth = width;
                width = height;
                height = tempwidth;
            }

            int previewWidth = width;
            int previewHeight = height;
            if (mPreviewSize != null) {
                previewWidth = mPreviewSize.width;
                previewHeight = mPreviewSize.height;
            }

            // Scale the preview when it is smaller than the view
            int heightDiff = previewHeight - height;
            int widthDiff = previewWidth - width;
            // Example: a view of 1920x1080 and a preview of 1280x720 give widthDiff -640 and
            // heightDiff -360, so the ratio 1920/1280 = 1.5 scales the preview to 1920x1080.
            if (widthDiff<0 || heightDiff<0) {
                if (widthDiff < heightDiff) {
                    float ratio = (float)width/(float)previewWidth;
                    previewHeight = (int)(previewHeight*ratio);
                    previewWidth = width;
                }
                else {
                    float ratio = (float)height/(float)previewHeight;
                    previewWidth = (int)(previewWidth*ratio);
                    previewHeight = height;
                }
            }

            for (int i=0; i<getChildCount(); i++) {
                View child = getChildAt(i);
                // In portrait the sides are swapped back when laying out the children, at this
                // view's own origin.
                if (getMeasuredHeight()>getMeasuredWidth())
                    child.layout(0, 0, previewHeight, previewWidth);
                else 
                    child.layout(0, 0, previewWidth, previewHeight);				
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        mHolder = holder;
        // Must be set before startCam, which checks it.
        surfaceUsable = true;
        startCam();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface can no longer be used as preview display.
        surfaceUsable = false;
    }

    /**
     * Returns the size with the smallest width at or above w, or failing that the width nearest to
     * w; only widths are compared. Example: widths 1280, 1920 and 2048 with w 1920 give 1920,
     * while w 2100 finds none wide enough and falls back to 2048. Ties keep the earlier entry, and
     * an empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Find the smallest width not below the target width
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - w) < minDiff && size.width-w >= 0) {
                optimalSize = size;
                minDiff = Math.abs(size.width - w);
            }
        }

        // No size is wide enough, take the closest width
        if (optimalSize == null) {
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

    @Override
    public void onRotationChanged(int absOrientation){
        changeCameraLayout();
    }

    /**
     * Reconfigures and restarts the preview for the current display rotation, and does nothing
     * until a camera, a context and a preview size all exist. The cast needs the view's context to
     * be an Activity.
     */
    public void changeCameraLayout()
    {
        if (mCamera != null && getContext() != null && mPreviewSize != null)
        {
            // A running preview is stopped first so the new parameters are set while nothing is
            // streaming.
            if (mPreviewRunning) {
                mCamera.stopPreview();
            }

            // Starts from the camera's current parameters, with orientation keys added for the
            // display rotation.
            Camera.Parameters parameters = setDisplayRotation();

            CapsuleAPI.setCameraDisplayOrientation((Activity) getContext(), 0, mCamera);
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
            mPreviewRunning = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Only the first surface change after onResume reconfigures the camera; later changes keep
        // the current setup.
        if (mCamera != null && !surfaceReady) {
            changeCameraLayout();
            surfaceReady = true;
        }
    }

    /**
     * Attaches the surface to the camera and starts the preview through changeCameraLayout.
     */
    private void startCam() {
        if (mCamera != null && surfaceUsable) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                changeCameraLayout();
            } catch (Exception e) {
                // On failure the camera is released rather than held without a preview, and the
                // next onResume opens it again.
                if (mCamera != null) {
                    mCamera.release();
                }
                mCamera = null;
                Log.e(TAG, "Exception on Setting PreviewDisplay", e);
            }
        }
    }

    @Override
    public void onResume() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                // The camera is held by another app; the next onResume tries again.
                Log.e(TAG, "Camera not available", e);
            }
            // Starts the preview now if the surface already exists; otherwise surfaceCreated does
            // it later.
            startCam();
        }
        // Reset so that the next surfaceChanged after resuming reconfigures the camera.
        surfaceReady = false;
    }

    @Override
    public void onPause() {
        // The preview is stopped before release, and nulling mCamera lets the next onResume open
        // the camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreviewRunning = false;
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Checks the device's orientation and sets the matching orientation and rotation in the camera's
     * {@link Camera.Parameters}.
     * @return The camera's parameters with orientation and rotation set.
     */
    public Camera.Parameters setDisplayRotation(){
    	WindowManager wManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        int rotation = CapsuleAPI.displayGetRotation(display);

        // Needs an open camera, which changeCameraLayout checks for before it calls here.
        Camera.Parameters cameraParameters = mCamera.getParameters();
        // The "orientation" key is set for each of the four rotations, but the "rotation" key only
        // when CapsuleAPI.isAPI70 returns false; any other rotation value leaves the parameters
        // unchanged.
        switch (rotation) {
        case Surface.ROTATION_0:
            cameraParameters.set("orientation", "portrait");
            if (!CapsuleAPI.isAPI70())
                cameraParameters.set("rotation", 90);
            break;
        case Surface.ROTATION_90:
            cameraParameters.set("orientation", "landscape");
            if (!CapsuleAPI.isAPI70())
                cameraParameters.set("rotation", 0);
            break;
        case Surface.ROTATION_180:
            cameraParameters.set("orientation", "portrait");
            if (!CapsuleAPI.isAPI70())
                cameraParameters.set("rotation", 270);
            break;
        case Surface.ROTATION_270:
            cameraParameters.set("orientation", "landscape");
            if (!CapsuleAPI.isAPI70())
                cameraParameters.set("rotation", 180);
            break;
        default:
            break;
        }

    	return cameraParameters;
    }
    
	@Override
	public boolean start() {
		// When the context is not an Activity, nothing runs and the camera stays closed, but true
		// is still returned.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSurfaceView.setVisibility(VISIBLE);
					state = PlatformService.State.STARTED;
					onResume();
				}
			});
		}
		return true;
	}

	@Override
	public void stop() {
		if (getContext() instanceof Activity) {
			// For a finishing Activity nothing is posted, so the state and the camera stay as they
			// were.
			if (((Activity) getContext()).isFinishing()) {
				return;
			}
			// Posted like start(), so the camera is released after a start() still waiting on
			// the UI thread.
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSurfaceView.setVisibility(INVISIBLE);
					state = PlatformService.State.STOPPED;
					onPause();
				}
			});
		} else {
			// Without an Activity the camera is released directly on the calling thread.
			state = PlatformService.State.STOPPED;
			onPause();
		}
	}

	@Override
	public void destroy() {
		// Resets the preview flags; the camera itself is released only by onPause.
		mPreviewRunning = false;
		surfaceReady = false;
		surfaceUsable = true;
	}

	@Override
	public boolean isStarted() {
			return state.equals(PlatformService.State.STARTED);
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public boolean init(Object payload) {
		return true;
	}

	@Override
	public View getView() {
		// The service's view is this layout itself, so callers add it to their own layout
		// directly.
		return this;
	}

	@Override
	public void addViewToLayout(View view) {
		// Added views become children too, so onLayout sizes them to the preview just like the
		// surface.
		this.addView(view);
	}

}
