package com.adobe.primetime.videoheartbeat.adb;

/**
 * <b>Public API</b>.
 * Holds advertisement specific info.
 */
public class AdInfo {
	/** <b>Public API</b>.
	 * The ad's ID.
	 */
	public String id;
	
	/** <b>Public API</b>.
	 * The ad's length in seconds.
	 */
	public Double length;

	/** <b>Public API</b>.
	 * The ad's current playhead in seconds.
	 */
	public Double playhead;
	
	/**
	 * CPM (cost per thousand impressions).
	 */
	public String cpm;
	
	/**
	 * The Ad Block (or Pod) ID.
	 */
	public String podId;
	
	/**
	 * Ad's position within a Pod.
	 */
	public Long parentPodPosition;
}
