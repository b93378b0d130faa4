package com.evvivo.architect;

/**
 * this interface indicates that the implementation handles internals during lifecycle
 */
interface ILifecycleListener {

	/**
	 * if the runtime is stopped and resources should not be reserved any longer
	 */
	public abstract void pause();

	/**
	 * if the runtime can again reserve resources
	 */
	public abstract void resume();

	/**
	 * if the runtime is destroyed, for example onDestroy
	 */
	public abstract void destroy();
}
