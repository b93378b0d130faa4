package com.evvivo.tools.listener;

/**
 * Lets {@link OrientationListener}s subscribe to orientation updates.
 */
public interface OrientationRegisterListener {

	public abstract void registerListener(OrientationListener listener);

	public abstract void unregisterListener(OrientationListener listener);
}
