package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvivo.tools.compatibility.CapsuleAPI;
import com.evvivo.tools.image.ImageUtil;
import com.evvivo.tools.services.CameraServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The AR view: the camera service with the 3d view inside, the transparent web view showing the
 * world above them and an overlay for the splash. The owner forwards its lifecycle (onCreate,
 * onPostCreate, onResume, onPause, onDestroy, onLowMemory) to this view.
 */
public class ArchitectView extends FrameLayout {

	private static final String TAG = ArchitectView.class.getSimpleName();

	/** scheme of the URLs the world invokes for the url listeners */
	private static final String ARCHITECT_URL_SCHEME = "architect://";
	private static final String ASSET_BASE_URL = "file:///android_asset/";
	/** source handed to the core with positions set through {@link #setLocation} */
	private static final String LOCATION_SOURCE = "app";
	private static final String SERVICE_SENSORS = "sensors";
	private static final String SERVICE_CAMERA = "camera";
	/** models whose camera layout must not follow the display rotation; none known so far */
	private static final String[] BLACKLISTED_MODELS = {};

	public static boolean ISLIBRARYLOADED = false;

	static {
		try {
			System.loadLibrary("architect");
			ISLIBRARYLOADED = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Could not load the architect library", e);
		}
	}

	public interface ArchitectUrlListener {
		/**
		 * @return <code>true</code> if the url was handled
		 */
		public boolean urlWasInvoked(String uriString);
	}

	public interface SensorAccuracyChangeListener {
		/**
		 * @param accuracy one of the SensorManager.SENSOR_STATUS_* values of the compass
		 */
		public void onCompassAccuracyChanged(int accuracy);
	}

	public interface CaptureScreenCallback {
		public void onScreenCaptured(Bitmap screenCapture);
	}

	private final List<ArchitectUrlListener> urlListeners = new ArrayList<ArchitectUrlListener>();
	private String licenseKey;
	private CameraServiceInterface cameraService;
	private Gameplay3dView gameplay3dView;
	private ServiceManager serviceManager;
	private ArchitectWebView webView;
	private ModelManager modelManager;
	private SoundManager soundManager;
	private VideoManager videoManager;
	private FrameLayout overlay;

	public ArchitectView(Context context) {
		super(context);
	}

	public ArchitectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static boolean isBlacklistedDevice() {
		for (final String model : BLACKLISTED_MODELS) {
			if (model.equalsIgnoreCase(Build.MODEL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the parts of the view. The context of the view must be an Activity.
	 */
	public void onCreate(String licenseKey) {
		this.licenseKey = licenseKey;
		final Activity activity = (Activity) getContext();

		// the texture based preview needs API 14, older devices draw the preview on a SurfaceView
		this.cameraService = CapsuleAPI.isAPI14OrHigher() ? new CameraPreviewAR(activity) : new CameraPreviewService(activity);
		this.gameplay3dView = new Gameplay3dView(activity);
		this.gameplay3dView.setZOrderMediaOverlay(true);
		this.videoManager = new VideoManager(activity);
		// must be set before the GL surface exists
		this.gameplay3dView.setRenderListener(this.videoManager);

		// both need the camera parameters before the camera service starts
		final Camera.Parameters cameraParameters = getCameraParameters();
		this.cameraService.setCameraParams(cameraParameters);
		this.gameplay3dView.setCameraParameters(cameraParameters);
		this.cameraService.addViewToLayout(this.gameplay3dView);
		addView(this.cameraService.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.serviceManager = new ServiceManager(activity, this.cameraService);

		this.webView = new ArchitectWebView(activity);
		this.webView.setWebChromeClient(new ArchitectWebClient(null));
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(ARCHITECT_URL_SCHEME)) {
					for (final ArchitectUrlListener listener : urlListeners) {
						if (listener.urlWasInvoked(url)) {
							break;
						}
					}
					return true;
				}
				return false;
			}
		});
		final ArchitectInterface imageResourceInterface = new ImageResourceInterface(activity);
		final ArchitectInterface trackerInterface = new TrackerInterface(activity);
		this.webView.addJavascriptInterface(imageResourceInterface, imageResourceInterface.getJSName());
		this.webView.addJavascriptInterface(trackerInterface, trackerInterface.getJSName());
		addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.modelManager = new ModelManager(activity);
		this.modelManager.updatedCacheDirectory(ArchitectHelper.getCacheDirectoryRoot(activity));
		this.soundManager = new SoundManager(activity, null);

		this.overlay = new FrameLayout(activity);
		addView(this.overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Initialises the platform services and shows the splash.
	 */
	public void onPostCreate() {
		this.serviceManager.initService(SERVICE_SENSORS, null);
		this.serviceManager.initService(SERVICE_CAMERA, null);
		SplashAnimationHandler.startLayoutAnimation(getContext(), this.overlay, true, true);
	}

	/**
	 * Loads the world from the given path in the assets folder. Relative references of the world
	 * resolve against its folder.
	 */
	public void load(String worldPath) {
		final String html = ArchitectHelper.asset2String(worldPath, getContext());
		final String baseUrl = ASSET_BASE_URL + worldPath.substring(0, worldPath.lastIndexOf('/') + 1);
		final Document document = Jsoup.parse(html, baseUrl);
		ArchitectHelper.replaceArchitectTag(document, getContext());
		this.webView.loadDataWithBaseURL(baseUrl, document.outerHtml(), "text/html", "utf-8", null);
	}

	public void onResume() {
		this.gameplay3dView.onResume();
		this.serviceManager.onResume();
		this.serviceManager.startService(SERVICE_SENSORS);
		this.serviceManager.startService(SERVICE_CAMERA);
		this.modelManager.resume();
		this.soundManager.resume();
		this.videoManager.resume();
	}

	public void onPause() {
		this.videoManager.pause();
		this.soundManager.pause();
		this.modelManager.pause();
		this.serviceManager.onPause();
		this.serviceManager.stopService(SERVICE_CAMERA);
		this.serviceManager.stopService(SERVICE_SENSORS);
		this.gameplay3dView.onPause();
	}

	public void onDestroy() {
		this.videoManager.destroy();
		this.soundManager.destroy();
		this.modelManager.destroy();
		this.serviceManager.onDestroy();
		this.gameplay3dView.onDestroy();
		this.webView.destroy();
	}

	public void onLowMemory() {
		ImageUtil.clearImageCache();
	}

	public void registerUrlListener(ArchitectUrlListener listener) {
		this.urlListeners.add(listener);
	}

	public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		this.serviceManager.registerSensorAccuracyChangeListener(listener);
	}

	public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		this.serviceManager.unregisterSensorAccuracyChangeListener(listener);
	}

	/**
	 * Hands the user's position to the core.
	 */
	public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
		this.serviceManager.getSensorService().setLocation(latitude, longitude, altitude, LOCATION_SOURCE, accuracy, System.currentTimeMillis());
	}

	/**
	 * Runs the script in the loaded world.
	 */
	public void callJavascript(String js) {
		this.webView.loadUrl("javascript:" + js);
	}

	native void setDisplayMode3dInCore(boolean enabled);

	/**
	 * Opens the camera shortly to read its parameters, null if no camera can be opened.
	 */
	private static Camera.Parameters getCameraParameters() {
		Camera camera = null;
		try {
			camera = Camera.open();
			return camera != null ? camera.getParameters() : null;
		} catch (RuntimeException e) {
			Log.e(TAG, "Could not read the camera parameters", e);
			return null;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}
}
