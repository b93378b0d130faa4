package com.evvivo.tools.services;

/**
 * Contract for a service: init prepares, start and stop switch it on and off, onResume and onPause
 * follow the app's foreground state, destroy frees everything.
 */
public interface PlatformService {
	/**
     * States a Service can be in.
     */
    public static enum State {
        STARTED, STOPPED;
    }

	/**
	 * Inits this PlatformService. Any preparatory operations may go here.
	 */
	public boolean init(Object parameters);
	
	/**
	 * Start operation.
	 */
	public boolean start();

	/**
	 * Stop operation.
	 */
	public void stop();

	/**
	 * Deallocates all resources used by this service.
	 */
	public void destroy();

	/**
     * Called when the app comes to front.
     * Acquire the resources.
     */
	public void onResume();

    /**
     * Called when the app is in background.
     * Release resources at this point.
     */
	public void onPause();

    /**
     * Checks if this service is started.
     * 
     * @return true if the service is started
     */
	public boolean isStarted();

	/**
	 * Gets the name of this service.
	 */
	public String getName();

}
