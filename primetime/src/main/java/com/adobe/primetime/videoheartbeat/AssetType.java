package com.adobe.primetime.videoheartbeat;

/**
 * <b>Public API</b>.
 * <p/>
 * Defines video asset types:
 * <ul>
 * <li>vod (On Demand)</li>
 * <li>linear (Scheduled)</li>
 * <li>live (Live Stream)</li>
 * <li>ad (Advertising)</li>
 * </ul>
 */
public class AssetType {

	/** <b>Public API</b>. On Demand asset type. */
	public static final String ASSET_TYPE_VOD = "vod";
	
	/** <b>Public API</b>. Linear/ Scheduled asset type. */
	public static final String ASSET_TYPE_LINEAR = "linear";
	
	/** <b>Public API</b>. Live stream asset type. */
	public static final String ASSET_TYPE_LIVE = "live";
	
	/** <b>Public API</b>. Advertising asset type. */
	public static final String ASSET_TYPE_AD = "ad";
}
