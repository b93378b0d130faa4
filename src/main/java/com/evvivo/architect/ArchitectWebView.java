package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * Transparent web view with JavaScript enabled that shows the architect world above the camera
 * and 3d views.
 */
class ArchitectWebView extends WebView {

	/**
	 * Listener for files loaded in the background on behalf of the world.
	 */
	interface AsyncFileLoaderListener {
	}

	@SuppressLint("SetJavaScriptEnabled")
	public ArchitectWebView(Context context) {
		super(context);
		this.getSettings().setJavaScriptEnabled(true);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
}
