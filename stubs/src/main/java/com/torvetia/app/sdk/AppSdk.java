/*
 * Stand-in for the measurement SDK (com.torvetia.app.sdk.AppSdk), outside code that can't be had.
 * Only the members the library calls. It measures nothing: it keeps the app info it was made with
 * (valid when that JSON parses and names an "appid"), its state, and a record of the calls that act
 * (not the getters), in order, so that a test or the example can read what the library made it
 * do. Every instance is kept in AppSdk.instances, in the order they were made.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppSdk {
    /** One SDK call: its name and its argument (null when it takes none). */
    public static class Call {
        public final String name;
        public final String value;

        Call(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return value == null ? name : name + " " + value;
        }
    }

    public static final List<AppSdk> instances = Collections.synchronizedList(new ArrayList<AppSdk>());

    public final Context context;
    public final String appInfo;
    public final IAppNotifier notifier;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private String _appId;

    // State
    public volatile boolean playing = false;
    public volatile boolean stopped = false;
    public volatile boolean ended = false;
    public volatile boolean disabled = false;
    public volatile boolean closed = false;
    public volatile String channelInfo = null;
    public volatile String metadata = null;
    public volatile long playhead = 0;
    public volatile String optOutResponse = null;

    public AppSdk(Context context, String appInfo, IAppNotifier notifier) {
        this.context = context;
        this.appInfo = appInfo;
        this.notifier = notifier;
        if (appInfo != null) {
            try {
                JSONObject json = new JSONObject(appInfo);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equalsIgnoreCase("appid") && json.optString(key).length() > 0) _appId = json.optString(key);
                }
            } catch (JSONException e) {
                _appId = null;
            }
        }
        instances.add(this);
    }

    public static String getMeterVersion() {
        return "stub-1.0";
    }

    public boolean isValid() {
        return _appId != null;
    }

    public String getNielsenId() {
        return "stub-nuid-" + _appId;
    }

    public String getDeviceId() {
        return "stub-device";
    }

    public String userOptOutURLString() {
        return "stub-optout://" + _appId;
    }

    public void userOptOut(String response) {
        _record("userOptOut", response);
        optOutResponse = response;
    }

    public void appDisableApi(boolean disable) {
        _record("appDisableApi", String.valueOf(disable));
        disabled = disable;
    }

    public void play(String channelInfo) {
        _record("play", channelInfo);
        this.channelInfo = channelInfo;
        playing = true;
        stopped = false;
    }

    public void loadMetadata(String metadata) {
        _record("loadMetadata", metadata);
        this.metadata = metadata;
    }

    public void setPlayheadPosition(long position) {
        _record("setPlayheadPosition", String.valueOf(position));
        playhead = position;
    }

    public void sendID3(String id3) {
        _record("sendID3", id3);
    }

    public void stop() {
        _record("stop", null);
        playing = false;
        stopped = true;
    }

    public void end() {
        _record("end", null);
        playing = false;
        ended = true;
    }

    public void close() {
        _record("close", null);
        closed = true;
    }

    private void _record(String name, String value) {
        calls.add(new Call(name, value));
    }
}
