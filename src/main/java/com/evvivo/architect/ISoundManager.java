package com.evvivo.architect;

/**
 * Play methods return a playId. Stop, pause and resume act only when given the playId of the sound
 * that is playing.
 */
interface ISoundManager extends ILifecycleListener{

	/**
	 * preload sound resource
	 */
	public abstract void cacheSound(String strSoundPID);

	/**
	 * 	@param strSoundPID
	 *
	 * 	@return playId
	 */
	public abstract int playAudio(String strSoundPID);

	/**
	 * 	@param strSoundPID
	 *
	 * 	@return playId
	 */
	public abstract int playAudioLoop(String strSoundPID, int numberOfLoops);

	/**
	 * 	@param strSoundPID
	 *
	 * 	@return playId
	 */
	public abstract int playAudioInfiniteLoop(String strSoundPID);

	/**
	 *  stops audio
	 * @param playId stops sound if playing the right soundID
	 */
	public abstract void stopAudio(int playId);

	/**
	 * pauses audio
	 * @param playId pauses sound if playing the right soundID
	 */
	public abstract void pauseAudio(int playId);

	/**
	 * resumes audio
	 * @param playId resumes sound if playing the right soundID
	 */
	public abstract void resumeAudio(int playId);


	/**
	 * Takes the sound object ID, not a playId.
	 */
	public abstract void destroyAudio(String soundObjectId);
}
