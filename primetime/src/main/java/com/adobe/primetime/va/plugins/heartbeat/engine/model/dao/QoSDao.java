/*
 * Both constructors set bitrate, fps and dropped frames in that order, so these three fields are
 * always in the map.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * Quality of service figures under the qos realm; missing values are 0.
 */
public class QoSDao extends Dao {

    public QoSDao() {
        this(null);
    }

    /**
     * Copy constructor.
     */
    public QoSDao(QoSDao qosDao) {
        super(REALM);

        if (qosDao != null) {
            // Copying reads the private fields of the other instance, since there are no getters.
            setBitrate(qosDao._bitrate);
            setFps(qosDao._fps);
            setDroppedFrames(qosDao._droppedFrames);
        }
        else {
            // Zeros are not null, so a fresh QoSDao reports "l:qos:bitrate=0", "d:qos:fps=0.0" and
            // a dropped-frames count of 0.
            setBitrate(0L);
            setFps(0.0);
            setDroppedFrames(0L);
        }
    }

    public void setBitrate(long bitrate) {
        _bitrate = bitrate;
        setField("bitrate", _bitrate, null);
    }

    public void setFps(double fps) {
        _fps = fps;
        setField("fps", _fps, null);
    }

    public void setDroppedFrames(long droppedFrames) {
        _droppedFrames = droppedFrames;
        setField("dropped_frames", _droppedFrames, null);
    }

    private long _bitrate;
    private double _fps;
    private long _droppedFrames;

    private static final String REALM = "qos";
}
