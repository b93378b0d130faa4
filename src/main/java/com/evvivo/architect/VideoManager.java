/*
 * Plays videos into OpenGL external textures from a fixed pool of ten MediaPlayer slots, and falls
 * back to fullscreen playback when the GL driver lacks external-image support. Callers queue work
 * through createVideoTexture and destroyVideo. onDrawFrame, run with the GL context current,
 * checks support once, builds a texture and SurfaceTexture for each queued id, prepares its player
 * on a new thread, deletes queued ids, and then pushes each playing video's newest frame, aspect
 * ratio and transform matrix to the listener. Per-video records keyed by media id hold the state,
 * and an inner listener counts remaining rounds before forwarding events.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.evvivo.tools.compatibility.CapsuleAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VideoManager implements IVideoManager, IRenderListener {

	private static final String TAG = VideoManager.class.getSimpleName();
	private static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	private static final int MAX_POOL_SIZE = 10;
	/**
	 * Per-video state keyed by media id; an entry exists from createVideoTexture until the
	 * deletion that runs on a later frame.
	 */
	private final Map<Long, VideoHelper> mediaId2VideoHelper = new HashMap<Long, VideoHelper>();
	private final Map<Long, SurfaceHelper> mediaId2surface = new HashMap<Long, SurfaceHelper>();
	
	/**
	 * Filled only at the end of a successful preparation and also read from the preparation
	 * thread, hence the synchronized wrapper; modifyMediaPlayer finds nothing for an id until
	 * then.
	 */
	private final Map<Long, MediaPlayer> mediaId2Mediaplayer = Collections.synchronizedMap(new HashMap<Long, MediaPlayer>());
	/**
	 * Player pool; a slot holds null until first used, after which its player is reset and reused
	 * rather than recreated.
	 */
	private final MediaPlayer[] players = new MediaPlayer[MAX_POOL_SIZE];
	/**
	 * Indices of pool slots not bound to any video; a preparation removes from the head, and
	 * deletion, pauseAll or a player error appends the index again.
	 */
	private final List<Integer> freePlayers = Collections.synchronizedList(new ArrayList<Integer>());

	private final Activity activity;

	/**
	 * Ids queued by createVideoTexture and consumed on the next onDrawFrame, where GL texture
	 * creation can happen.
	 */
	private final List<Long> textures2Create = new ArrayList<Long>();
	/**
	 * Ids queued by destroyVideo; guarded by its own lock because destroyVideo does not take the
	 * manager's lock.
	 */
	private final List<Long> textures2Delete = new ArrayList<Long>();
	private boolean shouldDeleteTexture = false;
	/**
	 * Repeats still due per id after the current round; an absent entry reads as -1 and means no
	 * repeat.
	 */
	private final HashMap<Long, Integer> mediaId2playtimes = new HashMap<Long, Integer>();
	private IVideoActionListener externalListener = null;
	

	/**
	 * Construct a new VideoManager
	 * 
	 * @param activity
	 *            the Activity used for assets and UI thread callbacks
	 */
	public VideoManager(final Activity activity) {
		this.activity = activity;
		// Every slot starts free; players are created lazily in prepareVideo.
		for (int i=0;i<players.length;i++){
			freePlayers.add(i);
		}
	}

	/**
	 * GL texture and its SurfaceTexture for one video; surface is held as Object and cast back
	 * where a Surface is built, and aspectRatio stays 0 until the player reports a size.
	 */
	public class SurfaceHelper {
		public int textureId;
		public Object surface;
		public float aspectRatio;
	}
	
	
	/**
	 * True only while a positive repeat count is stored, so both zero and an absent entry end
	 * playback.
	 */
	private boolean doPlayAgain(final long id) {
		int playtimes = getRemainingPlaytimes(id);
		return playtimes > 0 ;
	}

	private int getRemainingPlaytimes(final long mediaId) {
		int playtimes = -1;
		if (mediaId2playtimes != null){
			if (mediaId2playtimes.containsKey(mediaId)){
				playtimes = mediaId2playtimes.get(mediaId);
			}else{
				playtimes = -1;
			}	
		}else{
			playtimes = -1;
		}
		return playtimes;
	}

	@Override
	public void setVideoActionListener(IVideoActionListener listener) {
		this.externalListener = listener;
	}

	@Override
	public synchronized void stopVideo(final long id) {
		modifyMediaPlayer(id, new PlayerStrategy() {

			@Override
			protected void modify(MediaPlayer mp) {
				if (mp.isPlaying()) {
					mp.stop();
					final VideoHelper vh = mediaId2VideoHelper.get(id);
					if (vh != null){
						vh.status = VideoStatus.STOPPED;
					}	
				}
			}
		});
	}

	@Override
	public synchronized void resumeVideo(final long id) {
		final VideoHelper vh = mediaId2VideoHelper.get(id);
		// -1: no texture yet, -10: texture waits for re-creation
		if (vh == null || vh.textureId == -1 || vh.textureId == -10){
			return;
		}
		vh.status = VideoStatus.PLAYING;
		doResumeVideo(id, false);
	}

	private void doResumeVideo(final long id, final boolean reset) {
		modifyMediaPlayer(id, new PlayerStrategy() {

			@Override
			protected void modify(MediaPlayer mp) {
				if (!mp.isPlaying()) {
					mp.start();
				}
			}
		});
	}

	@Override
	public void pauseVideo(final long id) {
		doPauseVideo(id, false);
	}

	/**
	 * With reset, the player is detached from its surface and reset, so it must be prepared again;
	 * shouldResume records that it was playing so onPrepared restarts it.
	 */
	private synchronized void doPauseVideo(final long id, final boolean reset) {
		modifyMediaPlayer(id, new PlayerStrategy() {

			@Override
			protected void modify(MediaPlayer mp) {
				// Stays 0 when the player was not playing, and a 0 is not stored, so a second
				// pause keeps the position saved by the first.
				Integer seekPosition = 0;
				if (mp.isPlaying()) {
					mp.pause();
					seekPosition = mp.getCurrentPosition();
				}
				if (reset) {
					mp.setSurface(null);
					mp.reset();
					
				}

				final VideoHelper vh = mediaId2VideoHelper.get(id);
				if (vh != null){
					final VideoStatus lastStatus = vh.status;
					vh.status = VideoStatus.PAUSED;
					if (reset && lastStatus == VideoStatus.PLAYING){
						vh.shouldResume = true;
					}
					if (seekPosition > 0){
						vh.seekPosition = seekPosition;
					}
				}	
			}
		});
	}

	@Override
	public void destroyVideo(final long id) {
		Log.e(TAG, "Destroy video with ID: " + id);
		synchronized (textures2Delete){
			textures2Delete.add(id);
			shouldDeleteTexture = true;
		}	
	}
	
	private void doDeleteVideo(final long id){
		modifyMediaPlayer(id, new PlayerStrategy() {

			@Override
			protected void modify(MediaPlayer mp) {
				final VideoHelper vh = mediaId2VideoHelper.get(id);
				// For an ERROR video the error listener already reset the player and gave the slot
				// back, so repeating it here would add the slot twice.
				if (vh != null && vh.status != VideoStatus.ERROR){
					mp.reset();
					// a video paused by pauseAll has already given its slot back
					if (vh.playerId >= 0){
						freePlayers.add(vh.playerId);
					}
				}
				
				mediaId2VideoHelper.remove(id);
				mediaId2surface.remove(id);
				mediaId2Mediaplayer.remove(id);
			}
		});
	}

	/**
	 * With texture support, each PAUSED video gets the -10 marker, so the next onDrawFrame builds
	 * a new texture and prepares it again; onPrepared then seeks to the saved position and
	 * restarts videos that were paused while playing. Without support, videos marked PLAYING in
	 * fullscreen are reported finished and set STOPPED.
	 */
	public synchronized void resumeAll() {
		for (final VideoHelper helper : mediaId2VideoHelper.values()){
			if (supportsVideoOnTexture){
				if (helper.status == VideoStatus.PAUSED) {
					// mark for re-initialisation on the next frame
					helper.textureId = -10;
				}
			}else{
				if (helper.status == VideoStatus.PLAYING) {
					if (externalListener != null) {
						externalListener.onVideoFinishedPlaying(helper.objectId, helper.playerId);
					}
					helper.status = VideoStatus.STOPPED; 
				}
			}
		}	
	}

	/**
	 * Releases the player of every playing or paused video. doPauseVideo with reset saves the
	 * position and flags a running video to resume, texture id -1 tells the listener the texture
	 * is gone, and the slot returns to the pool with playerId -1 so doDeleteVideo does not add it
	 * again.
	 */
	public synchronized void pauseAll() {
		for (final VideoHelper helper : mediaId2VideoHelper.values()){ //iterate over all video - reset ...
			if (supportsVideoOnTexture){
				if (helper.status == VideoStatus.PLAYING || helper.status == VideoStatus.PAUSED){
					doPauseVideo(helper.objectId, true);
					helper.textureId = -1;
					helper.status = VideoStatus.PAUSED;
					videoActionListener.onUpdateVideoTextureId(helper.objectId, helper.textureId, 1.0f, null);
					if (helper.playerId >= 0){
						freePlayers.add(helper.playerId);
						helper.playerId = -1;
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs the strategy only when a player is registered for the id; otherwise the call does
	 * nothing.
	 */
	private synchronized void modifyMediaPlayer(final long mediaId, final PlayerStrategy mediaPlayerStrategy) {
			final MediaPlayer player = mediaId2Mediaplayer.get(mediaId);
			if (player != null) {
				mediaPlayerStrategy.modify(player);
			}
			
	}

	private abstract static class PlayerStrategy {
		protected abstract void modify(MediaPlayer mp);
	}

	private enum VideoStatus {
		INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR
	}

	@Override
	public synchronized void createVideoTexture(final long id, final String url) {
		
		final VideoHelper helper = new VideoHelper();
		helper.status = VideoStatus.INIT;
		helper.url = url;
		helper.seekPosition = 0;
		helper.objectId = id;
		mediaId2VideoHelper.put(id, helper);
		textures2Create.add(id); 
		shouldCreateTexture = true;
	}

	/**
	 * Takes a pool slot, wires the listeners, sets data source and surface, and starts
	 * asynchronous preparation, all on a new thread so that opening the source runs off the
	 * caller's thread. Any exception returns the slot and is reported as a video error.
	 */
	private synchronized void prepareVideo(final long id) {

		final Runnable r = 	new Runnable() {
			@Override
			public void run() {
				// A slot taken here goes back to the pool when the preparation fails below.
				int takenPlayerId = -1;
				try {
					final Integer recentPlayerId;
					// The slot is picked and taken under the pool's lock, so two preparations
					// never share one.
					synchronized (freePlayers) {
						if (freePlayers.size() <= 0){
							throw new IOException("Too many mediaplayers in use");
						}

						// A slot used for the first time gets a new player; otherwise its player
						// is reset so it starts from the idle state.
						if (players[freePlayers.get(0)] == null) {
							players[freePlayers.get(0)] = new MediaPlayer();
						}else{
							players[freePlayers.get(0)].reset();
						}
						recentPlayerId = freePlayers.remove(0);
					}
					takenPlayerId = recentPlayerId;
					
					final VideoHelper vh = mediaId2VideoHelper.get(id);
					if (vh == null) {
						throw new IOException(" play video for not created instance");
					}
					String uri = vh.url;
					boolean shouldLoop = vh.shouldLoop;
	
					final MediaPlayer mediaPlayer = players[recentPlayerId];
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(final MediaPlayer mp, final int what, final int extra) {
							// The error path gives the slot back here, which is why doDeleteVideo
							// skips ERROR videos.
							freePlayers.add(recentPlayerId);
							
							mp.reset();
							final VideoHelper vh = mediaId2VideoHelper.get(id);
							if (vh != null){
								vh.status = VideoStatus.ERROR;
								String errorTitle = "";
								String errorDescription = "";
								switch (what) {
								case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
									errorTitle = "Media player died";
									break;
								case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
									errorTitle = "The video is streamed and its container is not valid for progressive playback";
									break;
								}
								switch (extra) {
								case MediaPlayer.MEDIA_ERROR_IO:
									errorDescription = "Network error. Wrong filename?";
									break;
								case MediaPlayer.MEDIA_ERROR_MALFORMED:
									errorDescription = "Unrecognized video file";
									break;
								case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
									errorDescription = "Videofile not supported";
									break;
								case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
									errorDescription = "Network timed out while streaming video";
									break;
								}
								videoActionListener.onVideoError(id, "Error while loading the video. (" + errorTitle + " " + errorDescription + " )");
							}
							return true;
						}
					});
					
					mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
							// For example, 1920 by 1080 gives about 1.78; onDrawFrame passes this
							// value along with each frame.
							final float ar = (float) width / (float) height;
							final SurfaceHelper helper =mediaId2surface.get(id); 
							if (helper != null){
								helper.aspectRatio = ar;
							}	
						}
					});
					
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(final MediaPlayer mp) {
							// Posted to the UI thread, so repeat counting and restarts in
							// onVideoFinishedPlaying run there.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									videoActionListener.onVideoFinishedPlaying(id, recentPlayerId);
								}
							});
						}
					});

					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(final MediaPlayer mp) {
							final VideoHelper vh = mediaId2VideoHelper.get(id);
							if (vh != null){
								// seekPosition starts at 0, so the first preparation also seeks,
								// to the beginning, and reports the texture with the aspect ratio
								// of the prepared size.
								if (vh.seekPosition >= 0){
									mediaPlayer.seekTo(vh.seekPosition);
									videoActionListener.onUpdateVideoTextureId(vh.objectId, vh.textureId, (float) mp.getVideoWidth()/ (float) mp.getVideoHeight() , null);	
								}
								// The first preparation reports the video as loaded. Later ones
								// mark it PREPARED so onDrawFrame keeps updating its texture and
								// playVideo below starts it.
								if (!vh.startedFired){
									videoActionListener.onVideoLoaded(id);
								}else{
									vh.status = VideoStatus.PREPARED;
								}
								// A looping video loops on; any other plays its current round and
								// the repeats still stored for it.
								if (vh.shouldResume){
									// For example, with one repeat stored it calls playVideo with
									// 2, which stores 1 again; with none stored the -1 becomes 0,
									// so it plays once.
									playVideo(id, vh.shouldLoop ? -1 : Math.max(getRemainingPlaytimes(id), 0) + 1);
									vh.shouldResume = false;
								}
							}
						}
					});
					
					if (uri.contains("/android_asset/")) {
						final AssetFileDescriptor afd = activity.getAssets().openFd(SoundManager.getFileName(uri));
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					} else if (uri.startsWith("file://")){
						uri = uri.substring(7);
						mediaPlayer.setDataSource(uri);
					}else{
						mediaPlayer.setDataSource(uri);
					}
					final SurfaceHelper surfaceHelper = mediaId2surface.get(id);

					// If the surface entry was removed in the meantime, this throws and the catch
					// below returns the slot.
					final Surface surface = new Surface((SurfaceTexture)surfaceHelper.surface);
					mediaPlayer.setSurface(surface);
					surface.release();

	
					mediaPlayer.setLooping(shouldLoop);
					// The player and its slot are registered only now, so stop, pause and resume
					// calls made earlier for this id do nothing.
					vh.playerId = recentPlayerId;
					mediaId2Mediaplayer.put(id, mediaPlayer);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Preparation completes in the prepared listener above.
					mediaPlayer.prepareAsync();
				} catch (final Exception e) {
					if (takenPlayerId >= 0){
						freePlayers.add(takenPlayerId);
					}
					e.printStackTrace();
					Log.e(TAG, "Exception when playing video " + e.getMessage());
					videoActionListener.onVideoError(id, e.getMessage());
				}
			}
		};
		final Thread t = new Thread(r);
		t.start();
	}

	@Override
	public synchronized void playVideo(final long id, final int times) {
		try {
			final VideoHelper vh = mediaId2VideoHelper.get(id);
			final MediaPlayer mediaPlayer = mediaId2Mediaplayer.get(id);
			
			if (!supportsVideoOnTexture){
				if (times >= 0){
					videoActionListener.onVideoStartsPlaying(id, times-1);
				}
				vh.status = VideoStatus.PLAYING;
				ArchitectHelper.startVideoPlayerCallback(activity, id, vh.url, times); //fullscreen playback
			} else if (vh.status == VideoStatus.STOPPED) {
				// the play count is kept for onPrepared, which starts the video
				vh.shouldLoop = times < 0;
				videoActionListener.onVideoStartsPlaying(id, times - 1);
				vh.status = VideoStatus.PREPARING;
				vh.shouldResume = true;
				mediaPlayer.prepareAsync();
			} else if (vh.status != VideoStatus.PREPARING ){
				mediaPlayer.setLooping(times < 0);
				vh.shouldLoop = times < 0;
				mediaPlayer.start();
				vh.status = VideoStatus.PLAYING;
				if (times >= 0){
					videoActionListener.onVideoStartsPlaying(id, times - 1);
				}
				// The external listener hears only of the first start; later starts, including
				// repeats, are counted internally.
				if (!vh.startedFired){
					vh.startedFired = true;
					if (externalListener != null){
						externalListener.onVideoStartsPlaying(id, times - 1);
					}
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception when playing video " + e.getMessage());
			// A missing helper or player shows up here as an exception and is reported as an
			// error.
			videoActionListener.onVideoError(id, "General error while ");
		}
	}

	/**
	 * Without texture support, a video is only flagged for fullscreen and reported loaded at once.
	 * Otherwise a texture and SurfaceTexture are built on the current GL thread, stored, and the
	 * player is prepared. A video marked -10 gets a new texture id here, which also clears the
	 * marker.
	 */
	private synchronized void initVideo(Long id) {
		final VideoHelper vh = mediaId2VideoHelper.get(id);
		if (!supportsVideoOnTexture && vh != null) {
			vh.showFullscreen = true;
			videoActionListener.onVideoLoaded(id);
		} else {
			final SurfaceHelper surfaceHelper = new SurfaceHelper();
			final boolean result = createTextureSurface(surfaceHelper);
			if (result && surfaceHelper.surface != null) {
				if (vh != null) {
					vh.textureId = surfaceHelper.textureId;
				}
				mediaId2surface.put(id, surfaceHelper);
				prepareVideo(id);
			} else {
				Log.e(TAG, "Could not create OpenGL texture");
			}
		}

	}
	
	private boolean supportsVideoOnTexture = false;
	private boolean supportChecked = false;
	private boolean shouldCreateTexture = false;
	float[] matrix = new float[16];

	@Override
	public synchronized void onDrawFrame() { 

		// Checked on the first frame, where a GL context is current; texture playback needs the
		// external-image extension and API level 14 or higher.
		if (!supportChecked) {
			String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			if (extensions != null){
				if (extensions.contains("GL_OES_EGL_image_external")) {
					if (CapsuleAPI.isAPI14OrHigher()) {
						supportsVideoOnTexture = true;
					}
				}
			}
			supportChecked = true;
		}
		// Done here rather than in createVideoTexture because initVideo makes GL calls, which need
		// this thread's context.
		if (shouldCreateTexture) {
			for (Long id : textures2Create){
				initVideo(id);
			}
			textures2Create.clear();
			shouldCreateTexture = false;
		}	
		if (shouldDeleteTexture){
			// Holding this lock keeps destroyVideo from adding to the list while it is iterated.
			synchronized (textures2Delete) {
				for (Long id : textures2Delete){
					doDeleteVideo(id);
				}	
				textures2Delete.clear();
				shouldDeleteTexture = false;
			}	
		}	
		if (!supportChecked || supportsVideoOnTexture) {
			for (final VideoHelper helper : mediaId2VideoHelper.values()) {
				// The -10 marker from resumeAll triggers a rebuild instead of a frame update.
				if (helper != null && helper.textureId == -10){ 
					initVideo(helper.objectId);
				}else if (helper != null && (helper.status == VideoStatus.PLAYING || helper.status == VideoStatus.PREPARED)) {
					final SurfaceHelper surfaceHelper = mediaId2surface.get(helper.objectId);
					if (surfaceHelper != null) {
						// Latches the newest frame into the texture and fetches its transform
						// matrix into the shared matrix array before reporting both.
						CapsuleAPI.updateTextureSurface(surfaceHelper.surface);
						CapsuleAPI.getTransformMatrix(surfaceHelper.surface, matrix);
						videoActionListener.onUpdateVideoTextureId(helper.objectId, surfaceHelper.textureId, surfaceHelper.aspectRatio, matrix);
					}
				}
			}
		}
	}
	
	/**
	 * Stops and releases every created player and empties the free-slot list; the pool is not
	 * refilled here, so any later preparation finds no free slot.
	 */
	public synchronized void destroyAll() {
		if (mediaId2VideoHelper != null) {
			mediaId2VideoHelper.clear();
		}
		if (mediaId2surface != null) {
			mediaId2surface.clear();
		}
		if (players != null) {
			for (MediaPlayer mp : players) {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					mp.release();
				}
			}
		}
		if (freePlayers != null){
			freePlayers.clear();
		}
		
	}
	
	
	

	
	@Override
	public void pause() {
		pauseAll();
		
	}
	@Override
	public void resume() {
		resumeAll();
	}
	@Override
	public void destroy() {
		destroyAll();
	}

	@Override
	public void onSurfaceCreated() {}
	@Override
	public void onSurfaceChanged() {}
	@Override
	public void surfaceDestroyed() {}


	public class VideoHelper {
		public VideoStatus status;
		public long objectId;
		/**
		 * -1 while no texture exists, -10 while waiting for a rebuild, otherwise the GL texture
		 * name.
		 */
		public int textureId = -1;
		public String url = null;
		/**
		 * Playback position in milliseconds to seek to after the next preparation.
		 */
		public Integer seekPosition = 0;
		/**
		 * Pool slot bound to this video, or -1 when it holds none.
		 */
		public Integer playerId = -1;
		/**
		 * Set when a paused or stopped video should start as soon as preparation finishes.
		 */
		public boolean shouldResume = false;
		public boolean startedFired = false;
		public boolean showFullscreen = false;
		public boolean shouldLoop = false;

	}

	/**
	 * Must run with a GL context current. External textures accept only clamp-to-edge wrapping.
	 * The result is false when no texture name above 0 was produced.
	 */
	public boolean createTextureSurface(SurfaceHelper helper) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);

		int textureId = textures[0];

		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);

		GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		helper.surface = new SurfaceTexture(textureId);  
		helper.textureId = textureId;

		return helper.surface != null && helper.textureId > 0;
	}

	/**
	 * Keeps the repeat counts and decides whether a finish restarts playback before forwarding
	 * events to the external listener.
	 */
	private final IVideoActionListener videoActionListener = new IVideoActionListener() {

		@Override
		public void onVideoStartsPlaying(long id, int remainingPlaytimes) {
			// Any older count is dropped first, so a start with zero or fewer repeats leaves none
			// stored.
			if (mediaId2playtimes.containsKey(id)){
				mediaId2playtimes.remove(id);
			}
			if (remainingPlaytimes > 0){
				mediaId2playtimes.put(id, remainingPlaytimes);
			}
		}

		@Override
		public void onVideoFinishedPlaying(long id, int playerId) {
			boolean playAgain = doPlayAgain(id);
			// The player keeps its slot after the final finish too, since the video can be played
			// again; destroyVideo and pauseAll give the slot back.
			if (playAgain) {
				playVideo(id, getRemainingPlaytimes(id)); //trigger new start
				
			} else if (externalListener != null) { //normal stop
				externalListener.onVideoFinishedPlaying(id, playerId);
			}
		}
		
		@Override
		public void onVideoLoaded(long id) { 
			if (externalListener != null) {
				externalListener.onVideoLoaded(id);
			}
		}

		@Override
		public void onVideoError(long id, String errorMsg) {
			if (externalListener != null) {
				externalListener.onVideoError(id, errorMsg);
			}
		}

		@Override
		public void onUpdateVideoTextureId(long id, int textureId, float videoRatio, float[] coordinateTextureMatrix) {
			if (externalListener != null) {
				externalListener.onUpdateVideoTextureId(id, textureId, videoRatio, coordinateTextureMatrix);
			}
		}
		
	};

}
