package com.evvivo.architect;

import android.content.Context;

/**
 * Base of the objects the architect web view exposes to JavaScript under their JS name.
 */
abstract class ArchitectInterface {

	protected final Context context;

	public ArchitectInterface(Context context) {
		this.context = context;
	}

	/**
	 * @return the name under which the object is reachable from JavaScript
	 */
	abstract String getJSName();
}
