package com.evvivo.architect;

import android.content.Context;

import com.evvivo.tools.image.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for the cache of downloaded resources.
 */
class FileHelper {

	private static final String ASSET_PATH = "/android_asset/";

	/**
	 * @return the md5 of the given string as 32 lower-case hex digits, usable as a file name
	 */
	static String md5(String s) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			final StringBuilder hex = new StringBuilder();
			for (final byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the resource at the URL into the target file. Local URLs into the assets folder are
	 * read through the AssetManager.
	 */
	static void copyStreams(URL url, File target, Context context) throws IOException {
		final InputStream inputStream;
		final String urlString = url.toString();
		if (ImageUtil.isLocalFile(url) && urlString.contains(ASSET_PATH)) {
			inputStream = context.getAssets().open(urlString.substring(urlString.indexOf(ASSET_PATH) + ASSET_PATH.length()));
		} else {
			final URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setUseCaches(false);
			inputStream = connection.getInputStream();
		}
		final OutputStream outputStream = new FileOutputStream(target);
		try {
			final byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}
}
