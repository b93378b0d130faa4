/*
 * Hosts the native renderer in a translucent GLSurfaceView and exposes it as a render service. The
 * constructor installs custom EGL context and surface factories plus a renderer. On the render
 * thread, the first context creation initialises PVRShell, the surface callbacks set up the native
 * view, field of view and size, and onDrawFrame renders only while start has set isRunning, at
 * most once per 50 ms. Camera parameters handed in are read only when the surface size changes.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@Deprecated
class PVRShellView extends GLSurfaceView implements RenderServiceInterface {

	// Default aov values for devices without (or not working) getVerticalViewAngle()
	private static final float AOV_HORIZONTAL_DEFAULT = 54.0f;
	private static final float AOV_VERTICAL_DEFAULT =  42.0f;

	// Accepted range for the aov values reported by the camera
	private static final float AOV_HORIZONTAL_MIN = 40.0f;
	private static final float AOV_HORIZONTAL_MAX = 65.0f;
	private static final float AOV_VERTICAL_MIN = 30.0f;
	private static final float AOV_VERTICAL_MAX = 50.0f;
	
	public static final String TAG = "PVRShellView";


	private final PVRShell pvrShell;
	/**
	 * Keeps native initialise to one call per view, since a new context can be created after each
	 * pause.
	 */
	private boolean isInitalized = false;

	public boolean isRunning = false;
	/**
	 * Null until setCameraParameters, and set back to null if reading the view angles throws a
	 * NullPointerException.
	 */
	private Camera.Parameters params;
	private float angleOfViewHorizontal;
	private float angleOfViewVertical;
	/**
	 * Distance based scaling factor handed to native code when the surface is created.
	 */
	private static float dbsParam = 0.1f;
		

	public PVRShellView(Context context) {
		this(context, null);
	}

	/**
	 * GL setup is skipped when the context is an Activity that is already finishing; GLSurfaceView
	 * requires the factories and config chooser before setRenderer.
	 */
	public PVRShellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pvrShell = new PVRShell(context);
		if (getContext() != null) {
			if (!(getContext() instanceof Activity) || !((Activity) getContext()).isFinishing()) {
				setEGLWindowSurfaceFactory(new OurWindowSurfaceFactory());
				setEGLContextFactory(new OurContextFactory());
				setEGLContextClientVersion(2);
				// 8 bits each for red, green, blue and alpha, 16 bits of depth, no stencil; the
				// alpha channel is what the translucent format relies on.
				setEGLConfigChooser(8, 8, 8, 8, 16, 0);

				setRenderer(new OurRenderer());
				// Enable transparency
				getHolder().setFormat(PixelFormat.TRANSLUCENT);
			}
		}
	}
	
	
	

	private class OurContextFactory implements EGLContextFactory {

		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			
			// Runs on the render thread before the first context exists, so native setup precedes
			// InitViewNative in onSurfaceCreated.
			if(!isInitalized){
				isInitalized = true;
				pvrShell.initialise();
			}

			int index = 0;
			int[] attrib_list = new int[32];

			attrib_list[31] = EGL10.EGL_NONE;

			// With BUILD_OGLES2 defined the list is {client version key, 2, EGL_NONE}; otherwise
			// just {EGL_NONE}, leaving EGL's default client version.
			if (pvrShell.IsDefinedNative("BUILD_OGLES2")) {
				attrib_list[index++] = EGL_CONTEXT_CLIENT_VERSION;
				
				attrib_list[index++] = 2;
			}

			attrib_list[index++] = EGL10.EGL_NONE;

			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
					attrib_list);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			// The native view is released before eglDestroyContext, while the context still
			// exists.
			pvrShell.ReleaseViewNative();
			egl.eglDestroyContext(display, context);
		}
	}

	private class OurWindowSurfaceFactory implements EGLWindowSurfaceFactory {

		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
				Object nativeWindow) {

			/*
			 * Inspect EGLConfig
			 */
			int[] value = new int[1];

			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, value);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, value);

			pvrShell.SetIntNative(PVRShell.prefConfig, value[0]);

			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}

	private class OurRenderer implements GLSurfaceView.Renderer {
		private long startTime;

		@Override
		public void onDrawFrame(GL10 gl) {
			// Frame starts are spaced at least 50 ms apart: if 30 ms passed since the last start,
			// the thread sleeps 20 ms. That interval includes the previous render, since startTime
			// is taken before rendering.
			if (isRunning) {
				long endTime = System.currentTimeMillis();
				long delta = endTime - startTime;

				if (delta < 50) {
					try {
						Thread.sleep(50 - delta);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				startTime = System.currentTimeMillis();
				pvrShell.RenderSceneNative();
			}

		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			// Initialise render context
			pvrShell.InitViewNative();

			gl.glDisable(GL10.GL_DITHER);

            // transparent background
			gl.glClearColor(0, 0, 0, 0);

			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// Uses the static dbsParam with fixed cut-offs of 10 and 20000, so the value current
			// at surface creation is the one native code gets.
			pvrShell.setDistanceBasedScalingParams(dbsParam, 10.0f, 20000.0f);

			/** sets thread priority of openGL render thread slightly below normal */
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);

			startTime = System.currentTimeMillis();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);


			// Without camera parameters no field of view is sent and native code keeps its
			// previous one.
			if (params != null) {
				setFieldOfViewParams();
				float fov;
				// In landscape the camera's vertical angle is used directly; when the surface is
				// at least as tall as wide it is widened by the aspect ratio.
				if(width>height){
					fov = angleOfViewVertical;		
				} else{
					fov = calculateFov(width,height);			
				}
				pvrShell.setFieldOfViewNative(fov);
			}
			pvrShell.SetIntNative(PVRShell.prefWidth, width);
			pvrShell.SetIntNative(PVRShell.prefHeight, height);

			pvrShell.SurfaceChangedNative(width, height);
		}
		
		/**
		 * Scales the tangent of the half angle by height over width: 42 degrees on a 720x1280
		 * surface gives tan 21° = 0.384, times 1.778 = 0.682, atan 34.3°, doubled to about 68.6°.
		 */
		private float calculateFov(int width, int height)
		{
			float result = (float) Math.toRadians(angleOfViewVertical*0.5);
			double tanResult = Math.tan(result);
			float secondResult = (float) (tanResult*height/width);
			double finalResult = Math.atan(secondResult)*2;
			return (float) Math.toDegrees(finalResult);
		}
	}

	/**
	 * Ignores width and height; pausing and resuming can make GLSurfaceView release and rebuild
	 * its EGL state, which reruns the factories and the renderer's surface callbacks.
	 */
	@Override
	public void surfaceChangedNative(int width, int height) {
		this.onPause();
		this.onResume();
	}

	public void setCameraParameters(Camera.Parameters params) {
		this.params = params;
	}

	/**
	 * Uses the camera angles only when horizontal lies in 40-65 and vertical in 30-50 degrees;
	 * otherwise horizontal becomes 54 and vertical follows the preview aspect, e.g. 640x480 gives
	 * 54*480/640 = 40.5, or 42 without a preview size.
	 */
	private void setFieldOfViewParams() {
		boolean validValues = false;

		/* Catch any null exception when params is in an illegal state */
		try {
			// This probe only drops params when a getter throws a NullPointerException, which
			// sends the code straight to the defaults.
			if (params != null ) {
				params.getHorizontalViewAngle();
				params.getVerticalViewAngle();
			}
		} catch ( NullPointerException e) {
			params = null;
		}

		if (params != null) {
			try {
				angleOfViewHorizontal = params.getHorizontalViewAngle();
				angleOfViewVertical = params.getVerticalViewAngle();
			}
			catch (Exception e) {
				// -1 fails the range check below, forcing the defaults.
				angleOfViewHorizontal = -1;
				angleOfViewVertical = -1;
			}
			if (angleOfViewHorizontal != -1 && angleOfViewVertical != -1 &&
					angleOfViewHorizontal >= AOV_HORIZONTAL_MIN && angleOfViewHorizontal <= AOV_HORIZONTAL_MAX &&
					angleOfViewVertical >= AOV_VERTICAL_MIN && angleOfViewVertical <= AOV_VERTICAL_MAX) {
				validValues = true;
			}
		}
		if (!validValues) {
			angleOfViewHorizontal = AOV_HORIZONTAL_DEFAULT;
			if (params != null && params.getPreviewSize() != null)
				angleOfViewVertical = AOV_HORIZONTAL_DEFAULT * params.getPreviewSize().height / params.getPreviewSize().width;
			else 
				angleOfViewVertical = AOV_VERTICAL_DEFAULT;
		}

	}

	public void setCullingDistance(float d) {
		pvrShell.setCullingDistance(d);
	}

	public float getCullingDistance() {
		return pvrShell.getCullingDistance();
	}

	public void setFarClippingPlane(float d) {
		pvrShell.setFarClippingPlane(d);
	}
	
	public static void setDistanceBasedScalingParameters(float dbs, float cutOffMin, float cutOffMax){
		dbsParam = dbs;
	}

	public void onDestroy() {
		pvrShell.destroy();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}
	
	

	@Override
	public boolean start() {
		// Change state, which enables onDrawFrame-callback
		isRunning = true;
		return true;
	}

	@Override
	public void stop() {
		// Change state, which disables onDrawFrame-callback
		isRunning = false;
	}

	@Override
	public void destroy() {
		this.onDestroy();
	}

	@Override
	public boolean init(Object payload) {
		return true;
	}

	@Override
	public boolean isStarted() {
		return isRunning;
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public void invalidateSurface() {
        this.postInvalidate();
	}

	@Override
	public void setRenderListener(IRenderListener listener) {
		//Nothing used yet
	}

	@Override
	public void orientationChanged(int orientation) {
		this.pvrShell.OrientationChangedNative(orientation);
	}
}
