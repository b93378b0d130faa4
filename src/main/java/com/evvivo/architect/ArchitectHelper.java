/*
 * Static helpers that connect the AR web view to Android. They load remote or asset images
 * asynchronously, downscale them and hand them to an ImageResourceInterface. They also inline the
 * architect.js script into a jsoup document, render text into a shared 256x256 ARGB bitmap, copy
 * zip contents and downloads into a cache subfolder, and launch the video player. Image loading
 * and video launches are posted to the activity's UI thread, and image results come back through
 * ImageResourceInterface callbacks. The only shared mutable state is the soft-referenced drawing
 * bitmap, which text renders reuse under a class lock.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evvivo.tools.activities.MediaPlayerActivity;
import com.evvivo.tools.image.AsyncImageLoader;
import com.evvivo.tools.image.ImageIdentifier;
import com.evvivo.tools.image.ImageLoadedListener;
import com.evvivo.tools.image.ImageLoadingStrategy;
import com.evvivo.tools.image.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

class ArchitectHelper {

	private static final String ARCHITECT_TMP_FOLDER_CORE_NAME = "evvivo-sdk-core";
	private static final String ARCHITECT_TMP_FOLDER_NAME = "evvivo-sdk";
	private static final String ASSETS_FILENAME_ARCHITECT_JS = "architect.js";
	
	public static final String IMAGE_LOADING_ID = "PoisListImages";

	/**
	 * Held softly so the 256x256 text canvas is reused between calls but can be reclaimed under
	 * memory pressure; createTextBitmapAsByteArray recreates it whenever get() returns null.
	 */
	private static SoftReference<Bitmap> drawSurface = new SoftReference<Bitmap>(null);

	/**
	 * Starts an asynchronous image load and reports the outcome for _id through imageInterface. It
	 * calls errorLoadingImage on a timeout, a failure, a null bitmap or a non-ARGB_8888 bitmap,
	 * and otherwise calls finishedLoadingImage with the bitmap, which may have been downscaled.
	 * When imageLoadedListener is non-null, it receives the loader's results instead of the
	 * built-in listener, so none of the checks and scaling below apply.
	 */
	public static void loadImage(final long _id, String _url, final ImageResourceInterface imageInterface, ImageLoadedListener imageLoadedListener, final Activity activity, View view) {

		URL url = null;
		try {
			url = new URL(_url);

		} catch (MalformedURLException e) {
			Log.e("EvvivoSDK","provided image not available. Is url valid? " + e.getMessage());
			imageInterface.errorLoadingImage(_id, "Malformed URL");
		}

		final ImageLoadedListener loadingListener = new ImageLoadedListener() {

			@Override
			public void timeOut(ImageIdentifier _iid, Object _idObject) {
				imageInterface.errorLoadingImage(_id, "Timeout during image loading");
			}

			@Override
			public void imageLoaded(ImageIdentifier _iid, Object _idObject, Bitmap _image) {
				if (_image == null) {
					// Reports are suppressed while the activity is null or finishing; only a log
					// line is written.
					if (activity == null || activity.isFinishing()) {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire \'imageInterface.errorLoadingImage()\'");
					} else {
						imageInterface.errorLoadingImage(_id, "Error, image could not be loaded");
					}
				} else {
					Bitmap.Config bmpConfig = _image.getConfig();
					// A null config, which Bitmap returns for an unknown pixel format, is also
					// treated as not ARGB_8888.
					if(bmpConfig == null || bmpConfig.compareTo(Bitmap.Config.ARGB_8888) != 0){
						if (activity == null || activity.isFinishing()) {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire \'imageInterface.errorLoadingImage()\'");
						} else {
							imageInterface.errorLoadingImage(_id, "Error, image is not in ARGB_8888 format");
						}
					}else{
						int originalWidth = _image.getWidth();
						int originalHeight = _image.getHeight();

						int originalMaxSideLength = Math.max(originalWidth, originalHeight);

						int maxSize = imageInterface.getMaxImgSize();
						// Scales so the longer side equals maxSize, keeping the aspect ratio with
						// integer division; e.g. 1024x512 with maxSize 256 gives 256x128. Images
						// already within maxSize pass through unchanged.
						if (originalMaxSideLength > maxSize) {
							int newHeight = originalHeight * maxSize / originalMaxSideLength;
							int newWidth =  originalWidth * maxSize / originalMaxSideLength;
							_image = Bitmap.createScaledBitmap(_image, newWidth, newHeight, true).copy(bmpConfig, false);
						}

						if (activity == null || activity.isFinishing()) {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire \'imageInterface.finishedLoadingImage()\'");
						} else {
							// The native byte order is passed along with the pixels; getEndian
							// computes the same flag.
							boolean isBigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);

							boolean storeReference = imageInterface.finishedLoadingImage(_id, _image, isBigEndian, true, originalWidth, originalHeight);

							// The bitmap is kept in imageInterface.bitmaps only when the receiver
							// asks for it, and only once.
							if(storeReference && !imageInterface.bitmaps.contains(_image)){
								imageInterface.bitmaps.add(_image);
							}
						}
					}

				}
			}

			@Override
			public void failure(Exception _e, ImageIdentifier _iid, Object _idObject) {
				if (activity == null || activity.isFinishing()) {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire \'imageInterface.errorLoadingImage()\'");
				} else {
					imageInterface.errorLoadingImage(_id, "Error, image could not be loaded");
				}
			}

		};

		final URL myUrl = url;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both branches use the same loader id and ARGB strategy; only the listener that
				// receives the result differs.
				if (imageLoadedListener == null) {
					// use own
					AsyncImageLoader.loadimage(myUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, IMAGE_LOADING_ID, loadingListener, activity);
				} else {
					AsyncImageLoader.loadimage(myUrl, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, IMAGE_LOADING_ID, imageLoadedListener, activity);
				}
			}
		});
	}

	public static boolean getEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Returns the contents of an asset-textfile as a single string.
	 *
	 * @param assetFileName the name of the asset, must be in the "assets"-folder.
	 * @param context the context of the app.
	 * @return the asset-file-contents as a string.
	 */
	public static String asset2String(String assetFileName, Context context) {
		// Each line gets a trailing "\n", so a file without a final newline gains one. On an
		// IOException, the text read so far, possibly empty, is returned instead of failing.
		StringBuffer strBuffer = new StringBuffer();
		InputStream inputStream = null;

		try {
			inputStream = context.getResources().getAssets().open(assetFileName);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));

			String str = br.readLine();
			while (str != null) {
				strBuffer.append(str);
				strBuffer.append("\n");
				str = br.readLine();
			}
		} catch (IOException e) {
			// NOP
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}

		return strBuffer.toString();
	}

	/**
	 *  Returns the architect.js file as a string. If the file is not found, it returns null
	 */
	public static String getArchitectSourceAsString(Context context) {
		String s  = null;
		try {
			// The script is first looked up as a root classpath resource, then as the absolute
			// file path /architect.js. Any exception, including a missing file, leaves s null.
			InputStream inputStream = context.getClass().getResourceAsStream("/" + ASSETS_FILENAME_ARCHITECT_JS);
			BufferedReader fin;
			if (inputStream != null)
				fin = new BufferedReader(new InputStreamReader(inputStream));
			else
				fin = new BufferedReader(new FileReader(new File("/" + ASSETS_FILENAME_ARCHITECT_JS)));
			s = inputStreamToString(fin);
		}
		catch(Exception e) {
		}
		return s;
	}

	/**
	 * Returns the Stream for architect.js
	 */
	public static InputStream getArchitectSourceAsStream(Context context) {
		// Unlike the string variant, this has no file-system fallback, so it returns null when the
		// classpath resource is absent.
		return context.getClass().getResourceAsStream("/" + ASSETS_FILENAME_ARCHITECT_JS);
	}

	private static String inputStreamToString (BufferedReader bufferedReader) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line).append("\n");
		}
		// Closes the reader, and with it the underlying stream, once all lines are read.
		bufferedReader.close();
		return stringBuilder.toString();
	}	

	
	public static boolean replaceArchitectTag(Document doc, Context context){
	
		Elements scripts = doc.getElementsByTag("script");
		for(Element script : scripts){
			String src = script.attributes().get("src");
			if(src != null && src.equals("architect://architect.js")){
				
				String architectSource = getArchitectSourceAsString(context);
				Element scriptel = new Element(Tag.valueOf("script"), "").attr("type", "text/javascript").appendChild(new DataNode(architectSource, ""));
				script.replaceWith(scriptel);
				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Renders text left-aligned onto the shared 256x256 canvas over the background color, copies
	 * the canvas pixels into buffer, and returns the text height in the upper 16 bits and the
	 * width in the lower 16 bits. With a null fontStyle nothing is drawn and 0 is returned. buffer
	 * needs room for 256*256*4 bytes, because copyPixelsToBuffer copies the whole bitmap.
	 */
	public static int createTextBitmapAsByteArray(String text, StyleOptionsFont fontStyle, ByteBuffer buffer) {
		int ret = 0;
		if(fontStyle != null){
			Paint paintText = new Paint();
			paintText.setColor(fontStyle.getFontColor());
			paintText.setAntiAlias(true);
			paintText.setTextAlign(Paint.Align.LEFT);
			paintText.setTextSize(100);
			// Style 1 is bold and style 2 is italic with an added skew; any other value keeps the
			// default typeface.
			switch(fontStyle.getFontStyle()){
				case 1:
					paintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					break;
				case 2:
					paintText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					paintText.setTextSkewX(-0.25f);
					break;		
			}

			// first, estimate the font size from the text width measured at size 100,
			// so that the text fits into the 256px wide image; capped at 60
			int tSize = (int) Math.min(60, 256.0f*100.0f/paintText.measureText(text));
			paintText.setTextSize(tSize);

			// decrease font size until it fits the image size
			int w = (int) paintText.measureText(text);
			// The loop stops at size 0 at the latest, so text that never fits still terminates.
			while((tSize > 0) && (w>256)){
				tSize--;
				paintText.setTextSize(tSize);
				w = (int) paintText.measureText(text);
			}

			int h = (int) Math.ceil(-paintText.ascent());
			int h2 = h+(int) Math.ceil(paintText.descent());

			// text height in the upper 16 bits, text width in the lower 16 bits
			ret = (h2<<16) + w;

			Paint paintBackground = new Paint();
			paintBackground.setColor(fontStyle.getBackgroundColor());
			paintBackground.setStyle(Paint.Style.FILL);
			paintBackground.setAntiAlias(true);

			// The lock serialises use of the shared bitmap, so concurrent renders cannot overwrite
			// each other's pixels before they are copied out.
			synchronized(ArchitectHelper.class) {
				Bitmap drawBitmap = drawSurface.get();
				Canvas drawCanvas;
				if (drawBitmap != null) {
					drawCanvas = new Canvas(drawBitmap);
					// A reused bitmap is first cleared to fully transparent, so the previous text
					// does not show through a translucent background.
					drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				} else {
					drawBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					drawCanvas = new Canvas(drawBitmap);
					drawSurface = new SoftReference<Bitmap>(drawBitmap);
				}
				drawCanvas.setDensity(Bitmap.DENSITY_NONE);
				// The whole 256x256 area is filled with the background, not just the text box. The
				// baseline sits at y = h, so the ascent starts at the top edge.
				drawCanvas.drawRect(drawCanvas.getClipBounds(), paintBackground);
				drawCanvas.drawText(text, 0, h, paintText);

				drawBitmap.copyPixelsToBuffer(buffer);
			}
		}
		return ret;
	}
	
	/**
	 * Posts to the UI thread an intent that opens MediaPlayerActivity in video mode with the given
	 * id, URI and play count.
	 */
	public static void startVideoPlayerCallback(final Activity activity, final long id, final String uriString, final int playTimes) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent videoIntent = new Intent(activity, MediaPlayerActivity.class);
				videoIntent.putExtra("mediaId", id);
				videoIntent.putExtra("mediaUri", uriString);
				videoIntent.putExtra("mediatype", "video");
				videoIntent.putExtra("mediaPlayTimes", playTimes);

				activity.startActivity(videoIntent);
			}

		});
	}

	/**
	 * Returns the app's internal cache directory; both cache-root helpers build on it.
	 */
	static File getCacheDirectoryExternalPreferred(Context context) {
		return context.getCacheDir();

	}

	/**
	 * Returns the core subfolder under the cache directory, creating it when it is absent; if
	 * anything throws, the plain cache directory is returned. getCacheDirectoryRoot below does the
	 * same for the evvivo-sdk folder.
	 */
	static File getCoreCacheDirectoryRoot(Context context) {
		try {
			File tmp_dir = new File(getCacheDirectoryExternalPreferred(context), ARCHITECT_TMP_FOLDER_CORE_NAME);

			if (!tmp_dir.exists()) {
				tmp_dir.mkdirs();
			}
			return tmp_dir;
		} catch (Exception e) {
			return context.getCacheDir();
		}
	}

	public static File getCacheDirectoryRoot(Context context) {
		try {
			File tmp_dir = new File(getCacheDirectoryExternalPreferred(context), ARCHITECT_TMP_FOLDER_NAME);

			if(!tmp_dir.exists()){
				tmp_dir.mkdirs();
			}
			return tmp_dir;
		} catch (Exception e) {
			return context.getCacheDir();
		}
	}


	/**
	 * Extracts the zip at filename into a fresh folder under the cache root, named by the MD5 of
	 * the filename plus the current time, then deletes the archive. Returns the absolute path of
	 * the last extracted .xml file, or null when there is none or an IOException occurs.
	 */
	public static String unzip(String filename, Context context) { 
		String trackerFile = null;
		try  { 
			// create tmp dir where unziped files are stored 
			String timeStamp = filename + "_" + System.currentTimeMillis();
			File trackerTempDir = new File( getCacheDirectoryRoot(context), FileHelper.md5(timeStamp));
			if( trackerTempDir.exists() == false ) {
				trackerTempDir.mkdir();
			}
			String out = trackerTempDir.getAbsolutePath();
			ZipFile zip = new ZipFile(filename); 
			Enumeration<? extends ZipEntry> zippedFiles = zip.entries(); 
			while (zippedFiles.hasMoreElements()) {
				ZipEntry entry = zippedFiles.nextElement(); 
				InputStream is = zip.getInputStream(entry); 
				String fileName = entry.getName(); 
				File trackerExtractedFile = new File(trackerTempDir, fileName);
				// Entries whose canonical path would land outside the temp folder, such as names
				// containing ../, are skipped.
				if( !isInsideDirectory(trackerTempDir, new File(out, fileName)) ) {
					is.close();
					continue;
				}
				// Entries that File.isHidden reports as hidden are not extracted.
				if( trackerExtractedFile.isHidden() ) {
					continue;
				}
				// A folder entry is created itself, a file entry gets its parent folders.
				File extractedDir = entry.isDirectory() ? trackerExtractedFile : trackerExtractedFile.getParentFile();
				if( !extractedDir.exists()) {
					extractedDir.mkdirs();
				}
				if( entry.isDirectory() ) {
					is.close();
					continue;
				}

				// If the archive holds several .xml entries, the last one in archive order wins.
				if( trackerExtractedFile.getAbsolutePath().endsWith(".xml")==true) {
					trackerFile = trackerExtractedFile.getAbsolutePath();
				}
				File extracted = new File(out, fileName); 
				FileOutputStream fos = new FileOutputStream(extracted); 
				byte[] buffer = new byte[1024];
				int length = 0; 
				while ( (length = is.read(buffer)) != -1) { 
					fos.write(buffer, 0, length); 
				} 
				is.close();
				fos.close(); 
			}
			File theZipFile = new File(filename);
			// Reached only when every entry was handled without an IOException; otherwise the
			// archive stays in place.
			theZipFile.delete();

		} catch (IOException e) { 
			Log.e("EvvivoSDK", "Error while unzipping, " + e.getMessage());
			trackerFile = null;
		} 
		return trackerFile;
	} 

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling sharing the prefix does not pass: base
		// /cache/ab accepts /cache/ab/x.xml but rejects /cache/abc/x.xml.
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}


	/**
	 * Copies the content of _url into a new file under the cache root and returns that file's
	 * path, or null for a malformed URL or any IOException.
	 */
	public static  String loadFileFromURL(final long id, String _url, ArchitectWebView.AsyncFileLoaderListener listener, Activity activity) {

		URL url = null;
		try {
			url = new URL(_url);

		} catch (MalformedURLException e) {
			return null;
		}

		URLConnection connection = null;
		try {

			InputStream inputStream;
			if (url.toString().contains("/android_asset/") && ImageUtil.isLocalFile(url)) {

				// resources from the asset folder are opened through the AssetManager
				String urlString = url.toString();
				if (urlString.contains("/android_asset/")) {
					urlString = urlString.substring(urlString.indexOf("/android_asset/") + "/android_asset/".length());
				}
				inputStream = activity.getAssets().open(urlString);
			} else {
				connection = url.openConnection();
				connection.setConnectTimeout(10 * 1000);
				connection.setUseCaches(false);

				inputStream = connection.getInputStream();
			}

			// The file name is the MD5 of the URL path plus the current time, so repeated
			// downloads of the same URL get separate files.
			File outputFile = new File(ArchitectHelper.getCacheDirectoryRoot(activity), FileHelper.md5(url.getFile() + "_" + System.currentTimeMillis()));
			FileOutputStream fos = new FileOutputStream(outputFile);
			byte[] buf = new byte[1024];
			int read = 0;
			while (( (read = inputStream.read(buf))) != -1) {
				fos.write(buf, 0, read);
			}
			fos.close();
			inputStream.close();
			return outputFile.getPath();

		} catch (IOException e) {
			Log.e("EvvivoSDK", "Error while trying to load tracker file, " + e.getMessage());
			return null;
		} finally {
			// Only HTTP connections are disconnected; asset reads leave connection null.
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	/**
	 * Returns true when the display is landscape at rotation 0. A quarter-turn rotation swaps
	 * width and height, and the XOR with width>height undoes that swap. E.g. a portrait phone at
	 * 90 degrees reports width>height with is90off true, giving false.
	 */
	public static boolean isCameraLandscape(Context context) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		int rotation = display.getRotation();
		display.getMetrics(dm);
		boolean is90off = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

		return is90off ^ dm.widthPixels > dm.heightPixels;

	}
}
