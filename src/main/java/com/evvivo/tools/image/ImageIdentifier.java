package com.evvivo.tools.image;

import java.net.URL;

/**
 * identifier for an image request to be processed<br>
 * This {@link ImageIdentifier} identifies an single image request, by the {@link URL} to be loaded and the type of the
 * {@link ImageLoadingStrategy} to be applied to the image once the loading is done. <b>This is class is a value object,
 * e.g. is immutable and has to be.</b>
 * 
 */
public class ImageIdentifier {

	/** image type for normal images */
	public static final int TYPE_NORMAL = 0;

	/** image type for ad images */
	public static final int TYPE_ADIMAGE = 100;

	/** image type for ARGB images */
	public static final int TYPE_ARGB = 2000;

	/** image type for ARGB images used by the architect */
	public static final int TYPE_ARGB_ARCHITECT = 2001;

	/** image type for images in original size */
	public static final int TYPE_ORIGSIZE = 1000;

	/** image type for markers */
	public static final int TYPE_MARKER = 1;

	/** image type for selected markers */
	public static final int TYPE_MARKER_SELECTED = 2;

	/** image type for icons */
	public static final int TYPE_ICON = 3;

	/** image type for logos */
	public static final int TYPE_LOGO = 4;

	/** image type for thumbnails */
	public static final int TYPE_THUMBNAIL = 5;

	/** image type for icons on the dashboard */
	public static final int TYPE_DASHBOARD_ICON = 6;

	/** image type for marker icons on the map */
	public static final int TYPE_MARKER_MAP = 7;

	/**
	 * the {@link ImageLoadingStrategy} applied to the loaded image
	 */
	public final ImageLoadingStrategy type;
	/**
	 * the uri to load as {@link URL}
	 */
	public final URL url;
	/**
	 * the hash code cached
	 */
	private final int hashCode;

	/**
	 * constructor for a new {@link ImageIdentifier}
	 * 
	 * @param type
	 *            the type of the loaded bitmap
	 * @param url
	 *            the url of the bitmap to load
	 */
	public ImageIdentifier(ImageLoadingStrategy type, URL url) {
		this.type = type;
		this.url = url;
		// The hash is computed once, which relies on type and url never changing after
		// construction.
		this.hashCode = calculateHash();
	}

	private int calculateHash() {
		final int prime = 31;
		int result = 1;
		// type must not be null, or this throws NullPointerException in the constructor. Example:
		// with url null and type hash h, the result is 31 * (31 + h) = 961 + 31h.
		result = prime * result + type.hashCode();
		// url may be null and then contributes 0. java.net.URL hashing may resolve the host name,
		// so construction can block on the network.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so a subclass instance never equals an ImageIdentifier.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ImageIdentifier other = (ImageIdentifier) obj;
		if (hashCode != other.hashCode()) {
			return false;
		}
		return type.equals(other.type) && (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public String toString() {
		// Used for logging, and includes the strategy's own toString.
		return new StringBuilder().append(ImageIdentifier.class.getSimpleName()).append("_[type=").append(type)
				.append("_url=").append(url).append("]").toString();
	}

}
