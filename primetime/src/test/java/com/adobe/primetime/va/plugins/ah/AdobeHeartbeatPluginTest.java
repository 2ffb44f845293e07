/*
 * Drives a whole session through the heartbeat plugin against a local CollectionServer. The real
 * VideoPlayerPlugin raises the events. A stub Analytics plugin answers the ids, and the Player
 * delegate supplies fixed content and ad data. The checks cover the order and shared fields of the
 * reports the server receives, and what happens when settings turn tracking off. They also cover
 * an opted-out user, an unreachable server, and player data the heartbeat rejects. Each test must
 * start the server before startHeartbeat, and tearDown destroys any heartbeat still left.
 */
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.stubs.CollectionServer;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdobeHeartbeatPluginTest {
    /**
     * The server must answer settings at this path for a test's settings body to take effect; the
     * first test also checks that it is the first path requested.
     */
    private static final String SETTINGS_PATH = "/settings/org-adobeorg.xml";

    /** Stands in for the analytics plugin (aa): answers the ids the heartbeat maps. */
    static class Analytics extends BasePlugin {
        /**
         * The resolver returns this whole map for any request, so a test can change a value such
         * as opted_out mid-session and the next request sees it.
         */
        final Map<String, Object> values = new HashMap<>();
        PluginManager pluginManager;

        Analytics() {
            super("adobe-analytics");
            values.put("rsid", "rsid1");
            values.put("tracking_server", "aa.example");
            values.put("use_ssl", true);
            values.put("analytics_visitor_id", "aid1");
            values.put("marketing_cloud_visitor_id", "mid1");
            _dataResolver = new ICallback() {
                @Override
                public Object call(Object param) {
                    return values;
                }
            };
        }

        /**
         * Keeps the manager so tests can make requests to the heartbeat plugin afterwards.
         */
        @Override
        public void bootstrap(PluginManager pm) {
            super.bootstrap(pm);
            pluginManager = pm;
        }
    }

    /**
     * Fixed values that the report assertions compare against: video id vid1, length 60.0, ad id
     * ad1 and ad length 15.0.
     */
    static class Player extends VideoPlayerPluginDelegate {
        VideoInfo video = new VideoInfo();
        AdBreakInfo adBreak = new AdBreakInfo();
        AdInfo ad = new AdInfo();

        Player() {
            video.id = "vid1";
            video.streamType = "vod";
            video.length = 60.0;
            video.playhead = 0.0;
            video.playerName = "testPlayer";
            adBreak.playerName = "testPlayer";
            adBreak.position = 1L;
            ad.id = "ad1";
            ad.length = 15.0;
            ad.position = 1L;
            ad.playhead = 0.0;
        }

        @Override public VideoInfo getVideoInfo() { return video; }
        @Override public AdBreakInfo getAdBreakInfo() { return adBreak; }
        @Override public AdInfo getAdInfo() { return ad; }
    }

    static class Delegate extends AdobeHeartbeatPluginDelegate {
        /**
         * Counted down by onTrackingDisabled, which lets a test wait until the settings have been
         * applied.
         */
        final CountDownLatch disabled = new CountDownLatch(1);
        final List<ErrorInfo> errors = new ArrayList<>();

        @Override public void onError(ErrorInfo errorInfo) { errors.add(errorInfo); }
        @Override public void onTrackingDisabled() { disabled.countDown(); }
    }

    /**
     * JUnit 4 creates a new test instance per test method, so each test gets a fresh server,
     * player and delegates.
     */
    private final CollectionServer _server = new CollectionServer();
    private final Player _playerDelegate = new Player();
    private final VideoPlayerPlugin _player = new VideoPlayerPlugin(_playerDelegate);
    private final Analytics _analytics = new Analytics();
    private final Delegate _delegate = new Delegate();
    private Heartbeat _heartbeat;

    @Before
    public void setUp() throws Exception {
        _server.start();
        // Default config, so the player plugin's logging is disabled.
        _player.configure(new VideoPlayerPluginConfig());
    }

    @After
    public void tearDown() {
        if (_heartbeat != null) _heartbeat.destroy();
        _server.stop();
    }

    private void startHeartbeat(String trackingServer) {
        AdobeHeartbeatPluginConfig config = new AdobeHeartbeatPluginConfig(trackingServer, "ORG@AdobeOrg");
        config.debugLogging = true;
        config.sdk = "sdk1";
        config.ovp = "ovp1";
        AdobeHeartbeatPlugin plugin = new AdobeHeartbeatPlugin(_delegate);
        plugin.configure(config);
        // Construction bootstraps the player, analytics and heartbeat plugins together, so they
        // share one manager.
        _heartbeat = new Heartbeat(null, Arrays.<IPlugin>asList(_player, _analytics, plugin));
    }

    private static String settings(String body) {
        return "<?xml version=\"1.0\"?><settings>" + body + "</settings>";
    }

    /**
     * Plays the part of trackComplete's onDone callback. The unload is tracked before destroy so
     * that the unload report still goes out. Nulling the field keeps tearDown from destroying the
     * heartbeat twice.
     */
    private ICallback unloadAndDestroy() {
        return new ICallback() {
            @Override
            public Object call(Object param) {
                _player.trackVideoUnload();
                _heartbeat.destroy();
                _heartbeat = null;
                return null;
            }
        };
    }

    @Test
    public void sessionReachesTheServerAsReportsInOrder() throws Exception {
        // Sets the tracking interval to 1.
        _server.setResponse(SETTINGS_PATH, settings("<tracking_interval>1</tracking_interval>"));
        startHeartbeat(_server.getAddress());

        _player.trackVideoLoad();
        _player.trackSessionStart();
        // The playhead is raised before play, so the active report carries 2.0.
        _playerDelegate.video.playhead = 2.0;
        _player.trackPlay();
        // load at once, then the first tick: start, play, active
        assertEquals(4, _server.awaitRequests(4, 5000).size());

        _player.trackAdBreakStart();
        _player.trackAdStart();
        _player.trackAdComplete();
        _player.trackAdBreakComplete();
        _player.trackPause();
        _player.trackComplete(unloadAndDestroy(), true);

        // The count includes the first four requests, so indexes 0 to 9 run from load to unload.
        List<Map<String, String>> requests = _server.awaitRequests(10, 5000);
        List<String> types = new ArrayList<>();
        for (Map<String, String> request : requests) types.add(request.get("s:event:type"));
        assertEquals(Arrays.asList("load", "start", "play", "active",
                "play", "start", "play", "complete", "complete", "unload"), types);

        // Every report must carry the session id of the first request and the same asset, report
        // suite, user and player fields.
        String sessionId = requests.get(0).get("s:event:sid");
        assertNotNull(sessionId);
        for (Map<String, String> request : requests) {
            assertEquals(sessionId, request.get("s:event:sid"));
            assertEquals("vid1", request.get("s:asset:video_id"));
            assertEquals("rsid1", request.get("s:sc:rsid"));
            assertEquals("1", request.get("h:sc:ssl"));
            assertEquals("aid1", request.get("s:user:aid"));
            assertEquals("mid1", request.get("s:user:mid"));
            assertEquals("sdk1", request.get("s:sp:sdk"));
            assertEquals("ovp1", request.get("s:sp:ovp"));
            assertEquals("testPlayer", request.get("s:sp:player_name"));
        }
        // The active entry sums the durations of the quantum's items.
        long start = Long.parseLong(requests.get(1).get("l:event:duration"));
        long play = Long.parseLong(requests.get(2).get("l:event:duration"));
        assertEquals(start + play, Long.parseLong(requests.get(3).get("l:event:duration")));
        assertEquals("2.0", requests.get(3).get("d:event:playhead"));
        // The ad's entries, closed at the ad length; the content completes at the video length.
        for (int i = 5; i <= 7; i++) {
            assertEquals("ad", requests.get(i).get("s:asset:type"));
            assertEquals("ad1", requests.get(i).get("s:asset:ad_id"));
        }
        // Even though the content playhead stayed at 2.0, the closing entries use the lengths from
        // Player.
        assertEquals("15.0", requests.get(7).get("d:event:playhead"));
        assertEquals("vod", requests.get(8).get("s:asset:type"));
        assertNull(requests.get(8).get("s:asset:ad_id"));
        assertEquals("60.0", requests.get(8).get("d:event:playhead"));
        assertEquals(SETTINGS_PATH, _server.getPaths().get(0));
    }

    @Test
    public void settingsTurningTrackingOffStopTheReports() throws Exception {
        // These settings disable tracking.
        _server.setResponse(SETTINGS_PATH, settings("<tracking_enabled>false</tracking_enabled>"));
        startHeartbeat(_server.getAddress());
        // The test waits for onTrackingDisabled before tracking, so the settings apply before any
        // event fires.
        assertTrue(_delegate.disabled.await(5, TimeUnit.SECONDS));

        _player.trackVideoLoad();
        _player.trackSessionStart();
        _player.trackPlay();

        // A short wait is enough to show that nothing was sent.
        assertTrue(_server.awaitRequests(1, 300).isEmpty());
        // With tracking off, the heartbeat plugin answers no session id.
        assertNull(_analytics.pluginManager.request("adobe-heartbeat", "session_id"));
    }

    @Test
    public void optedOutUserIsNotTracked() throws Exception {
        // The user is opted out before the heartbeat starts, so load and start are tracked while
        // opted out.
        _analytics.values.put("opted_out", true);
        startHeartbeat(_server.getAddress());
        _player.trackVideoLoad();
        _player.trackSessionStart();

        // Opted back in: the unload goes out, and nothing went before it.
        _analytics.values.put("opted_out", false);
        _player.trackVideoUnload();
        // The first and only request seen is the unload.
        assertEquals("unload", _server.awaitRequests(1, 5000).get(0).get("s:event:type"));
    }

    @Test
    public void serverDownLeavesTheSessionRunningAndLogsTheFailure() throws Exception {
        // Stopping a started server leaves an address that nobody listens on.
        CollectionServer down = new CollectionServer();
        down.start();
        down.stop();
        startHeartbeat(down.getAddress());

        _player.trackVideoLoad();
        _player.trackSessionStart();
        long end = System.currentTimeMillis() + 5000;
        while (!failureLogged() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(failureLogged());

        _player.trackPlay();
        // The session keeps its id after the failed send, so later events are still processed.
        assertNotNull(_analytics.pluginManager.request("adobe-heartbeat", "session_id"));
    }

    private static boolean failureLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Failed to send heartbeat report")) return true;
        }
        return false;
    }

    @Test
    public void invalidPlayerDataReachesTheDelegateAsAnError() {
        // The heartbeat rejects an unknown stream type, which surfaces as exactly one error on the
        // plugin's delegate.
        _playerDelegate.video.streamType = "bad";
        startHeartbeat(_server.getAddress());

        _player.trackVideoLoad();
        _player.trackSessionStart();

        assertEquals(1, _delegate.errors.size());
        assertEquals("Invalid input data", _delegate.errors.get(0).getMessage());
    }
}
