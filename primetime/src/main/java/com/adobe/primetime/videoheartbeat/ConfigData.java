package com.adobe.primetime.videoheartbeat;

import android.content.Context;

/**
 * <b>Public API</b>. Configuration parameters for the video heartbeat.
 *
 */
public class ConfigData {
	/**
	 * Set only in the constructor and never reassigned, so each getter returns the non-null value
	 * given there.
	 */
	private Context _context;
	private String _playerName;
	private String _trackingServer;
	private String _jobId;
	private String _publisher;

	/** <b>Public API</b>. Video asset owner. */
	public String channel;

	/** <b>Public API</b>. Online Video Platform name. */
	public String ovp;
	
	/** <b>Public API</b>. Player SDK version. */
	public String sdk;

	/** <b>Public API</b>. Debug tracking flag. */
	public Boolean debugTracking = false;

	/** <b>Public API</b>. Local tracking flag. */
	public Boolean trackLocal = false;
	
	/** <b>Public API</b>. Debug logging flag. */
	public Boolean debugLogging = false;
	
	/** <b>Public API</b>. If set to TRUE, it will enable Video Heartbeat tracking. */
	public Boolean enableHeartbeat = false;
	
	/** <b>Private API</b>. Primetime flag. */
	public Boolean __isPrimetime = false;
	
	/** <b>Private API</b>. Powered by SDK version. */
	public String __psdkVersion; 
	
	
	/**
	 * <b>Public API</b>. Sets the configuration parameters for the API.
	 * @param context An Android resource context.
	 * @param playerName The name of the player configured to be used in this instance.
	 * @param trackingServer The Video Heartbeat REST endpoint.
	 * @param jobId The job ID.
	 * @param publisher The publisher ID.
	 */
	public ConfigData(Context context, String playerName, String trackingServer, String jobId, String publisher) {
		
		// Arguments are checked in parameter order, and the first null throws, so no instance is
		// ever built with a null one. Only null is rejected; empty strings pass unchanged.
		if (context == null) throw new IllegalArgumentException("Context cannot be NULL.");
		_context = context;
		
		if (playerName == null) throw new IllegalArgumentException("Player name cannot be NULL.");
		_playerName = playerName;
		
		// The endpoint is stored as given; its URL form is not checked here.
		if (trackingServer == null) throw new IllegalArgumentException("Tracking server URL cannot be NULL.");
		_trackingServer = trackingServer;
		
		if (jobId == null) throw new IllegalArgumentException("Job ID cannot be NULL.");
		_jobId = jobId;
		
		if (publisher == null) throw new IllegalArgumentException("Publisher cannot be NULL.");
		_publisher = publisher;
	}

	
	// Getters 


	/**
	 * <b>Public API</b>. Provides the Android context it is using.
	 * @return The Android context.
	 */
	public Context getContext() {
		return _context;
	}
	

	/**
	 * <b>Public API</b>. Provides the player name.
	 * @return The player name.
	 */
	public String getPlayerName() {
		return _playerName;
	}

	
	/**
	 *<b>Public API</b>. Provides the Video Heartbeat REST endpoint.
	 * @return The Video Heartbeat REST endpoint.
	 */
	public String getTrackingServer() {
		return _trackingServer;
	}

	
	/**
	 *<b>Public API</b>. Provides the job ID.
	 * @return The job ID.
	 */
	public String getJobID() {
		return _jobId;
	}

	
	/**
	 *<b>Public API</b>. Provides the  publisher ID.
	 * @return The publisher ID.
	 */
	public String getPublisher() {
		return _publisher;
	}
	
	
	// Getters (end) 
	
}
