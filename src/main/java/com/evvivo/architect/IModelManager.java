/*
 * Contract for fetching a model from a URL and reporting its local file path or an error to a
 * listener.
 */
package com.evvivo.architect;

import java.io.File;

interface IModelManager extends ILifecycleListener{
	@SuppressWarnings("unused")
	public void updatedCacheDirectory(File cacheDirectory);
	public void load(long requestId, String urlString, IModelLoadedListener listener);

	public interface IModelLoadedListener{
		public void onLoaded( final String path);
		public void onError();
	}
}
