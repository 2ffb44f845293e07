package com.adobe.primetime.videoheartbeat.adb;

/**
 * <b>Public API</b>.
 * Holds the main media information.
 */
public class MainVideoInfo {
	/** <b>Public API</b>.
	 * The current asset's ID.
	 */
	public String id;
	
	/** <b>Public API</b>.
	 * The current asset's length in seconds.
	 */
	public Double length;

	/** <b>Public API</b>.
	 * The current asset's playhead in seconds.
	 */
	public Double playhead;

	/** <b>Public API</b>.
	 *  The main media type:<br>
	 *  - "linear"<br>
	 *  - "live"<br>
	 *  - "vod".<br>
	 */
	public String type;
}
