/*
 * Id, name, length, position, offset and sid of the current chapter; only id and position keep a
 * typed copy that can be read back.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * The chapter being played, nested in an AssetDao and reported under the stream realm.
 */
public class ChapterDao extends Dao {

    public ChapterDao() {
        super(REALM);
    }

    /**
     * The chapter id: the MD5 hash of the main video id, "_" and the chapter position.
     */
    public String getId() {
        return _id;
    }
    public void setId(String id) {
        _id = id;
        setField("chapter_id", _id, null);
    }

    public void setName(String name) {
        setField("chapter_name", name, null);
    }

    public void setLength(Double length) {
        setField("chapter_length", length, null);
    }

    /**
     * Returns 0 until setPosition is called.
     */
    public long getPosition() {
        return _position;
    }
    public void setPosition(long position) {
        _position = position;
        // The long is boxed to a Long, so it is reported with type l, e.g.
        // "l:stream:chapter_position=2".
        setField("chapter_position", _position, null);
    }

    /**
     * Start of the chapter in the main video, in seconds.
     */
    public void setOffset(Double offset) {
        setField("chapter_offset", offset, null);
    }

    public void setSid(String sid) {
        setField("chapter_sid", sid, null);
    }

    private String _id;
    private long _position;

    private static final String REALM = "stream";
}
