/*
 * Controls videos, each known by a long id, that are rendered into textures: create, play a number
 * of times, stop, pause, resume and destroy, with events going to the set listener.
 */
package com.evvivo.architect;

interface IVideoManager extends ILifecycleListener{
	public void setVideoActionListener(IVideoActionListener listener);


	public abstract void createVideoTexture(long videoId,String videoFilename);
	public abstract void destroyVideo(long videoId);

	public abstract void playVideo(long videoId,int times);
	public abstract void stopVideo(long videoId);
	public abstract void pauseVideo(long videoId);
	public abstract void resumeVideo(long videoId);
}
