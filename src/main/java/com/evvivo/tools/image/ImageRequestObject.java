/*
 * Gathers every party waiting on one image under a single identifier built from a loading strategy
 * and URL. On imageLoaded or failure, each listener gets the shared identifier plus its own
 * loadingId. Requests compare equal by identifier alone, whatever listeners they hold.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRequestObject {

	public final ImageIdentifier iid;
	public final List<Requester> requesters;
	
	/**
	 * Starts with no requesters, so a result delivered before addListener reaches nobody.
	 */
	public ImageRequestObject(final URL url, final ImageLoadingStrategy type) {
		this.iid = new ImageIdentifier(type, url);
		this.requesters = new ArrayList<ImageRequestObject.Requester>();
	}
	
	public ImageRequestObject(final URL url, final ImageLoadingStrategy type, final Object loadingId, final ImageLoadedListener requester, final Context context ) {
		this.iid = new ImageIdentifier(type, url);
		this.requesters = new ArrayList<ImageRequestObject.Requester>();
		requesters.add( new Requester(context, requester, loadingId) );
	}
	
	public ImageRequestObject(final ImageIdentifier  iid, final Object loadingId, final ImageLoadedListener requester, final Context context ) {
		this.iid = iid;
		this.requesters = new ArrayList<ImageRequestObject.Requester>();
		requesters.add( new Requester(context, requester, loadingId) );
	}

	public class Requester {
		public Context context;
		public ImageLoadedListener ill;
		public Object loadingId;
		
		public Requester(final Context context, final ImageLoadedListener ill, final Object loadingId)
		{
			this.context = context;
			this.ill = ill;
			this.loadingId = loadingId;
		}
	}

	/**
	 * Calls listeners in insertion order; the lock keeps addListener from changing the list
	 * mid-loop.
	 */
	public synchronized void imageLoaded(final Bitmap bitmap) {
		for(Requester r : this.requesters) {
			r.ill.imageLoaded(iid, r.loadingId, bitmap);
		}
	}

	public synchronized void failure(Exception e) {
		for(Requester r : this.requesters) {
			r.ill.failure(e, iid, r.loadingId);
		}
	}
	
	public synchronized void addListener(ImageLoadedListener ill, Object loadingId, Context context) {
		requesters.add(new Requester(context, ill, loadingId));
	}

	/**
	 * Copies the other request's Requester objects themselves, so both lists then share those
	 * entries.
	 */
	public synchronized void addAllListener(ImageRequestObject existingRequest) {
		requesters.addAll(existingRequest.requesters);
	}

	@Override
	public int hashCode() {
		// The hash is 31 plus the identifier's hash, or 31 when it is null.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((iid == null) ? 0 : iid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageRequestObject other = (ImageRequestObject) obj;
		if (iid == null) {
			if (other.iid != null)
				return false;
		} else if (!iid.equals(other.iid))
			return false;
		return true;
	}

}
