package com.adobe.primetime.videoheartbeat;

/**
 * <b>Public API</b>. Video heartbeat tracking interface.
 *
 */
public interface IVideoHeartbeat {

	/**
	 * <b>Public API</b>. Provides the current library version.
	 * @return A String containing the API version number.
	 */
	public String getVersion();

	
	/**
	 * <b>Public API</b>. Configures the API with a configuration object.
	 * @param config The configuration object.
	 */
	public void config(ConfigData config);

	
	/**
	 * <b>Public API</b>. Destroys the video heartbeat API.
	 */
	public void destroy();

	
	/**
	 * <b>Public API</b>. Called when the video had been loaded.
	 * @param mediaName - Video's name/ID.
	 * @param length - Length of the video in seconds.
	 * @param type - {@link AssetType}
	 */
	public void trackMainVideoLoad(String mediaName, Double length, String type);
	
	
	/**
	 * <b>Public API</b>. Called when the video will be closed.
	 */
	public void trackMainVideoClose();	

	/**
	 * <b>Public API</b>. Called when the video has started playing.
	 */
	public void trackPlay();
	
	
	/**
	 * <b>Public API</b>. Called when the video has stopped playing.
	 */
	public void trackStop();

	
	/**
	 * <b>Public API</b>. Called when the video has completed.
	 */
	public void trackComplete();
	
	
	/**
	 * <b>Public API</b>. Called when the video buffer has started.
	 */
	public void trackBufferStart();
	

	/**
	 * <b>Public API</b>. Called when the video buffer has completed.
	 */
	public void trackBufferComplete();

	
	/**
	 * <b>Public API</b>. Called when the video seek action has started.
	 */
	public void trackSeekStart();

	
	/**
	 * <b>Public API</b>. Called when the video has stopped seeking.
	 */
	public void trackSeekComplete();

	
	/**
	 * <b>Public API</b>. Called when the video bitrate has changed.
	 * @param bitrate The bitrate value to be reported. 
	 */
	public void trackBitrateChange(Long bitrate);
	
	
	/**
	 * <b>Public API</b>. Called when the video quality data has changed (bitrate, fps, dropped frames).
	 * @param qosData {@link QoSData}.
	 */
	public void trackQoSUpdate(QoSData qosData);

	
	/**
	 * <b>Public API</b>. Called when the ad block is about to play.
	 * @param podId The Ad Block/ Pod identifier.
	 */
	public void trackAdBreakStart(String podId);

	
	/**
	 * <b>Public API</b>. Called when the ad block has completed.
	 */
	public void trackAdBreakComplete();
	
	
	/**
	 * <b>Public API</b>. Called when the ad has started playing.
	 * @param adName The advertisement's name.
	 * @param adLength The advertisement's length.
	 * @param adPosition Position of this Ad within an Ad Block.
	 * @param adPodId The identifier of the Ad Block.
	 */
	public void trackAdStart(String adName, Double adLength, Long adPosition, String adPodId);

	
	/**
	 * <b>Public API</b>. Called when the ad has completed.
	 */
	public void trackAdComplete();

	
	/**
	 * <b>Public API</b>. Called when a player error occurs.
	 * @param errorMessage The player error message.
	 */
	public void trackVideoPlayerError(String errorMessage);
	
	/**
	 * <b>Public API</b>. Called when an application error occurs.
	 * @param errorMessage The custom message describing the error. 
	 */
	public void trackApplicationError(String errorMessage);
}
