package com.adobe.primetime.videoheartbeat;

/**
 * <b>Public API</b>.
 * Video player delegate interface.
 * Provides the current playhead of the main asset and of the current ad while it is being played.
 * 
 */
public interface IPlayerDelegate {
	
	/**
	 * <b>Public API</b>.
	 * Provides the main asset's current playhead.
	 * @return A Double containing the current playhead.
	 */
	public Double getMainAssetPlayhead();
	
	/**
	 * <b>Public API</b>.
	 * Provides the current playing ad's current playhead.
	 * @return A Double containing the current playhead.
	 */
	public Double getCurrentAdPlayhead();
}
