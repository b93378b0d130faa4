/*
 * Routes JavaScript alert() calls from the web view to an IArchitectCallbackListener and falls
 * back to the default WebChromeClient handling.
 */
package com.evvivo.architect;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ArchitectWebClient extends WebChromeClient {

	private final IArchitectCallbackListener architectCallbackListener;

	public ArchitectWebClient (final IArchitectCallbackListener architectCallbackListener) {
		this.architectCallbackListener = architectCallbackListener;
	}

	@Override
	public boolean onJsAlert (final WebView view, final String url, final String message, final JsResult result ) {
		final boolean returnValue;

		if (architectCallbackListener != null) {
			if (architectCallbackListener.onJsAlert(message)) {
				result.confirm(); // the listener handled the alert, so confirm it here
				returnValue = true;
			} else {
				returnValue = super.onJsAlert(view, url, message, result);
			}
		} else {
			returnValue = super.onJsAlert(view, url, message, result);
		}

		return returnValue;
	}
}
