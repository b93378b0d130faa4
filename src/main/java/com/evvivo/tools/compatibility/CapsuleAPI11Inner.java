package com.evvivo.tools.compatibility;

import android.os.AsyncTask;

/**
 * Class called by {@link CapsuleAPI} provides api 11 specific methods
 * 
 */
public class CapsuleAPI11Inner {

	/** singleton instance of the {@link CapsuleAPI11Inner} */
	private static CapsuleAPI11Inner instance;

	/**
	 * @return singleton instance of the {@link CapsuleAPI11Inner}
	 */
	public final static CapsuleAPI11Inner instance() {
		// Created on first use. The check and the assignment are not synchronized.
		if (instance == null) {
			instance = new CapsuleAPI11Inner();
		}
		return instance;
	}

	/**
	 * singleton constructor
	 */
	private CapsuleAPI11Inner() {
	}

	/**
	 * starts the given AsyncTask in parallel on api 11 and higher.
	 * 
	 * @param asyncTask
	 *            the task that should be executed
	 * @param params
	 *            the parameter given to {@link AsyncTask#doInBackground(Object...)}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void startAsyncTaskParallel(AsyncTask<Object, ?, ?> asyncTask, Object params) {
		// THREAD_POOL_EXECUTOR runs tasks concurrently. params becomes the single element of the
		// doInBackground argument array.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
