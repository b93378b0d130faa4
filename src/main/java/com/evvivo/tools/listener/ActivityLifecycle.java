package com.evvivo.tools.listener;

import android.app.Activity;

/**
 * Hooks that follow the lifecycle of the given activity.
 */
public interface ActivityLifecycle {

	public abstract void initialize(Activity activity);

	public abstract void start(Activity activity);

	public abstract void resume(Activity activity);

	public abstract void pause(Activity activity);

	public abstract void stop(Activity activity);

	public abstract void destroy(Activity activity);
}
