package com.evvivo.architect;

/**
 * Receives callbacks from the architect web view.
 */
interface IArchitectCallbackListener {

	/**
	 * @param message the text of a JavaScript alert
	 * @return <code>true</code> if the alert was handled and no dialog should be shown
	 */
	public abstract boolean onJsAlert(String message);
}
