package com.evvivo.architect;

interface IVideoActionListener {


	public abstract void onVideoLoaded(long videoId);

	public abstract void onVideoStartsPlaying(long videoId, int remainingPlaytimes);
	public abstract void onVideoFinishedPlaying(long videoId, int playerId);
	public abstract void onVideoError(long videoId, String errorType);

	/**
	 * Reports the texture holding the current video frame, with the video's aspect ratio and
	 * texture transform matrix.
	 */
	public abstract void onUpdateVideoTextureId(long videoId, int textureId,float videoRatio,float[] textureMatrix);
}
