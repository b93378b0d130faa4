package com.evvivo.tools;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Helpers to chain hash codes of several values and to build MD5 checksums of streams.
 */
public final class HashCodeUtil {

	/** multiplier applied to the seed in each chain step */
	private static final int ODD_PRIME_NUMBER = 37;

	private HashCodeUtil() {
	}

	public static int hash(int seed, int value) {
		return ODD_PRIME_NUMBER * seed + value;
	}

	public static int hash(int seed, boolean value) {
		return hash(seed, value ? 1 : 0);
	}

	/**
	 * A null value counts as 0.
	 */
	public static int hash(int seed, Object value) {
		return hash(seed, value == null ? 0 : value.hashCode());
	}

	/**
	 * Reads the stream to its end and returns its MD5 as 32 lower-case hex digits. The stream is
	 * not closed.
	 */
	public static String getMD5Checksum(InputStream inputStream) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("MD5");
		final byte[] buffer = new byte[1024];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			digest.update(buffer, 0, read);
		}
		final StringBuilder hex = new StringBuilder();
		for (final byte b : digest.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
