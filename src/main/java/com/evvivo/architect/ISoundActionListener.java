package com.evvivo.architect;

/**
 * Receives sound events. callbackId identifies the script callback to run. focusFlag is 1 when
 * other applications' audio should be ducked and 0 when their volume is restored.
 */
interface ISoundActionListener {


	/**
	 * callback for load event
	 *
	 * @param   strSoundResourceID  sound resource ID
	 */
	public abstract void onSoundFinishedLoading( String strSoundResourceID );



	/**
	 * callback for "AudioManager duck to lower volume of other applications"
	 *
	 * @param   strSoundResourceID  sound resource ID
	 * @param   focusFlag           0 for unduck, 1 for duck
	 * @param   callbackId          used to call the correct javascript callback
	 */
	public abstract void onSoundStartsPlaying( String strSoundResourceID, int focusFlag, int callbackId );



	/**
	 * callback for "AudioManager reset original volume of other applications"
	 *
	 * @param   strSoundResourceID  sound resource ID
	 * @param   focusFlag           0 for unduck, 1 for duck
	 * @param   callbackId          used to call the correct javascript callback
	 */
	public abstract void onSoundFinishedPlaying( String strSoundResourceID, int focusFlag, int callbackId);



	/**
	 * callback for error event
	 *
	 * @param   videoId             sound (unique) ID
	 * @param   callbackId          used to call the correct javascript callback
	 * @param   errorType           string representing error type
	 */
	public abstract void onSoundError( String videoId, int callbackId, String errorType );




}
