/*
 * Carries a bitrate, frame rate and dropped-frame count, fixed at construction, as the argument to
 * trackQoSUpdate.
 */
package com.adobe.primetime.videoheartbeat;

public class QoSData {
	private Long _bitrate;
	private Double _fps;
	private Long _droppedFrames;
	
	/**
	 * Accepts null values unchecked, unlike ConfigData's constructor.
	 */
	public QoSData(Long bitrate, Double fps, Long droppedFrames) {
		_bitrate = bitrate;
		_fps = fps;
		_droppedFrames = droppedFrames;
	}

	public Long getBitrate() {
		return _bitrate;
	}
	

    public Double getFps() {
    	return _fps;
	}
    
    
    public Long getDroppedFrames() {
    	return _droppedFrames;
	}
}
