package com.evvivo.architect;

interface IVideoActionListener {


	public abstract void onVideoLoaded(long videoId);

	public abstract void onVideoStartsPlaying(long videoId, int mediaIndex);
	public abstract void onVideoFinishedPlaying(long videoId, int mediaIndex);
	public abstract void onVideoError(long videoId, String errorType);

	/**
	 * Reports the texture holding the current video frame, with playback time and texture
	 * transform matrix.
	 */
	public abstract void onUpdateVideoTextureId(long videoId, int textureId,float timePlaying,float[] textureMatrix);
}
