package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Interface to list all native calls into the JS for the current tracker needed.
 */
class TrackerInterface extends ArchitectInterface {

	public TrackerInterface(Context context) {
		super(context);
	}

	@Override
	String getJSName() {
		return JS_NAME;
	}

	@JavascriptInterface
	public native void finishedLoading(long retID, String arg);

	@JavascriptInterface
	public native void errorLoading(long retID, String error);

	/**
	 * Name under which this object is exposed to JavaScript.
	 */
	static final String JS_NAME = "trackerInterface";

	static {
		// Loads the native library only if it isn't already loaded, since the native methods need
		// it.
		if (!ArchitectView.ISLIBRARYLOADED) {
			System.loadLibrary("architect");
		}
	}
}
