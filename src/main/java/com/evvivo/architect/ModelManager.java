/*
 * Downloads models by URL into files under a cache directory and reports the local path, or an
 * error, to each listener that asked. A failed URL is answered with an error at once, an already
 * downloaded URL is answered with its path at once, and any other request is queued under its URL
 * while a single background thread per URL downloads it and then notifies the whole queue. The
 * instance lock guards the failure list, the loading list and the listener map, and
 * availableModels2modelPath also has its own lock. updatedCacheDirectory sets the directory the
 * downloads write into.
 */
package com.evvivo.architect;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ModelManager implements IModelManager{
	private final Context context;
	/**
	 * Listeners waiting for each URL whose download is in progress; the list is emptied once they
	 * have been notified.
	 */
	private final HashMap<String, List<IModelManager.IModelLoadedListener>> url2listeners;
	private final List<String> failedModels;
	private final HashMap<String,String> availableModels2modelPath;
	private final List<String> loadingModels;
	/**
	 * Parent directory for new download files; it is set only by updatedCacheDirectory.
	 */
	private File cacheDirectory;

	public ModelManager(Context context){
		this.context = context;
		this.url2listeners = new HashMap<String, List<IModelManager.IModelLoadedListener>>();
		this.failedModels = new ArrayList<String>();
		this.availableModels2modelPath = new HashMap<String, String>();
		this.loadingModels = new ArrayList<String>();
	}

	@Override
	public synchronized void updatedCacheDirectory(File cacheDirectory){
		this.cacheDirectory = cacheDirectory;
		final String cacheDirectoryStr = cacheDirectory.getAbsolutePath();

		// Clearing both lists lets URLs that failed before be tried again.
		this.failedModels.clear();
		this.loadingModels.clear();

		synchronized (this.availableModels2modelPath) {
			final List<String> toRemove = new ArrayList<String>();
			// Keeps only entries whose key starts with the new directory's absolute path.
			for(final String key : this.availableModels2modelPath.keySet())
				if(!key.startsWith(cacheDirectoryStr))
					toRemove.add(key);

			for(final String key : toRemove)
				this.availableModels2modelPath.remove(key);
		}
	}

	@Override
	public synchronized void load(long requestId, final String urlString, final IModelLoadedListener listener) {
		try {
			// model failed to load before
			if (this.failedModels.contains(urlString)) {
				// A URL stays failed until updatedCacheDirectory clears the list.
				listener.onError();

			} else {
				// model is already loaded
				synchronized (availableModels2modelPath) {
					if (availableModels2modelPath.containsKey(urlString)) {
						// Answers synchronously on the caller's thread, with both locks held.
						listener.onLoaded(availableModels2modelPath.get(urlString));
						return;
					}
				}
				if(!this.url2listeners.containsKey(urlString)) this.url2listeners.put(urlString, new ArrayList<IModelLoadedListener>());
				// The listener is queued before the download check, so a request made while its
				// URL is already downloading is answered by that running download.
				this.url2listeners.get(urlString).add(listener);

				// model not yet loaded
				if (!this.loadingModels.contains(urlString)) {
					loadingModels.add(urlString);

					final Runnable loader = new Runnable() {
						public void run() {
							try {
								// The timestamp gives each download a new file name even when the
								// same URL is fetched again.
								final File fsFile = new File(ModelManager.this.cacheDirectory, FileHelper.md5(urlString + "_" + System.currentTimeMillis()));

								FileHelper.copyStreams(new URL(urlString), fsFile, ModelManager.this.context);

								if(fsFile.exists() && fsFile.isFile()) {
									final String filePath = fsFile.getAbsolutePath();
									synchronized (availableModels2modelPath) {
										availableModels2modelPath.put(urlString, filePath);
									}
									// load reads and changes the lists under this same lock.
									synchronized (ModelManager.this) {
										// Listeners are called on the download thread while the
										// manager lock is held.
										for (IModelLoadedListener listener : url2listeners.get(urlString)) {
											listener.onLoaded(filePath);
										}
										// The queue is emptied so a later request for the same URL
										// is not served twice.
										url2listeners.get(urlString).clear();
									}
								} else {
									throw new IOException("File " + urlString + " not existing or not a file");
								}
							} catch(Exception e) {
								synchronized (ModelManager.this) {
									// Marking the URL as failed makes later requests fail at once
									// without a new download.
									failedModels.add(urlString);
									for (IModelLoadedListener listener : url2listeners.get(urlString)) {
										listener.onError();
									}
									url2listeners.get(urlString).clear();
								}
							}
							finally{
								synchronized(ModelManager.this){
									// Runs after both success and failure, so a later request for
									// this URL is not treated as still downloading.
									loadingModels.remove(urlString);
								}
							}
						}
					};

					final Thread thread = new Thread(loader);
					thread.start();
				}
			}

		} catch (Exception e) {
			// Errors raised in this method itself are reported only to this caller's listener.
			listener.onError();
		}
	}
	/**
	 * No lifecycle work is done here; download threads keep running across pause and destroy.
	 */
	@Override
	public void pause() {
		// (not yet) used
	}

	@Override
	public void resume() {
		// (not yet) used
	}

	@Override
	public void destroy() {
		// (not yet) used
	}
}
