/*
 * Shows the device camera preview and passes each preview frame to native code. setCameraParams
 * picks a preview size near 640x480. start() then adds the SurfaceView on the UI thread and calls
 * startCam, and surfaceCreated also calls startCam. startCam opens the camera only when the
 * surface is usable and no camera is open, so whichever of these two runs second opens it through
 * initializeIRCam. From then on onPreviewFrame hands each filled buffer to native Update and
 * requeues it, until stop() releases the camera.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.tools.compatibility.CapsuleAPI;
import com.evvivo.tools.services.CameraServiceInterface;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

class CameraPreviewAR extends FrameLayout implements CameraServiceInterface, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Target size passed to getOptimalPreviewSize; a supported size that matches it exactly wins
     * at once.
     */
    private static int DESIRED_WIDTH = 640;
    private static int DESIRED_HEIGHT = 480;

    private final String TAG = "Preview";
    SurfaceView mSurfaceView;
    protected SurfaceHolder mHolder;
    protected Camera.Size mPreviewSize;
    List<Camera.Size> mSupportedPreviewSizes;
    protected Camera mCamera = null;
    /**
     * Guards initializeIRCam so a running preview is not configured a second time; stop and
     * destroy clear it.
     */
    protected boolean mPreviewRunning = false;
    protected boolean surfaceReady = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCam opens nothing while it is
     * false.
     */
    private boolean surfaceUsable = false;
    private Object texture;
    /**
     * Stays null until start() first runs, so isStarted is false before then; stop sets STOPPED
     * only when a camera was open.
     */
    private PlatformService.State state;

    public CameraPreviewAR(Context context) {
        super(context);
        init(context);
    }

    public CameraPreviewAR(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        // The surface view is added to the layout later, in addInternalViews()

        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Marks the surface as fed by an external producer, which older Android versions need for
        // a camera preview display.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * @param parameters Camera Parameters
     */
    public void setCameraParams(Camera.Parameters parameters) {
        if (parameters != null) {
            //get List of Supported Camera Preview Sizes
            mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
            // This is null when the sizes list is null or empty, and initializeIRCam returns early
            // while it stays null.
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, DESIRED_WIDTH, DESIRED_HEIGHT);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!changed || getChildCount() <= 0) {

            // Without a change or children the base layout places the children
            super.onLayout(changed, l, t, r, b);
        } else {
            final int width = (r - l);
            final int height = (b - t);
            // whats my real width? (orientation switched / switcher)
            int realWidth = width;
            int realHeight = height;
            // Swaps so realWidth is the longer side, e.g. a 480x800 portrait layout becomes
            // realWidth 800 and realHeight 480.
            if (realHeight > realWidth) {
                int temp = realWidth;
                realWidth = realHeight;
                realHeight = temp;
            }
            // Here we store the max. possible Preview Width/Height
            int finalPreviewWidth = realWidth;
            int finalPreviewHeight = realHeight;

            if (mPreviewSize != null) {
                // If we got right Preview Size, change values ...
                finalPreviewWidth = mPreviewSize.width;
                finalPreviewHeight = mPreviewSize.height;
            }
            int diffWidth = (finalPreviewWidth - realWidth);
            int diffHeight = (finalPreviewHeight - realHeight);
            // With a preview of 640x480 in an 800x480 area, diffWidth is -160 and diffHeight is 0,
            // so the else branch scales.
            if (diffWidth >= 0 && diffHeight >= 0) {
                // No changes on size 
            } else {
                // One or both of the dimensions were smaller, we need to scale the other one accordingly (fit rule)

                if (diffWidth < diffHeight) {
                    // Scale height to the available width
                    float wPrime = (float) realWidth / (float) finalPreviewWidth;
                    // Continuing the example: wPrime = 800/640 = 1.25, so height becomes 600 and
                    // width becomes 800, filling the width while the height overflows.
                    finalPreviewHeight = (int) (finalPreviewHeight * wPrime);
                    finalPreviewWidth = realWidth;
                } else {
                    // Scale width to the available height
                    float hPrime = (float) realHeight / (float) finalPreviewHeight;
                    finalPreviewWidth = (int) (finalPreviewWidth * hPrime);
                    finalPreviewHeight = realHeight;
                }

            }

            // Lay out the child views of this layout
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // In a portrait measurement the computed width and height are swapped before each
                // child is laid out.
                if (getMeasuredHeight() > getMeasuredWidth()) {
                    // Set Previewsize the other way around
                    child.layout(l, t, finalPreviewHeight, finalPreviewWidth);
                } else {
                    // Set Previewsize as intended
                    child.layout(l, t, finalPreviewWidth, finalPreviewHeight);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        mHolder = holder;
        // The IOException is only printed and the surface is still marked usable, so startCam
        // proceeds.
        try {
            if (mCamera != null) {
                //set Preview Display here
                mCamera.setPreviewDisplay(mHolder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        surfaceUsable = true;
        startCam();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag so later startCam calls open nothing; releasing the camera is left
        // to stop().
        surfaceUsable = false;
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int desiredWidth, int desiredHeight) {
        if (sizes != null) {

            // Here we pick the Preview Size that is nearest in terms of difference from desired with / desired height
            Camera.Size optimalSize = null;
            for (Camera.Size currSize : sizes) {
                if (currSize.width == desiredWidth && currSize.height == desiredHeight) {
                    return currSize;
                }
                if (optimalSize == null) {
                    optimalSize = currSize;
                } else {
                    // Distance is the summed absolute gap. For a 640x480 target: 800x600 gives
                    // 280, 640x360 gives 120 and 720x480 gives 80, so 720x480 is chosen. Ties keep
                    // the earlier size because the comparison is strict.
                    int currdiff = (Math.abs(currSize.width - desiredWidth) + Math.abs(currSize.height - desiredHeight));
                    int bestdiff = (Math.abs(optimalSize.width - desiredWidth) + Math.abs(optimalSize.height - desiredHeight));
                    if (currdiff < bestdiff) {
                        optimalSize = currSize;
                    }
                }
            }

            return optimalSize;
        }

        return null;
    }

    @Override
    public void onRotationChanged(int rotation) {
    }

    public void initializeIRCam() throws IOException {
        // Returns silently when there is no camera, context or chosen size, or when the preview
        // already runs.
        if (mCamera == null
                || getContext() == null
                || mPreviewSize == null
                || mPreviewRunning) {

            return;
        }

        Camera.Parameters params = mCamera.getParameters();

        {
            // default all is well case
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);


            // Set the recording hint only on the Nexus 4
            if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
                CapsuleAPI.setRecordingHint(params);
            }

            CapsuleAPI.setAutoFocusMode(params);

            // For Preview Callback Buffered
            mCamera.addCallbackBuffer(new byte[mPreviewSize.width * mPreviewSize.height * 3 / 2]);
            mCamera.addCallbackBuffer(new byte[mPreviewSize.width * mPreviewSize.height * 3 / 2]);
            mCamera.setPreviewCallbackWithBuffer(this);

        }

        // Applies the size, hint and focus mode together before the texture is attached and the
        // preview starts.
        mCamera.setParameters(params);

        // Attach the texture before starting the preview
        texture = CapsuleAPI.getSurfaceTexture();
        CapsuleAPI.setCameraTexture(mCamera, texture);

        mCamera.startPreview();
        mPreviewRunning = true;
        // The view is hidden once the preview runs; frames still arrive through the buffered
        // callback.
        mSurfaceView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (!surfaceReady) {
            surfaceReady = true;
        }
    }

    /**
     * Open and start the camera if we have got a Surface
     */
    private void startCam() {

        // Makes the repeated calls from start() and surfaceCreated harmless once a camera is open.
        if (!surfaceUsable || mCamera != null) {

            return;
        }

        try {

            mCamera = Camera.open();
            initializeIRCam();

        } catch (Exception exception) {

            // A failure in open or initializeIRCam releases and clears the camera so a later
            // startCam can try again.
            if (mCamera != null) {
                mCamera.release();
            }

            mCamera = null;
            Log.e(TAG, "Exception on setting up Camera", exception);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // Stops the preview only when the host Activity is finishing and the service is started;
        // the camera is not released here.
        if (getContext() instanceof Activity) {
            if (((Activity) getContext()).isFinishing()) {
                if (mCamera != null && this.state == PlatformService.State.STARTED) {
                    mCamera.stopPreview();
                }
            }
        }
    }

    private void addInternalViews() {
        // add surfaceView (if startup)
        if (mSurfaceView.getParent() == null) {
            addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        } else {
            // Re-adding the view right after a GLSurfaceView child places it above that view in
            // the FrameLayout's drawing order.
            removeView(mSurfaceView);
            // put it back right after the GL view
            for (int i = 0; i < this.getChildCount(); i++) {
                if (this.getChildAt(i) instanceof GLSurfaceView) {
                    addView(mSurfaceView, i + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                }
            }
        }
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean start() {
        // Returns false while a camera is open; otherwise it returns true, even when the context
        // is not an Activity and nothing gets scheduled.
        if (mCamera != null) {
            return false;
        }

        this.state = PlatformService.State.STARTED;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                public void run() {
                    addInternalViews();
                    startCam();
                }
            });
        }
        return true;
    }

    @Override
    public void stop() {
        if (mCamera != null) {
            this.state = PlatformService.State.STOPPED;
            // The callback is cleared before stopping so no further frames reach Update, and
            // release frees the device for other users.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mPreviewRunning = false;
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void destroy() {
        // Stops a started service, then resets the flags so a later surfaceCreated and start can
        // open the camera again.
        if (this.isStarted()) {
            this.stop();
        }
        mPreviewRunning = false;
        surfaceReady = false;
        surfaceUsable = true;
    }

    @Override
    public String getName() {
        return "camera";
    }

    @Override
    public void onPreviewFrame(byte[] yuvs, Camera camera) {
        // Requeueing the buffer is required; without it the camera runs out of its two buffers and
        // callbacks stop.
        Update(yuvs, yuvs.length);
        mCamera.addCallbackBuffer(yuvs);
    }

    @Override
    public boolean init(Object json) {
        // The json argument is ignored. The size is pushed to native code with core rendering
        // enabled, and the method returns false until a preview size has been chosen.
        if (mPreviewSize != null) {
            UpdatePreviewSize(mPreviewSize.width, mPreviewSize.height);
            SetCoreRendering(true);
            SetCameraLandscape(ArchitectHelper.isCameraLandscape(getContext()));
            return true;
        }
        return false;
    }

    /**
     * Load frames into native level
     *
     * @param yuvs   preview frame bytes
     * @param length number of bytes in the frame
     */
    private static native void Update(byte[] yuvs, int length);

    private static native void UpdatePreviewSize(int width, int height);

    private static native void SetCameraLandscape(boolean bLandscape);

    private static native void SetCoreRendering(boolean enabled);

    @Override
    public boolean isStarted() {
        // Compares against the state that start() and stop() set; it is false while the state is
        // null.
        return state == PlatformService.State.STARTED;
    }

    @Override
    public void addViewToLayout(View view) {
        addView(view);
    }

    @Override
    public View getView() {
        return this;
    }
}
