/*
 * Reads the media address, its type and a play count from the launching intent, then waits for its
 * SurfaceView's surface. Once the surface exists, one MediaPlayer is built and prepared
 * asynchronously, and onPrepared starts it. Each completion counts a play down and either restarts
 * or finishes. An error, a destroyed surface or a pause releases the player, and each path except
 * a destroyed surface also finishes the activity.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

/**
 * Plays the media named by the extras "mediaUri" and "mediatype" full screen. "mediaPlayTimes" is
 * the number of plays, a negative value loops until the activity is left. The activity finishes
 * when playing is done or fails.
 */
public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = MediaPlayerActivity.class.getSimpleName();
	private static final String ASSET_PATH = "/android_asset/";

	private MediaPlayer mediaPlayer;
	private String mediaUri;
	private boolean isVideo;
	private int remainingPlays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.mediaUri = getIntent().getStringExtra("mediaUri");
		this.isVideo = "video".equals(getIntent().getStringExtra("mediatype"));
		// An absent extra gives one play.
		this.remainingPlays = getIntent().getIntExtra("mediaPlayTimes", 1);

		final SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps one player per activity when the surface is recreated; with no URI nothing is
		// started.
		if (this.mediaPlayer != null || this.mediaUri == null) {
			return;
		}
		this.mediaPlayer = new MediaPlayer();
		try {
			if (this.mediaUri.contains(ASSET_PATH)) {
				final AssetFileDescriptor afd = getAssets().openFd(this.mediaUri.substring(this.mediaUri.indexOf(ASSET_PATH) + ASSET_PATH.length()));
				this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource returns.
				afd.close();
			} else {
				this.mediaPlayer.setDataSource(this, Uri.parse(this.mediaUri));
			}
			if (this.isVideo) {
				this.mediaPlayer.setDisplay(holder);
			}
			// A negative count loops in the player itself, and a looping player does not call
			// onCompletion.
			this.mediaPlayer.setLooping(this.remainingPlays < 0);
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.setOnErrorListener(this);
			this.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Could not play " + this.mediaUri, e);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releasePlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With a count of 3 the clip restarts at 2 and 1 and finishes at 0; a count of 0 plays
		// once.
		this.remainingPlays--;
		if (this.remainingPlays > 0) {
			mp.seekTo(0);
			mp.start();
		} else {
			finish();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Error " + what + "/" + extra + " while playing " + this.mediaUri);
		finish();
		// Returning true marks the error as handled, so onCompletion is not called after it.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		releasePlayer();
		finish();
	}

	private void releasePlayer() {
		// Both surfaceDestroyed and onPause call this, so the null check keeps a second call
		// harmless.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}
}
