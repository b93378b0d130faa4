/*
 * Plays sounds through a fixed pool of fifteen MediaPlayer slots and caches remote sounds as temp
 * files. Each play request gets a new integer id at once, while a worker thread takes the first
 * free slot, picks a data source (cached file, packaged asset or the URI itself), prepares and
 * starts it, and maps the id to that player. Completion, error, stop and destroy hand the slot
 * back to freePlayers. The inner soundActionListener counts down finite loops by starting a fresh
 * id for each repeat and forwards events to the external listener. Shared maps are locked with
 * mediaId2mediaPlayer taken before freePlayers, and stop, pause and resume act only once an id has
 * been mapped.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvivo.tools.image.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SoundManager implements ISoundManager {

	private final static String TAG = SoundManager.class.getSimpleName();

	/* Maximum number of media players kept in the pool. */
	private static final int MAX_POOL_SIZE = 15;
	/**
	 * Used for packaged assets, posting callbacks to the UI thread and finding the cache
	 * directory.
	 */
	private final Activity activity;
	/**
	 * Ids whose player currently holds a slot; its lock also guards every slot hand-off, and it is
	 * always taken before freePlayers.
	 */
	private final Map<Integer, MediaPlayer> mediaId2mediaPlayer = new HashMap<Integer, MediaPlayer>();
	private final ISoundActionListener externalListener;
	/**
	 * Slots are created on first use and reused after reset, so at most fifteen sounds hold
	 * players at once.
	 */
	private final MediaPlayer[] players = new MediaPlayer[MAX_POOL_SIZE];
	/**
	 * Indices of free slots; the constructor fills 0 to 14, and a new sound always takes the head
	 * of the list.
	 */
	private final List<Integer> freePlayers = new ArrayList<Integer>();
	/**
	 * Incremented before use, so the first id returned is 1.
	 */
	private int nextMediaId = 0;
	/**
	 * Ids started for each URI; only destroyAudio removes an entry.
	 */
	private final Map<String, List<Integer>> url2mediaIds = new HashMap<String, List<Integer>>();
	/**
	 * Absolute temp file path per URI, written by cacheSound and tried first when that URI is
	 * played.
	 */
	private final Map<String, String> url2cachedFilename = new HashMap<String, String>();
	/**
	 * Ids that have started and not yet completed or failed; pauseAll and resumeAll walk this
	 * list.
	 */
	private final List<Integer> playingMediaIds = new ArrayList<Integer>();

	/**
	 * Cache jobs past the limit wait in cacheWorkQueue; cacheWorkingJobs and the queue are both
	 * guarded by the queue's lock.
	 */
	private final static int CACHE_MAX_WORKING_JOBS = 3;
	private final List<Runnable> cacheWorkQueue = new ArrayList<Runnable>();
	private Integer cacheWorkingJobs = 0;

	/**
	 * Repeats still owed per id; no entry means the sound does not play again.
	 */
	private final HashMap<Integer, Integer> mediaId2playtimes = new HashMap<Integer, Integer>();

	public SoundManager(final Activity activity, ISoundActionListener listener){
		this.activity = activity;
		this.externalListener = listener;
		for(int i=0; i<this.players.length; i++){
			this.freePlayers.add(i);
		}
	}

	private boolean doPlayAgain(final int mediaId) {
		final int remainingPlaytimes = getRemainingPlaytimes(mediaId);
		return remainingPlaytimes > 0;
	}

	/**
	 * An id with no entry counts as 0 remaining, so it is not repeated.
	 */
	private int getRemainingPlaytimes(final int mediaId) {
		return this.mediaId2playtimes != null && this.mediaId2playtimes.containsKey(mediaId) ? this.mediaId2playtimes.get(mediaId) : 0;
	}

	public int playAudio(final String uri) {
		// One play: the start event reports 0 remaining loops and no repeat entry is stored.
		return this.playAudio(uri, 1);
	}

	public int playAudioInfiniteLoop(final String uri) {
		// A negative count turns on MediaPlayer looping, fires no start event and stores no repeat
		// count.
		return this.playAudio(uri, -1);
	}

	/**
	 * times is the total number of plays: with 3, ids 1, 2 and 3 start with 2, 1 and 0 repeats
	 * left, and the external listener gets the finish event only for id 3.
	 */
	public int playAudioLoop(final String uri, final int times) {
		return this.playAudio(uri, times);
	}

	/**
	 * Does nothing if the id is not mapped yet (its worker is still preparing) or is already gone;
	 * the slot's reset is left to the next sound that takes it.
	 */
	public void stopAudio(final int id) {
		this.modifyMediaPlayer(id, new PlayerStrategy() {
			protected void modify(MediaPlayer mp) {
				if(mp.isPlaying()) {
					mp.stop();
				}
				synchronized (mediaId2mediaPlayer) {
					mediaId2mediaPlayer.remove(id);
					// No completion follows a stop, so the slot goes back to the pool here.
					synchronized (freePlayers) {
						freePlayers.add(Arrays.asList(players).indexOf(mp));
					}
				}
			}
		});
	}

	public void pauseAudio(final int id) {
		this.modifyMediaPlayer(id, new PlayerStrategy() {
			protected void modify(MediaPlayer mp) {
				if (mp.isPlaying()) {
					mp.pause();
				}
			}
		});
	}

	public void resumeAudio(final int mediaId) {
		this.modifyMediaPlayer(mediaId, new PlayerStrategy() {
			protected void modify(MediaPlayer mp) {
				if (!mp.isPlaying()) {
					mp.start();
				}
			}
		});
	}

	/**
	 * The action runs while mediaId2mediaPlayer is locked, so the id cannot be unmapped during it.
	 */
	private abstract static class PlayerStrategy {
		/**
		 * modify the mediaplayer in the implemented strategy
		 * @param mp the mediaplayer to modify
		 */
		protected abstract void modify(MediaPlayer mp);
	}

	private void modifyMediaPlayer(final int mediaId, final PlayerStrategy mediaPlayerStrategy) {
		synchronized (this.mediaId2mediaPlayer) {
			final MediaPlayer mp = this.mediaId2mediaPlayer.get(mediaId);
			if (mp == null) {
				return;
			}
			mediaPlayerStrategy.modify(mp);
		}
	}

	/**
	 * Locking this only guards the id counter; the work runs on a new thread, so the id is
	 * returned before the player is prepared.
	 */
	private synchronized int playAudio(final String uri, final int times) {
		++this.nextMediaId;
		final Integer recentMediaId = this.nextMediaId;

		Runnable r = new Runnable() {
			public void run() {
				synchronized (mediaId2mediaPlayer) {
					synchronized (freePlayers) {
						Integer takenPlayerId = null;
						try {
							// With no free slot, takenPlayerId stays null, so the catch reports
							// the error without returning any slot.
							if(freePlayers.size() <= 0) {
								throw new IOException("Too many mediaplayers in use");
							}

							// reset returns a used player to its idle state so that setDataSource
							// may be called again.
							if(players[freePlayers.get(0)] == null){
								players[freePlayers.get(0)] = new MediaPlayer();
							}else{
								//To reset means that the player will freed and can be used for other audios!
								players[freePlayers.get(0)].reset();
							}
							final Integer recentPlayerId =  freePlayers.get(0);
							final MediaPlayer mediaPlayer = players[recentPlayerId];
							// recentPlayerId is an Integer, so this removes that value, not the
							// element at that index.
							freePlayers.remove(recentPlayerId);
							takenPlayerId = recentPlayerId;
							{
								boolean loadedFromCache = false;
								// If the cached file is gone or cannot be opened, loadedFromCache
								// stays false and the URI is loaded as usual.
								if (url2cachedFilename.containsKey(uri)) {
									//URL is cached, so we can play it very fast!
									try {
										final String cachedFilePath = url2cachedFilename.get(uri);
										final File file = new File(cachedFilePath);
										if (file.exists() && file.isFile()) {
											final FileInputStream fis = new FileInputStream(file);
											mediaPlayer.setDataSource(fis.getFD());
											loadedFromCache = true;
										}
									} catch (final Exception e) {
										Log.e("EvvivoSDK", "Exception when playing audio");
									}
								}
								if (!loadedFromCache) {
									final URL soundurl = new URL(uri);
									// Local URLs are read from packaged assets, using the path
									// after the asset prefix.
									if (ImageUtil.isLocalFile(soundurl)) {

										final AssetFileDescriptor afd = activity.getAssets().openFd(getFileName(soundurl.toString()));
										mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

									}else{
										mediaPlayer.setDataSource(uri);
									}

								}
							}

							mediaPlayer.setLooping(times < 0);
							// prepare runs synchronously on this worker, so other calls that need
							// these locks wait until it returns.
							mediaPlayer.prepare();

							// The id is mapped only after prepare, so stop, pause and resume
							// ignore it until here.
							mediaId2mediaPlayer.put(recentMediaId, mediaPlayer);
							if (!url2mediaIds.containsKey(uri)) {
								url2mediaIds.put(uri, new ArrayList<Integer>());
							}

							url2mediaIds.get(uri).add(recentMediaId);

							mediaPlayer.start();

							// fire listener events only if the sound is not a loop with infinite amount of loops
							if ( times >= 0 ) {
								// With times 2, remaining loops is 1, which onSoundStartsPlaying
								// stores as one more play.
								soundActionListener.onSoundStartsPlaying(uri, recentMediaId, times - 1 );
							}
							playingMediaIds.add(recentMediaId);

							mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(final MediaPlayer mp, final int what, final int extra) {
									synchronized (playingMediaIds) {
										playingMediaIds.remove(recentMediaId);
										// The slot goes back to the pool here on error. On normal
										// completion this happens in onSoundFinishedPlaying. The id lets
										// go of the player, so it cannot reach the slot's next sound.
										synchronized (mediaId2mediaPlayer) {
											// remove yields null if stop or destroy already freed
											// the slot, so it is not added to the pool twice.
											if (mediaId2mediaPlayer.remove(recentMediaId) != null) {
												// reset under the lock, before a new sound can take the slot
												mp.reset();
												synchronized (freePlayers) {
													freePlayers.add(recentPlayerId);
												}
											}
										}
										activity.runOnUiThread(new Runnable() {
											public void run() {
												soundActionListener.onSoundError(uri, recentMediaId, what+", "+extra);
											}
										});
										// Returning true marks the error as handled, so
										// MediaPlayer does not also call the completion listener.
										return true;
									}
								}
							});

							/* This callback will be executed at the end of playing audios. But not on looped audios. */
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								// The slot is freed later, in onSoundFinishedPlaying on the UI
								// thread, which also decides on repeats.
								public void onCompletion(final MediaPlayer mp) {
									synchronized (playingMediaIds) {
										playingMediaIds.remove(recentMediaId);
										activity.runOnUiThread(new Runnable() {
											public void run() {
												soundActionListener.onSoundFinishedPlaying(uri, recentMediaId, recentPlayerId);
											}
										});
									}
								}
							});

						} catch (Exception e) {
							Log.e("EvvivoSDK", "Exception when playing audio");
							// A sound that could not be prepared gives its slot back.
							if (takenPlayerId != null) {
								mediaId2mediaPlayer.remove(recentMediaId);
								freePlayers.add(takenPlayerId);
							}
							// Unlike the listener paths, this error is reported on the worker
							// thread, not the UI thread.
							soundActionListener.onSoundError(uri, recentMediaId, e.getMessage());
						}
					}
				}
			}
		};
		final Thread t = new Thread(r);
		t.start();

		return recentMediaId;
	}

	public static String getFileName(final String path){
		if (path.contains("/android_asset/")) {
			return path.substring(path.indexOf("/android_asset/") + "/android_asset/".length());
		}
		return path;
	}

	/**
	 * Stops and frees every still-mapped player started for the URI and drops the URI's id list;
	 * ids already finished are skipped.
	 */
	public void destroyAudio(final String uri) {
		synchronized (mediaId2mediaPlayer) {
			if (url2mediaIds != null && url2mediaIds.containsKey(uri) && url2mediaIds.get(uri) != null) {
				final List<Integer> list = url2mediaIds.get(uri);
				for (final Integer mediaId : list) {
					final MediaPlayer mediaPlayer2destroy = this.mediaId2mediaPlayer.get(mediaId);
					if(mediaPlayer2destroy != null){
						if(mediaPlayer2destroy.isPlaying()){
							mediaPlayer2destroy.stop();
						}
						mediaPlayer2destroy.reset();
						this.mediaId2mediaPlayer.remove(mediaId);
						synchronized (this.freePlayers) {
							this.freePlayers.add(Arrays.asList(this.players).indexOf(mediaPlayer2destroy));
						}
					}
				}
				url2mediaIds.remove(uri);
			}
		}
	}

	private final ISoundActionListener soundActionListener = new ISoundActionListener() {
		public void onSoundFinishedPlaying(final String uri, final int mediaId, final int playerId) {
			// The repeat count is read before anything else, keyed by the finished id.
			final boolean playAgain = doPlayAgain(mediaId);
			// The finished id lets go of its player, and the slot is free again, also before a
			// repeat, which takes a slot of its own. A stopped or destroyed id gave it back already.
			synchronized (mediaId2mediaPlayer) {
				if (mediaId2mediaPlayer.remove(mediaId) != null) {
					synchronized (freePlayers) {
						freePlayers.add(playerId); // we can now finally reset() after onCompletion and add it to freed!
					}
				}
			}

			if (playAgain) {
				// The repeat gets a new id and a slot of its own; its start event stores one fewer
				// remaining play.
				playAudio(uri, getRemainingPlaytimes(mediaId));
			} else if ( externalListener != null ) {
				externalListener.onSoundFinishedPlaying(uri, mediaId, playerId);
			}
		}

		public void onSoundFinishedLoading(String uri) {
			if (externalListener!=null) {
				externalListener.onSoundFinishedLoading(uri);
			}
		};

		public void onSoundError(String uri, int mediaId, String msg) {
			if (externalListener!=null) {
				externalListener.onSoundError(uri, mediaId, msg);
			}
		};

		// Replaces any earlier entry for this id; a count of 0 or less leaves no entry, which ends
		// the repeats.
		public void onSoundStartsPlaying(String uri, int mediaId, int remainingLoops) {
			synchronized (mediaId2playtimes) {
				if (mediaId2playtimes.containsKey(mediaId)) {
					mediaId2playtimes.remove(mediaId);
				}

				if (remainingLoops > 0) {
					mediaId2playtimes.put(mediaId, remainingLoops);
				}
			}
			if ( externalListener != null ) {
				externalListener.onSoundStartsPlaying(uri, mediaId, remainingLoops);
			}
		};
	};

	public void resumeAll() {
		synchronized (mediaId2mediaPlayer) {
			// A paused sound stays in playingMediaIds, so resumeAll starts it again.
			for(Integer mediaId : this.playingMediaIds){
				final MediaPlayer mp = this.mediaId2mediaPlayer.get(mediaId);
				if(mp != null){
					if(!mp.isPlaying()){
						mp.start();
					}
				}
			}
		}
	}

	public void pauseAll() {
		synchronized (mediaId2mediaPlayer) {
			for(Integer mediaId : this.playingMediaIds){
				final MediaPlayer mp = this.mediaId2mediaPlayer.get(mediaId);
				if(mp != null){
					if(mp.isPlaying()){
						mp.pause();
					}
				}
			}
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

	/**
	 * Runs at the end of every cache job and starts the oldest waiting job on a new thread.
	 */
	private void soundLoaded() {
		synchronized (this.cacheWorkQueue) {
			--this.cacheWorkingJobs;
			if (this.cacheWorkQueue.size() > 0) {
				final Runnable nextTask = this.cacheWorkQueue.get(0);
				final Thread t = new Thread(nextTask);
				t.start();
				this.cacheWorkQueue.remove(0);
			}
		}
	}

	private void loadSound(final Runnable runnable) {
		synchronized (this.cacheWorkQueue) {
			// The check is against the count before incrementing: counts 0 to 3 all start, so a
			// job is queued only once four are counted.
			if (this.cacheWorkingJobs > CACHE_MAX_WORKING_JOBS) {
				this.cacheWorkQueue.add(runnable);
			} else {
				++this.cacheWorkingJobs;
				final Thread t = new Thread(runnable);
				t.start();
			}
		}
	}

	/**
	 * The download runs on a job thread; playAudio uses the file only once url2cachedFilename
	 * holds it.
	 */
	public synchronized void cacheSound(final String uri) {
		final Runnable runnable = new Runnable() {
			public void run() {
				try {

					// createTempFile makes a new file, so two jobs in the same millisecond do not share one.
					final File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".tmp", ArchitectHelper.getCacheDirectoryRoot(activity));
					final String cachedFilePath = file.getAbsolutePath();
					final URL url = new URL(uri);
					// FileHelper.copyStreams is given the URL and the new temp file.
					FileHelper.copyStreams(url, file, activity);
					url2cachedFilename.put(uri, cachedFilePath);
					soundActionListener.onSoundFinishedLoading(uri);
				} catch (Exception e) {
					// No media id exists for a cache job, so -1 is reported.
					soundActionListener.onSoundError(uri, -1, e.getMessage());
				}
				// Called after success and failure alike, so waiting jobs always get their turn.
				soundLoaded();
			}
		};
		loadSound(runnable);
	}

	/**
	 * Uses the same prefix rule as getFileName and opens the asset, letting IOException reach the
	 * caller.
	 */
	static InputStream getLocalFilestream(final Context context, final String path) throws IOException {
		String fileName;
		if (path.contains("/android_asset/")) {
			fileName = path.substring(path.indexOf("/android_asset/") + "/android_asset/".length());
		} else {
			fileName = path;
		}

		return context.getAssets().open(fileName);
	}

	/**
	 * Stops and releases all media players of the pool.
	 */
	public void destroyAll() {
		// Each created player is stopped if playing and released.
		if(this.players != null){
			synchronized (this.players) {
				for(MediaPlayer mp : this.players){
					if(mp != null){
						if(mp.isPlaying()){
							mp.stop();
						}
						mp.release();
					}
				}
			}
		}
		if(this.mediaId2mediaPlayer != null){
			synchronized (this.mediaId2mediaPlayer) {
				this.mediaId2mediaPlayer.clear();
			}
		}
		if(this.freePlayers != null){
			synchronized (this.freePlayers) {
				// With the free list empty, each later playAudio reports "Too many mediaplayers in
				// use".
				this.freePlayers.clear();
			}
		}
	}
}
