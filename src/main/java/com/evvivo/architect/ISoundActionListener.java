package com.evvivo.architect;

/**
 * Receives sound events. mediaId is the id of one play of a sound; each repeat of a loop gets
 * an id of its own.
 */
interface ISoundActionListener {


	/**
	 * callback for load event
	 *
	 * @param   strSoundResourceID  sound resource ID
	 */
	public abstract void onSoundFinishedLoading( String strSoundResourceID );



	/**
	 * callback for the start of a play
	 *
	 * @param   strSoundResourceID  sound resource ID
	 * @param   mediaId             id of the play
	 * @param   remainingLoops      plays still to come after this one
	 */
	public abstract void onSoundStartsPlaying( String strSoundResourceID, int mediaId, int remainingLoops );



	/**
	 * callback for the end of a play
	 *
	 * @param   strSoundResourceID  sound resource ID
	 * @param   mediaId             id of the play
	 * @param   playerId            pool slot of the player it played on
	 */
	public abstract void onSoundFinishedPlaying( String strSoundResourceID, int mediaId, int playerId);



	/**
	 * callback for error event
	 *
	 * @param   strSoundResourceID  sound resource ID
	 * @param   mediaId             id of the play, -1 when caching the sound failed
	 * @param   errorType           string representing error type
	 */
	public abstract void onSoundError( String strSoundResourceID, int mediaId, String errorType );




}
