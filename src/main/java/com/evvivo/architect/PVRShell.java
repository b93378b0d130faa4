/*
 * Bridges the app to a native rendering shell. initialise runs native Init, sets the native read
 * and write paths under the app data directory, seeds width and height from the display, then
 * calls InitApplication; the other calls assume it has run, and PVRShellView runs it when the
 * first EGL context is created. Input handlers map Android touches and keys to native key ids. The
 * remaining methods forward to static native functions, so the object keeps no state beside its
 * context.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Evvivo PVRShell class.
 */
class PVRShell {
	private final Context ctx;

	public PVRShell(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * A failure in Init or InitApplication throws RuntimeException and skips every later step.
	 */
	public void initialise() {
		ApplicationInfo appInfo = ctx.getApplicationInfo();

		if (!Init()) {
			throw new RuntimeException("Failed to initialise PVRShell");
		}

		// Both paths end with a slash; reads come from the files subdirectory and writes go to the
		// data directory itself.
		String ReadPath = appInfo.dataDir + "/files/";
		SetWritePath(appInfo.dataDir + "/");
		SetReadPath(ReadPath);

		// get screen size
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// Full display size in pixels; PVRShellView later replaces both values with the GL surface
		// size in onSurfaceChanged.
		SetInt(prefWidth, dm.widthPixels);
		SetInt(prefHeight, dm.heightPixels);


		if (!InitApplication()) {
			throw new RuntimeException("Failed to initialise application");
		}

	}

	public boolean destroy() {
		return QuitApplication();
	}

	/**
	 * Only a finger lift acts, storing the position as a tap and sending the space-bar key id;
	 * returning true for every action keeps the whole gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			SetTouch(event.getX(), event.getY(), true);
			KeyPressed(KeyNameACTION1);
		}
        return true;
	}

	/**
	 * Only ACTION_DOWN is mapped; other actions skip the switch and return true. An unmapped key
	 * code returns false so the event can reach other handlers, e.g. KEYCODE_S sends
	 * KeyNameScreenshot while KEYCODE_A returns false.
	 */
	public boolean onKeyDown(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SPACE:
				KeyPressed(KeyNameACTION1);
				break;

			case KeyEvent.KEYCODE_SHIFT_LEFT:
				KeyPressed(KeyNameACTION2);
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				KeyPressed(KeyNameUP);
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				KeyPressed(KeyNameDOWN);
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				KeyPressed(KeyNameLEFT);
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				KeyPressed(KeyNameRIGHT);
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				KeyPressed(KeyNameSELECT);
				break;
			case KeyEvent.KEYCODE_S:
				KeyPressed(KeyNameScreenshot);
				break;

			default:
				return false;
			}
		}
		return true;
	}




	/*****************************************************************************
	 * PVRShell parameters and functions
	 ****************************************************************************/
	public static final int prefAppName = 0;

	/**
	 * Preference ids passed as the pref argument of the SetInt, GetInt and GetBool natives; from
	 * Java only prefWidth, prefHeight and prefConfig are set.
	 */
	public static final int prefWidth = 2;
	public static final int prefHeight = 3;

	public static final int prefZbufferContext = 5;
	public static final int prefStencilBufferContext = 8;
	public static final int prefFSAAMode = 9;
	public static final int prefColorBPP = 11;
	public static final int prefDepthBPP = 12;

	public static final int prefConfig = 18;
	public static final int prefRequestedConfig = 19;

	/**
	 * Key ids for KeyPressed; the input handlers send all of them except KeyNameQUIT.
	 */
	public static final int KeyNameQUIT = 1;
	public static final int KeyNameSELECT = 2;

	public static final int KeyNameACTION1 = 3;
	public static final int KeyNameACTION2 = 4;
	public static final int KeyNameUP = 5;
	public static final int KeyNameDOWN = 6;
	public static final int KeyNameLEFT = 7;
	public static final int KeyNameRIGHT = 8;

	public static final int KeyNameScreenshot = 9;

	public static native void SetTouch(float xPos, float yPos, boolean tapped);

	public static native void KeyPressed(int KeyNameChar);

	/* "Polling functions" */
	public boolean InitViewNative() {
		// Each public wrapper forwards to the private static native of the same base name and
		// returns its result unchanged.
		return InitView();
	}

	private static native boolean InitView();

	public boolean RenderSceneNative() {
		return RenderScene();
	}

	private static native boolean RenderScene();

	public boolean ReleaseViewNative() {
		return ReleaseView();
	}

	private static native boolean ReleaseView();

	public boolean SurfaceChangedNative(int width, int height) {
		// PVRShellView calls this after storing the new width and height preferences.
		return SurfaceChanged(width, height);
	}

	private static native boolean SurfaceChanged(int width, int height);

	/* "PVRShell wrapper functions" */
	public boolean IsDefinedNative(String psDefine) {
		return IsDefined(psDefine);
	}

	private static native boolean IsDefined(String psDefine);

	public boolean SetIntNative(int pref, int i) {
		return SetInt(pref, i);
	}

	private static native boolean SetInt(int pref, int i);

	/**
	 * Static, unlike the other wrappers, so it can be read without a PVRShell instance.
	 */
	public static int GetIntNative(int pref) {
		return GetInt(pref);
	}

	private static native int GetInt(int pref);

	public boolean GetBoolNative(int pref) {
		return GetBool(pref);
	}

	private static native boolean GetBool(int pref);

	/* "Init" and "Quit function" */
	private static native boolean SetReadPath(String psPath);

	private static native boolean SetWritePath(String psWritePath);

	private static native boolean Init();

	private static native boolean InitApplication();

	private static native boolean QuitApplication();

	private static native boolean SetString(int pref, String str);

	public void setFieldOfViewNative(float angleOfViewVertical) {
		SetFieldOfView(angleOfViewVertical);
	}

	private static native void SetFieldOfView(float angleOfViewVertical);

	public void setCullingDistance(float d) {
		SetCullingDistance(d);
	}

	private static native void SetCullingDistance(float d);

	public void setFarClippingPlane(float d) {
		SetFarClippingPlane(d);
	}

	private static native void SetFarClippingPlane(float d);

	public void setDistanceBasedScalingParams(float dbs, float cutOffMin, float cutOffMax) {
		SetDistanceBasedScalingParameters(dbs, cutOffMin, cutOffMax);
	}

	private static native void SetDistanceBasedScalingParameters(float dbs, float cutOffMin, float cutOffMax);

	public float getCullingDistance() {
		return GetCullingDistance();
	}

	private static native float GetCullingDistance();

	public void OrientationChangedNative(int orientation) {
		OrientationChanged(orientation);
	}

	private static native void OrientationChanged(int orientation);

}
