/*
 * Drives AdobeAnalyticsPlugin end to end. A VideoPlayerPlugin and the plugin under test share one
 * Heartbeat, and the player's delegate hands out mutable VideoInfo, AdBreakInfo and AdInfo
 * objects. A recording IAdobeMobileServices captures every trackAction context map. Each test
 * changes those info objects, fires player calls, then asserts on the captured maps or on the
 * errors the delegate collected. The mobile services are set through a static method, so setUp
 * installs the recorder before the plugin is built and tearDown clears it.
 */
package com.adobe.primetime.va.plugins.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatDelegate;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdobeAnalyticsPluginTest {

    /** Records the trackAction calls; the ids are fixed. */
    static class RecordingServices implements IAdobeMobileServices {
        /**
         * Context maps in trackAction order; in the first test, index 0 is the video start and
         * index 1 the ad start.
         */
        final List<Map<String, Object>> actions = new ArrayList<>();
        /**
         * Read on every isOptedOut call, so a test can flip it before tracking starts.
         */
        boolean optedOut;

        public boolean getUseSSL() { return false; }
        public boolean isOptedOut() { return optedOut; }
        public String getReportSuiteIDs() { return "rsid-1"; }
        public String getSCTrackingServer() { return "aa.example"; }
        public String getVisitorID() { return "vid"; }
        public String getAnalyticsVisitorID() { return "aid"; }
        public String getMarketingCloudVisitorID() { return "mcid-1"; }
        public String getMarketingCloudOrgID() { return "org@AdobeOrg"; }
        /**
         * The optional ids are left null; no assertion depends on them.
         */
        public String getAnalyticsParameterBlob() { return null; }
        public String getAnalyticsParameterLocationHint() { return null; }
        public String getDpid() { return null; }
        public String getDpuuid() { return null; }
        public void trackAction(String action, Map<String, Object> contextData) { actions.add(contextData); }
    }

    /**
     * JUnit builds a new test instance per test, so each test starts with no actions and no
     * errors.
     */
    private final RecordingServices _services = new RecordingServices();
    private final List<ErrorInfo> _errors = new ArrayList<>();
    private final VideoInfo _video = new VideoInfo();
    private final AdBreakInfo _adBreak = new AdBreakInfo();
    private final AdInfo _ad = new AdInfo();
    private VideoPlayerPlugin _player;
    private AdobeAnalyticsPlugin _aa;
    private Heartbeat _heartbeat;

    @Before
    public void setUp() {
        // A static setting shared by every plugin instance; tearDown resets it to null so the
        // recorder does not outlive this test.
        AdobeAnalyticsPlugin.setMobileServices(_services);
        _video.id = "movie-1";
        _video.name = "Movie";
        _video.length = 120.0;
        _video.streamType = "vod";
        _video.playerName = "test-player";
        _video.playhead = 0.0;

        _player = new VideoPlayerPlugin(new VideoPlayerPluginDelegate() {
            public VideoInfo getVideoInfo() { return _video; }
            public AdBreakInfo getAdBreakInfo() { return _adBreak; }
            public AdInfo getAdInfo() { return _ad; }
        });
        _aa = new AdobeAnalyticsPlugin(new AdobeAnalyticsPluginDelegate() {
            public void onError(ErrorInfo errorInfo) { _errors.add(errorInfo); }
        });
        AdobeAnalyticsPluginConfig config = new AdobeAnalyticsPluginConfig();
        config.channel = "sports";
        _aa.configure(config);
        // Both plugins sit on one Heartbeat, through which the player's track calls reach the
        // analytics plugin; tearDown destroys it.
        _heartbeat = new Heartbeat(new HeartbeatDelegate(), Arrays.<IPlugin>asList(_player, _aa));
    }

    @After
    public void tearDown() {
        _heartbeat.destroy();
        AdobeAnalyticsPlugin.setMobileServices(null);
    }

    @Test
    public void videoStartAndAdStartEachTrackOneActionWithTheirMetadata() {
        // Video metadata is set before the session starts, and the assertions expect it merged
        // into the video-start map under its own key.
        _aa.setVideoMetadata(Collections.singletonMap("show", "Evening"));
        _player.trackVideoLoad();
        _player.trackSessionStart();

        // Load plus session start together produce exactly one action.
        assertEquals(1, _services.actions.size());
        Map<String, Object> video = _services.actions.get(0);
        assertEquals("video", video.get("a.contentType"));
        assertEquals("movie-1", video.get("a.media.name"));
        // Compared as a boxed Double, so the stored length must be the Double 120.0, not a String
        // or a Long.
        assertEquals(120.0, video.get("a.media.length"));
        assertEquals("test-player", video.get("a.media.playerName"));
        assertEquals("sports", video.get("a.media.channel"));
        assertEquals("Evening", video.get("show"));
        // Video start and ad start are told apart by this &&pe value and by a.contentType.
        assertEquals("ms_s", video.get("&&pe"));

        _adBreak.playerName = "test-player";
        // Break position 2 becomes the pod suffix checked below: the MD5 of the video id, then _2.
        _adBreak.position = 2L;
        _adBreak.startTime = 0.0;
        _ad.id = "ad-7";
        _ad.length = 15.0;
        _ad.position = 1L;
        _ad.playhead = 0.0;
        // Ad metadata replaces the video metadata in the ad action, as the show check below
        // asserts.
        _aa.setAdMetadata(Collections.singletonMap("campaign", "Spring"));
        _player.trackAdBreakStart();
        _player.trackAdStart();

        assertEquals(2, _services.actions.size());
        Map<String, Object> ad = _services.actions.get(1);
        assertEquals("videoAd", ad.get("a.contentType"));
        // The ad action still names the main content and carries the configured channel.
        assertEquals("movie-1", ad.get("a.media.name"));
        assertEquals("sports", ad.get("a.media.channel"));
        assertEquals("ad-7", ad.get("a.media.ad.name"));
        assertEquals(MD5.hash("movie-1") + "_2", ad.get("a.media.ad.pod"));
        assertEquals("Spring", ad.get("campaign"));
        assertFalse(ad.containsKey("show"));
        assertEquals("msa_s", ad.get("&&pe"));
    }

    @Test
    public void invalidVideoInfoReachesTheDelegateAndTracksNothing() {
        // An empty id fails validation at session start; the error goes to the delegate and
        // nothing is tracked.
        _video.id = "";
        _player.trackVideoLoad();
        _player.trackSessionStart();

        assertEquals(1, _errors.size());
        assertEquals("Video ID cannot be null or empty string.", _errors.get(0).getDetails());
        assertTrue(_services.actions.isEmpty());

        _video.id = "movie-1";
        // Session start is retried without a new load, so the stream-type check is reached with a
        // valid id and a null type.
        _video.streamType = null;
        _player.trackSessionStart();
        // The second error is at index 1, so errors accumulate across attempts rather than
        // replacing each other.
        assertEquals("Video streamType must be one of vod, live, linear, podcast, audiobook, aod", _errors.get(1).getDetails());
        assertTrue(_services.actions.isEmpty());
    }

    @Test
    public void optedOutUserIsNotTracked() {
        // Opt-out is set before load, so even the session-start action is suppressed.
        _services.optedOut = true;
        _player.trackVideoLoad();
        _player.trackSessionStart();

        assertTrue(_services.actions.isEmpty());
    }

    @Test
    public void resolverAnswersTheIdsOtherPluginsAskFor() {
        // resolveData takes the requested keys and answers a map; the unchecked cast narrows its
        // return value.
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) _aa.resolveData(new ArrayList<>(Arrays.asList("rsid", "mid")));

        // rsid comes from the recorder's getReportSuiteIDs and mid from its
        // getMarketingCloudVisitorID.
        assertEquals("rsid-1", data.get("rsid"));
        assertEquals("mcid-1", data.get("mid"));
    }
}
