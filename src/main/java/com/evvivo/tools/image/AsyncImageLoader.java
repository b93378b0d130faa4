package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evvivo.tools.compatibility.CapsuleAPI;

import java.net.URL;
import java.util.LinkedList;

/**
 * Small framework to load images asynchronously<br>
 * <b>If possible use the {@link AsyncImageToViewLoader} class</b><br>
 * This class provides a framework to ensure loading of a image asynchronously. To prevent to much threads working at
 * the same time there s a queue and working cap. If it is possible the loaded image will be cached so that further
 * requests will receive the image from cache.<br>
 * It will also ensure that an image will only be loaded once at any given time.
 * 
 */
public class AsyncImageLoader extends AsyncTask<Object, Integer, Bitmap> {

	/** maximum number of tasks working at the same time */
	private static final int MAX_THREADS = 10;
	/** counting the number of currently working tasks */
	private static int working = 0;
	/** queue holding all tasks that are currently executed */
	private static LinkedList<ImageRequestObject> workingQueue = new LinkedList<ImageRequestObject>();
	/** queue holding all tasks that waits to be executed */
	private static LinkedList<ImageRequestObject> waitingQueue = new LinkedList<ImageRequestObject>();

	/** holds the {@link ImageRequestObject} of this {@link AsyncImageLoader} task */
	private final ImageRequestObject myIro;

	/**
	 * to be called to load an image asynchronously, using the strategy for the given type
	 * 
	 * @param imgUrl
	 *            the {@link URL} to be loaded
	 * @param type
	 *            the image type used to create the {@link ImageLoadingStrategy}
	 * @param loadingID
	 *            the identifier of the loading process
	 * @param listener
	 *            the listener to be informed on successfull or unsuccessfull finish of the loading
	 * @param context
	 *            the context of which the loading occurs
	 */
	public static synchronized void loadimage(URL imgUrl, int type, Object loadingID, ImageLoadedListener listener,
			Context context) {
		loadimage(new ImageRequestObject(new ImageIdentifier(ImageLoadingStrategy.instance(context, type), imgUrl),
				loadingID, listener, context));
	}

	/**
	 * to be called to load an image asynchronously
	 * 
	 * @param iro
	 *            the {@link ImageRequestObject} describing the image and its requesters
	 */
	public static synchronized void loadimage(ImageRequestObject iro) {
		// On a cache hit the listeners are called synchronously on the caller's thread, and no
		// task is started.
		Bitmap fromCache = ImageUtil.imageCacher.getImage(iro);
		if (fromCache != null) {
			iro.imageLoaded(fromCache);
		} else if (ImageUtil.urlsNotLoadable.containsKey(iro.iid.url)
				&& ImageUtil.shouldRetryNonAvailablePic(iro.iid.url) == false) {
			// A URL that failed earlier fails again at once until
			// ImageUtil.shouldRetryNonAvailablePic allows a retry.
			iro.failure(new Exception("Image from URL '" + iro.iid.url
					+ "' not loadable! URL is in List of not loadable URL's"));
		} else {
			int searchQueue = waitingQueue.indexOf(iro);
			int searchWorkingQueue = workingQueue.indexOf(iro);
			// Duplicate waiting request: its listeners merge into the new one, which goes to the
			// front. Since remove() takes the head, the newest request is served first.
			if (searchQueue != -1) {
				iro.addAllListener(waitingQueue.remove(searchQueue));
				waitingQueue.addFirst(iro);
			} else if (searchWorkingQueue != -1) {
				// Already downloading: the new listeners join the running request and no second
				// download starts.
				workingQueue.get(searchWorkingQueue).addAllListener(iro);
			} else {
				waitingQueue.addFirst(iro);
			}
			processWaitingQueue();
		}
	}

	/**
	 * to process the queue
	 */
	private static synchronized void processWaitingQueue() {
		// At most MAX_THREADS (10) loaders run at once. The rest wait until onPostExecute frees a
		// slot.
		while (working < MAX_THREADS && !waitingQueue.isEmpty()) {
			ImageRequestObject iro = waitingQueue.remove();
			boolean stillActive = false;
			if (iro.requesters != null) {
				for (ImageRequestObject.Requester req : iro.requesters) {
					// Active if any requester is not a finishing Activity. Non-Activity contexts
					// always count as active.
					stillActive = !((req.context instanceof Activity) && ((Activity) req.context).isFinishing());
					if (stillActive) {
						break;
					}
				}
				// A request whose requesters all belong to finishing activities is dropped without
				// notifying anyone, and the next waiting request is taken.
				if (!stillActive) {
					continue;
				}
			}
			CapsuleAPI.startAsyncTaskParallel(new AsyncImageLoader(iro), null);
			workingQueue.add(iro);
			working++;
		}
	}

	/**
	 * create a new {@link AsyncImageLoader}
	 * 
	 * @param iro
	 *            the {@link ImageRequestObject} to load
	 */
	private AsyncImageLoader(ImageRequestObject iro) {
		myIro = iro;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		// Uses the context of the first requester for downloading and decoding.
		Context context = myIro.requesters.get(0).context;

		byte[] imBytes = ImageUtil.loadBitmapFromURL(context, myIro.iid.url);

		return myIro.iid.type.modifyBitmapAfterLoading(context, imBytes);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Uses the same class lock as the synchronized static methods, which guards working and
		// both queues. Listeners are called after the lock is released.
		synchronized (AsyncImageLoader.class) {
			if (result != null) {
				ImageUtil.imageCacher.addImage(myIro, result);
			} else {
				// The failure time is recorded so later requests for this URL are refused until a
				// retry is allowed.
				ImageUtil.urlsNotLoadable.put(myIro.iid.url, System.currentTimeMillis());
			}
			workingQueue.remove(myIro);
			working--;
			// The freed slot immediately starts the next waiting request.
			processWaitingQueue();
		}
		if (result != null) {
			myIro.imageLoaded(result);
		} else {
			myIro.failure(new Exception("Image from URL '" + myIro.iid.url + "' not loadable! Error while loading"));
		}
	}
}
