/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context on a translucent RGBA surface and hands
 * each renderer callback first to a Gameplay object and then to the render listener. start and
 * stop toggle isRunning, which decides whether a frame is drawn at all; onResume starts the view,
 * and onPause stops it and waits for the gameplay pause on a helper thread. Screenshot requests
 * from any thread are stored in two volatile fields and served by the GL thread at the end of the
 * next frame. Camera parameters given through setCameraParameters are checked on each surface
 * change and turned into a vertical field of view for the gameplay. The render listener must be
 * set before the GL thread creates the surface, since the renderer calls it without a null check.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvivo.tools.listener.GlobalTicker;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class Gameplay3dView extends GLSurfaceView implements RenderServiceInterface {
	/** logger tag */
	public static final String TAG = "Gameplay3dView";

	/** default horizontal AOV */
	private final static float AOV_HORIZONTAL_DEFAULT 	= 54;
	/** upper bound for horizontal AOV */
	private final static float AOV_HORIZONTAL_MAX 		= 65;
	/** lower bound for horizontal AOV */
	private final static float AOV_HORIZONTAL_MIN 		= 40;

	/** default vertical AOV */
	private final static float AOV_VERTICAL_DEFAULT 	= 42;
	/** upper bound for vertical AOV */
	private final static float AOV_VERTICAL_MAX 		= 50;
	/** lower bound for vertical AOV */
	private final static float AOV_VERTICAL_MIN 		= 30;

	/** our gameplay 3d object */
	private final GameplayInterface gameplay3d;
	/** flag if view was runned. */
	public boolean isRunning = false;
	/** flag to check if screenshot should be made */
	private volatile boolean makeScreenshot = false;
	/** callback after screen capture is complete */
	private volatile ArchitectView.CaptureScreenCallback captureScreenCallback = null;
	/** reference to default display */
	private Display defaultDisplay;
	/** reference to internal getDisplayMode method */
	private Method methodGetDisplayMode;
	/** reference to internal render listener instance */
	private IRenderListener renderListener;
	/** angle of view horizontal */
	private float angleOfViewHorizontal;
	/** angle of view vertical */
	private float angleOfViewVertical;
	/** camera hardware parameters */
	private Camera.Parameters params;


	/**
	 * Same as the two-argument constructor with no XML attributes.
	 */
	public Gameplay3dView(final Context context) {
		this(context, null);
	}

	public Gameplay3dView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.gameplay3d = new Gameplay(context);

		// With no context or a finishing activity, the view is left without renderer or EGL setup,
		// and defaultDisplay and methodGetDisplayMode stay null.
		if (this.getContext() == null || (this.getContext() instanceof Activity && ((Activity)this.getContext()).isFinishing())) {
			return;
		}

		this.setEGLWindowSurfaceFactory(new OurWindowSurfaceFactory());

		this.setEGLContextFactory(new OurContextFactory());

		// The context factory below also requests client version 2 in its own attribute list.
		this.setEGLContextClientVersion(2);
		// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
		// stencil; the alpha channel, the TRANSLUCENT holder format and the zero-alpha clear color
		// let whatever lies behind the view show through.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);// matching
		this.setRenderer(new OurRenderer());
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		defaultDisplay = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		try{
			// Looked up by reflection because Display has no such public method; when the lookup
			// fails the field is null, the invoke in onDrawFrame throws and is ignored, and the
			// display mode is never sent on.
			methodGetDisplayMode = defaultDisplay.getClass().getMethod("getDisplayMode");
		}catch(Exception e){
			methodGetDisplayMode = null;
		}
	}

	@Override
	public void surfaceChangedNative(int width, int height) {
		// nothing to do here
	}

	public void setCameraParameters(Camera.Parameters params) {
		this.params = params;
	}

	/**
	 * set the fieldOfView os according to the saved parameter in the core
	 */
	private void setFieldOfViewParams() {
		// Set to true whenever the camera angles are missing, fail to read or lie outside the
		// bounds, and then replaced by defaults below.
		boolean invalidFoV = false;

		// Probes both getters first; a NullPointerException here clears the params field itself,
		// so later surface changes skip the field-of-view step altogether.
		try {
			if (params != null) {
				params.getHorizontalViewAngle();
				params.getVerticalViewAngle();
			}
		} catch (NullPointerException e2) {
			params = null;
		}


		if(params != null){
			try {
				angleOfViewHorizontal = params.getHorizontalViewAngle();
				angleOfViewVertical = params.getVerticalViewAngle();

			} catch (Exception e) {
				angleOfViewHorizontal = -1;
				angleOfViewVertical = -1;
				Log.d(TAG, "Error getting FoV angles");
			}

			// Accepts horizontal 40 to 65 and vertical 30 to 50 degrees; for example 60 and 47 are
			// kept, while 70 and 47 fall back to defaults.
			if (angleOfViewHorizontal != -1
					&& angleOfViewVertical != -1
					&& angleOfViewHorizontal >= AOV_HORIZONTAL_MIN
					&& angleOfViewHorizontal <= AOV_HORIZONTAL_MAX
					&& angleOfViewVertical >= AOV_VERTICAL_MIN
					&& angleOfViewVertical <= AOV_VERTICAL_MAX) {
				//fov within range, all good
			}
			else {
				//fov not within range, set some default values
				invalidFoV = true;
			}
		}
		else {
			invalidFoV = true;
		}

		if (invalidFoV) {
			angleOfViewHorizontal = AOV_HORIZONTAL_DEFAULT;

			// Keeps the preview aspect ratio: with a 640 by 480 preview the vertical angle is 54 *
			// 480 / 640 = 40.5; without a preview size it is 42.
			if((params != null) && (params.getPreviewSize() != null))
				angleOfViewVertical = (angleOfViewHorizontal * params.getPreviewSize().height)/params.getPreviewSize().width;
			else
				angleOfViewVertical = AOV_VERTICAL_DEFAULT;
		}
	}

	@Override
	public void setCullingDistance(float distance) {
		this.gameplay3d.setCullingDistance(distance);
	}

	@Override
	public float getCullingDistance(){
		return this.gameplay3d.getCullingDistance();
	}

	public void setFarClippingPlane(float distance) {
		this.gameplay3d.setFarClippingPlane(distance);
	}


	/** renderer listener */
	private class OurRenderer implements GLSurfaceView.Renderer {
		/**
		 * Starts at -1 so the first mode that is read always differs and is pushed to the core.
		 */
		private int currentDisplayMode = -1;
		@Override
		public void onDrawFrame(GL10 gl) {
			if (isRunning) {
				try{
					// Runs every drawn frame, so a change of display mode reaches the core on the
					// next frame; any failure, including a parent that is not an ArchitectView, is
					// ignored.
					Integer displayMode = (Integer)methodGetDisplayMode.invoke(defaultDisplay);
					if (displayMode != currentDisplayMode){
						currentDisplayMode = displayMode;
						ArchitectView av = (ArchitectView)Gameplay3dView.this.getParent().getParent();
						// Mode 1 switches the core to 3D display; any other value switches it off.
						av.setDisplayMode3dInCore(displayMode == 1);
					}
				} catch (Exception e) {	}

				// Gameplay draws first, then the listener, and the ticker sync follows both.
				Gameplay3dView.this.gameplay3d.onDrawFrame();
				Gameplay3dView.this.renderListener.onDrawFrame();

				// do our global sync stuff after rendering something
				GlobalTicker.INSTANCE.syncOnNextTick();
			}

			// Checked even while stopped. The flags are reset before the capture, so each request
			// yields a single bitmap and one made meanwhile waits for the next frame.
			if (Gameplay3dView.this.makeScreenshot && Gameplay3dView.this.captureScreenCallback != null && Gameplay3dView.this.getWidth() > 0 && Gameplay3dView.this.getHeight() > 0) {
				final ArchitectView.CaptureScreenCallback callback = Gameplay3dView.this.captureScreenCallback;
				Gameplay3dView.this.makeScreenshot = false;
				Gameplay3dView.this.captureScreenCallback = null;
				// The capture and the callback both run on the GL thread, inside this frame, after
				// the scene was drawn.
				callback.onScreenCaptured(Gameplay3dView.this.captureScreen(Gameplay3dView.this.getWidth(), Gameplay3dView.this.getHeight(), gl));
			}
		}



		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
					GL10.GL_FASTEST);
			// Lowers the priority of the GL thread that runs this callback.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			String resourcePath = "file:///android_asset";
			Gameplay3dView.this.gameplay3d.setResourcePath(resourcePath);
			Gameplay3dView.this.gameplay3d.onSurfaceCreated();
			Gameplay3dView.this.renderListener.onSurfaceCreated();

			WindowManager wm = (WindowManager) Gameplay3dView.this.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			// Sends the current rotation so the gameplay knows the orientation before the first
			// frame.
			Gameplay3dView.this.orientationChanged(rotation);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The viewport always covers the whole new surface size.
			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
					GL10.GL_FASTEST);

			// The field of view is recomputed only when camera parameters were given; the gameplay
			// gets just the vertical angle.
			if (params != null) {
				setFieldOfViewParams();
				Gameplay3dView.this.gameplay3d.setFieldOfView(Gameplay3dView.this.angleOfViewVertical);
			}

			Gameplay3dView.this.gameplay3d.onSurfaceChanged(width, height);
			Gameplay3dView.this.renderListener.onSurfaceChanged();
		}
	}

	/** Customize the Context creation to use OpenGL ES 2.0 */
	private class OurContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * The EGL attribute key for the client version, which EGL10 has no constant for.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			// Attribute pairs ending in EGL_NONE, asking for an ES 2 context that shares with no
			// other context.
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/** Customize the window Surface creation */
	private class OurWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
			int[] r = new int[1];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, r);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, r);

			// matching format
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}

	/**
	 * The calling thread blocks until gameplay3d.onDestroy has returned on the helper thread.
	 */
	public void onDestroy() {
		// destroy runs on a separate thread; the calling thread waits for it via join()
		Thread destroyGamePlayThread =  new Thread(new Runnable() {
			@Override
			public void run() {
				if (Gameplay3dView.this.gameplay3d != null) {
					Gameplay3dView.this.gameplay3d.onDestroy();
				}
			}
		});
		try {
			destroyGamePlayThread.start();
			// A thread that has already finished needs no join.
			if(destroyGamePlayThread.isAlive()) {
				destroyGamePlayThread.join();
			}
		} catch (InterruptedException e) {
			// An interrupted wait is turned into an unchecked exception, so the caller cannot
			// carry on unaware.
			throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK gameplay3d view, please check life-cycle calls");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.start();
		this.gameplay3d.onResume();
	}

	@Override
	public void onPause() {
		// super.onPause pauses the GL thread before drawing is switched off and the gameplay is
		// paused.
		super.onPause();

		this.stop();

		// pause runs on a separate thread; the calling thread waits for it via join()
		Thread pauseGamePlayThread =  new Thread(new Runnable() {
			@Override
			public void run() {
				if (Gameplay3dView.this.gameplay3d != null) {
					Gameplay3dView.this.gameplay3d.onPause();
				}
			}
		});
		pauseGamePlayThread.start();
		try {
			if(pauseGamePlayThread.isAlive()) {
				pauseGamePlayThread.join();
			}
		} catch (InterruptedException e) {
			// An interrupted wait is only printed, so this method may return before the gameplay
			// has finished pausing.
			e.printStackTrace();
		}
	}

	@Override
	public boolean init(Object status) {
		// The status argument is ignored and setup always reports success.
		return true;
	}

	@Override
	public boolean start() {
		isRunning = true;
		return true;
	}

	@Override
	public void stop() {
		isRunning = false;
	}

	@Override
	public void destroy() {
		// Same blocking teardown as onDestroy.
		this.onDestroy();
	}


	@Override
	public boolean isStarted() {
		return this.isRunning;
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public void invalidateSurface() {
		// Asks the view system for a redraw; postInvalidate may be called from any thread.
		this.postInvalidate();
	}



	@Override
	public void orientationChanged(int rotation) {
		this.gameplay3d.orientationChanged(rotation);
	}

	/**
	 * Reads the current color buffer back into an RGB_565 bitmap of width by height pixels; it
	 * must run on the GL thread with the frame still bound.
	 */
	private Bitmap captureScreen(int width, int height, GL10 gl10) {
		int screenshotSize = width * height;
		// Four bytes per pixel for GL_RGBA with unsigned bytes: a 1080 by 1920 surface needs
		// 8294400 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
		bb.order(ByteOrder.nativeOrder());
		gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
		int[] pixelsBuffer = new int[screenshotSize];
		// On a little-endian device each pixel's R, G, B, A bytes become the int 0xAABBGGRR,
		// whereas setPixels expects 0xAARRGGBB, so red and blue end up swapped.
		bb.asIntBuffer().get(pixelsBuffer);

		/* OpenGL rows start at the bottom, so the rows are written flipped */
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// glReadPixels returns the bottom row first, so reading starts at the last row with a
		// negative stride: for width 4 and height 3 the rows are taken at offsets 8, 4 and 0.
		bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0, width, height);

		/* swap the red and blue channels of the RGB_565 pixels */
		short[] sBuffer = new short[screenshotSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bitmap.copyPixelsToBuffer(sb);
		for (int i = 0; i < screenshotSize; i++) {
			short v = sBuffer[i];
			// Moves the low 5 bits to the top and the top 5 bits to the bottom while keeping the 6
			// green bits in place, so 0xF800 becomes 0x001F and 0x07E0 stays as it is.
			sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		((Buffer) sb).rewind();
		// The buffer has to be rewound first because copyPixelsToBuffer moved its position to the
		// end.
		bitmap.copyPixelsFromBuffer(sb);
		return bitmap;
	}

	/**
	 * Only queues the request; the bitmap arrives on the GL thread after the next frame, and a
	 * second request made before then replaces the first callback.
	 */
	public void captureScreen(ArchitectView.CaptureScreenCallback callback) {
		// The callback is written before the flag, so once the GL thread sees the flag set it also
		// sees the callback.
		this.captureScreenCallback = callback;
		this.makeScreenshot = true;
	}

	@Override
	public void setRenderListener(IRenderListener listener) {
		// Must be called before the surface is created, because the renderer callbacks use this
		// listener directly.
		this.renderListener = listener;
	}
}
