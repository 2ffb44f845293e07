/*
 * Robolectric tests that drive MediaHeartbeat end to end against a local CollectionServer, which
 * serves the settings files and records every heartbeat request. Services records analytics
 * trackAction calls in _actions, and ShadowLog keeps the log output the tests count. Each test
 * builds a heartbeat with create, makes track calls, then checks request order with events, single
 * requests with request, and refusals with logged. The delegate reads _playhead and _qos at call
 * time, so a test sets them before the call they should mark. Work finishes in the background, so
 * events and await poll for up to five seconds.
 */
package com.adobe.primetime.va.simple;

import com.adobe.primetime.stubs.CollectionServer;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.IAdobeMobileServices;
import com.adobe.primetime.va.plugins.nielsen.dtm.AdobeNielsenDTMSettings;
import com.torvetia.app.sdk.AppSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaHeartbeatTest {
    /**
     * Started before and stopped after every test; its address becomes the tracking server, and it
     * records request paths and parameters.
     */
    private final CollectionServer _server = new CollectionServer();
    /**
     * Context data of every trackAction call in call order: index 0 is the session start, and
     * later entries are ad starts.
     */
    private final List<Map<String, Object>> _actions = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /**
     * Not final: one test sets it to null to make a session start fail. The settings path asserted
     * below, "/settings/org-adobeorg.xml", follows from this value.
     */
    private String _orgId = "ORG@AdobeOrg";
    /**
     * Volatile, so a value written by the test is seen by whichever thread reads it through the
     * delegate.
     */
    private volatile double _playhead = 0;
    /**
     * Null until a test sets it; the delegate returns whatever it holds when asked.
     */
    private MediaObject _qos;

    /** The services mobile hands to the analytics plugin: the ids, and a record of the calls. */
    private class Services implements IAdobeMobileServices {
        public boolean getUseSSL() { return false; }
        public boolean isOptedOut() { return false; }
        public String getReportSuiteIDs() { return "rsid1"; }
        public String getSCTrackingServer() { return "aa.example"; }
        public String getVisitorID() { return "vid"; }
        public String getAnalyticsVisitorID() { return "aid"; }
        public String getMarketingCloudVisitorID() { return "mid"; }
        public String getMarketingCloudOrgID() { return _orgId; }
        public String getAnalyticsParameterBlob() { return null; }
        public String getAnalyticsParameterLocationHint() { return null; }
        public String getDpid() { return null; }
        public String getDpuuid() { return null; }
        /**
         * Only the context data is kept; the action name is dropped.
         */
        public void trackAction(String action, Map<String, Object> contextData) { _actions.add(contextData); }
    }

    @Before
    public void setUp() throws Exception {
        _server.start();
        // Set before each test so that this instance's _actions and _orgId are the ones in use.
        AdobeAnalyticsPlugin.setMobileServices(new Services());
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private MediaHeartbeat create(String nielsenConfigKey) {
        MediaHeartbeatConfig config = new MediaHeartbeatConfig();
        // Points tracking at the local server; nielsenConfigKey stays null unless a Nielsen test
        // passes a key.
        config.trackingServer = _server.getAddress();
        config.channel = "channel1";
        config.playerName = "player1";
        config.debugLogging = true;
        config.nielsenConfigKey = nielsenConfigKey;
        return new MediaHeartbeat(new MediaHeartbeat.MediaHeartbeatDelegate() {
            // Both delegate methods return the fields' current values rather than copies taken at
            // creation.
            @Override public MediaObject getQoSObject() { return _qos; }
            @Override public Double getCurrentPlaybackTime() { return _playhead; }
        }, config);
    }

    /** A null wait keeps the default preroll wait. */
    private static MediaObject media(Long prerollWait) {
        // A 60-second VOD item named "Video 1" with id "vid1"; the tests look for these values in
        // requests and context data.
        MediaObject media = MediaHeartbeat.createMediaObject("Video 1", "vid1", 60.0, MediaHeartbeat.StreamType.VOD);
        // 0L sends the first play at once, while a positive wait holds it until the wait runs out
        // or an ad break starts.
        if (prerollWait != null) media.setValue(MediaHeartbeat.MediaObjectKey.PrerollTrackingWaitingTime, prerollWait);
        return media;
    }

    /**
     * Generic so callers can pass an Object value where a Map<String, Object> is expected.
     */
    private static <V> HashMap<String, V> map(String key, V value) {
        HashMap<String, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** The first `count` requests as "asset type:event type". */
    private List<String> events(int count) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // Blocks for up to 5000 ms for count requests. A missing parameter shows as "null" in the
        // pair, for example "null:play".
        for (Map<String, String> request : _server.awaitRequests(count, 5000)) {
            events.add(request.get("s:asset:type") + ":" + request.get("s:event:type"));
        }
        return events;
    }

    /**
     * Reads only the requests received so far and does not wait, so call it after events() has;
     * returns null when nothing matches.
     */
    private Map<String, String> request(String assetType, String eventType) {
        for (Map<String, String> request : _server.getRequests()) {
            if (assetType.equals(request.get("s:asset:type")) && eventType.equals(request.get("s:event:type"))) return request;
        }
        return null;
    }

    /**
     * Counts every log message that contains the text, at any level and under any tag.
     */
    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) count++;
        }
        return count;
    }

    /**
     * Polls every 10 ms for up to 5 s, then checks once more so the result reflects the final
     * state even when time ran out.
     */
    private static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) Thread.sleep(10);
        return condition.call();
    }

    @Test
    public void sessionReachesServerAndAnalytics() throws Exception {
        MediaHeartbeat heartbeat = create(null);
        MediaObject media = media(0L);
        media.setValue(MediaHeartbeat.MediaObjectKey.StandardMediaMetadata, map(MediaHeartbeat.VideoMetadataKeys.SHOW, "Show 1"));
        // Set through setValue and read back as s:sp:sdk in the load request, as asserted below.
        media.setValue("a.__pttvsdkVersion", "2.4");

        heartbeat.trackSessionStart(media, map("custom", "value"));
        // Set before trackPlay because the delegate is read when the call is handled; the play
        // request then carries "5.0".
        _playhead = 5;
        heartbeat.trackPlay();
        _playhead = 10;
        heartbeat.trackPause();
        heartbeat.trackComplete();
        heartbeat.trackSessionEnd();

        // The engine leaves pause events out of its reports.
        assertEquals(Arrays.asList("vod:load", "vod:start", "vod:play", "vod:complete", "vod:unload"), events(5));
        assertEquals("5.0", request("vod", "play").get("d:event:playhead"));
        assertEquals("player1", request("vod", "play").get("s:sp:player_name"));
        assertEquals(Arrays.asList("primetime", "2.4"), Arrays.asList(request("vod", "load").get("s:sp:ovp"), request("vod", "load").get("s:sp:sdk")));
        // With no ad break open, completing the media tells the player plugin of none.
        assertEquals(0, logged("#_track(ad_break_complete)"));
        // The first request is always the settings fetch, made before any heartbeat.
        assertEquals("/settings/org-adobeorg.xml", _server.getPaths().get(0));
        // Index 0 is the trackAction of the session start; its streamType is the lower-cased media
        // type.
        Map<String, Object> start = _actions.get(0);
        assertEquals(Arrays.asList("vid1", "Video 1", "channel1", "Show 1", "value", "video"), Arrays.asList(start.get("a.media.name"),
                start.get("a.media.friendlyName"), start.get("a.media.channel"), start.get("a.media.show"), start.get("custom"),
                start.get("a.media.streamType")));
    }

    @Test
    public void quietTicksReportEachItemOnce() throws Exception {
        // A tracking interval of 1 makes ticks come quickly. The ad break below runs with no play
        // call and no playhead change.
        _server.setResponse("/settings/org-adobeorg.xml", "<settings><tracking_interval>1</tracking_interval></settings>");
        MediaHeartbeat heartbeat = create(null);
        heartbeat.trackSessionStart(media(0L), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, MediaHeartbeat.createAdBreakObject("Break 1", 1L, 0.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, MediaHeartbeat.createAdObject("Ad 1", "ad1", 1L, 15.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);

        // The second tick has nothing new: it reports its active alone.
        assertEquals(Arrays.asList("vod:load", "vod:start", "ad:start", "ad:play", "ad:complete", "vod:active", "vod:active"),
                events(7));
    }

    @Test
    public void adsChaptersAndPlayerEvents() throws Exception {
        MediaHeartbeat heartbeat = create(null);
        // Returned by the delegate, so bitrate 2000 appears as l:qos:bitrate "2000" in the bitrate
        // change request.
        _qos = MediaHeartbeat.createQoSObject(2000L, 1.5, 24.0, 3L);
        heartbeat.trackSessionStart(media(0L), null);
        heartbeat.trackPlay();
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, MediaHeartbeat.createAdBreakObject("Break 1", 1L, 0.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, MediaHeartbeat.createAdObject("Ad 1", "ad1", 1L, 15.0),
                map(MediaHeartbeat.AdMetadataKeys.ADVERTISER, "Advertiser 1"));
        heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, MediaHeartbeat.createAdObject("Ad 2", "ad2", 2L, 15.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdSkip, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
        // Playhead 1 at chapter start and 20 after the seek; chapter_start carries "1.0" and
        // bitrate_change carries "20.0".
        _playhead = 1;
        heartbeat.trackEvent(MediaHeartbeat.Event.ChapterStart, MediaHeartbeat.createChapterObject("Chapter 1", 1L, 30.0, 0.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
        _playhead = 20;
        heartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.ChapterComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.ChapterStart, MediaHeartbeat.createChapterObject("Chapter 2", 2L, 30.0, 30.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.ChapterSkip, null, null);
        heartbeat.trackError("error1");
        heartbeat.trackComplete();

        List<String> events = events(15);
        assertEquals("vod:unload", events.get(14));
        assertTrue(events.containsAll(Arrays.asList("ad:start", "ad:complete", "vod:chapter_start", "vod:chapter_complete",
                "vod:buffer", "vod:bitrate_change", "vod:error")));
        assertEquals("1.0", request("vod", "chapter_start").get("d:event:playhead"));
        assertEquals("20.0", request("vod", "bitrate_change").get("d:event:playhead"));
        assertEquals("2000", request("vod", "bitrate_change").get("l:qos:bitrate"));
        assertEquals("error1", request("vod", "error").get("s:event:id"));
        // One trackAction for the session start and one for each ad start; chapters and player
        // events add none.
        assertEquals(3, _actions.size());
        // Here a.media.ad.name holds the ad's id ("ad1", not "Ad 1"), and podFriendlyName holds
        // the ad break's name.
        assertEquals(Arrays.asList("ad1", "Advertiser 1", "Break 1"), Arrays.asList(_actions.get(1).get("a.media.ad.name"),
                _actions.get(1).get("a.media.ad.advertiser"), _actions.get(1).get("a.media.ad.podFriendlyName")));
        assertEquals("ad2", _actions.get(2).get("a.media.ad.name"));
    }

    @Test
    public void firstPlayWaitsForPreroll() throws Exception {
        MediaHeartbeat heartbeat = create(null);
        // An ad break within the wait (long here, to be sure) moves the held play after the ad's start.
        heartbeat.trackSessionStart(media(5000L), null);
        heartbeat.trackPlay();
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, MediaHeartbeat.createAdBreakObject("Break 1", 1L, 0.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, MediaHeartbeat.createAdObject("Ad 1", "ad1", 1L, 15.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
        heartbeat.trackComplete();
        heartbeat.trackSessionEnd();
        // No vod:play is expected in this session; the ad's own play appears as ad:play.
        assertEquals(Arrays.asList("vod:load", "vod:start", "ad:start", "ad:play", "ad:complete", "vod:complete", "vod:unload"),
                events(7));

        // Without one, the play goes out once the wait is over.
        heartbeat.trackSessionStart(media(null), null);
        heartbeat.trackPlay();
        // media(null) keeps the default wait, so the log is polled until the deferred trackPlay
        // runs.
        assertTrue(await(() -> logged("Executing deferred API:trackPlay.") == 1));
        heartbeat.trackComplete();
        assertEquals(Arrays.asList("vod:load", "vod:start", "vod:play", "vod:complete", "vod:unload"),
                events(12).subList(7, 12));
    }

    @Test
    public void refusedCallsAreLoggedAndSendNothing() throws Exception {
        MediaHeartbeat heartbeat = create(null);
        // Before any session starts, calls are refused with ErrNotInSession.
        heartbeat.trackPlay();
        heartbeat.trackSessionStart(null, null);
        // With no org id, this session start fails before anything is sent, so the trackPause
        // after it is still outside a session.
        _orgId = null;
        heartbeat.trackSessionStart(media(0L), null);
        heartbeat.trackPause();
        // The heartbeat was created with no Nielsen key, so this call is refused.
        heartbeat.nielsenLoadMetadata(map("type", (Object) "ocr"));

        assertEquals(1, logged("API:trackPlay - " + MediaHeartbeat.ErrorMessage.ErrNotInSession));
        assertEquals(1, logged("API:trackSessionStart - " + MediaHeartbeat.ErrorMessage.ErrInvalidMediaObject));
        assertEquals(1, logged("Marketing Cloud Organization ID is not defined"));
        assertEquals(1, logged("API:trackPause - " + MediaHeartbeat.ErrorMessage.ErrNotInSession));
        assertEquals(1, logged("Nielsen plugin is not created."));
        // Not even a settings fetch was made.
        assertTrue(_server.getPaths().isEmpty());
        assertTrue(_actions.isEmpty());

        _orgId = "ORG@AdobeOrg";
        MediaObject adBreak = MediaHeartbeat.createAdBreakObject("Break 1", 1L, 0.0);
        heartbeat.trackSessionStart(media(0L), null);
        // The second start comes inside the first session and is refused with ErrInSession.
        heartbeat.trackSessionStart(media(0L), null);
        // AdStart before any AdBreakStart is refused with ErrNotInAdBreak.
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, MediaHeartbeat.createAdObject("Ad 1", "ad1", 1L, 15.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, adBreak, null);
        // The same ad break object, sent again while its break is open, is refused with
        // ErrDuplicateAdBreakObject.
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, adBreak, null);
        heartbeat.trackPlay();

        assertEquals(1, logged("API:trackSessionStart - " + MediaHeartbeat.ErrorMessage.ErrInSession));
        assertEquals(1, logged("API:trackEvent(AdStart) - " + MediaHeartbeat.ErrorMessage.ErrNotInAdBreak));
        assertEquals(1, logged("API:trackEvent(AdBreakStart) - " + MediaHeartbeat.ErrorMessage.ErrDuplicateAdBreakObject));
        assertEquals(1, logged("API:trackPlay - " + MediaHeartbeat.ErrorMessage.ErrInvalidPlayerState));
        // Only the one successful session start reached analytics.
        assertEquals(1, _actions.size());
    }

    @Test
    public void settingsTurningTrackingOffEndTheSession() throws Exception {
        // The settings reply turns tracking off, which ends the session once the reply is handled.
        _server.setResponse("/settings/org-adobeorg.xml", "<settings><tracking_enabled>false</tracking_enabled></settings>");
        MediaHeartbeat heartbeat = create(null);
        heartbeat.trackSessionStart(media(0L), null);
        // Polled, since the log line is written only after the settings reply has been processed.
        assertTrue(await(() -> logged("Tracking Disabled Remotely") == 1));

        heartbeat.trackPlay();
        heartbeat.trackSessionStart(media(0L), null);
        assertEquals(1, logged("API:trackPlay - " + MediaHeartbeat.ErrorMessage.ErrNotInSession));
        // After that, trackPlay finds no session and a new start is refused with
        // ErrTrackingDisabled rather than ErrInSession.
        assertEquals(1, logged("API:trackSessionStart - " + MediaHeartbeat.ErrorMessage.ErrTrackingDisabled));
    }

    @Test
    public void nielsenSdkReceivesTheSession() throws Exception {
        // Nielsen settings are also fetched from the local server, using the config key as the
        // file name ("/nkey.json").
        AdobeNielsenDTMSettings.settingsServer = _server.getAddress();
        _server.setResponse("/nkey.json", "{\"nielsen\": true, \"mtvr\": true, \"ocr\": true}");
        // Configured before the heartbeat is created, so the session below can use it.
        MediaHeartbeat.nielsenConfigure(RuntimeEnvironment.getApplication(), map("appid", (Object) "PAPP-1"));
        MediaHeartbeat heartbeat = create("nkey");
        MediaObject media = media(0L);
        media.setValue(MediaHeartbeat.MediaObjectKey.NielsenContentMetadata, map(MediaHeartbeat.NielsenContentMetadataKeys.CLIENT_ID, "client1"));
        media.setValue(MediaHeartbeat.MediaObjectKey.NielsenChannelMetadata,
                Collections.singletonMap(MediaHeartbeat.NielsenChannelMetadataKeys.CHANNEL_NAME, (Object) "Channel 1"));
        MediaObject ad = MediaHeartbeat.createAdObject("Ad 1", "ad1", 1L, 15.0);
        ad.setValue(MediaHeartbeat.MediaObjectKey.NielsenAdMetadata, map(MediaHeartbeat.NielsenAdMetadataKeys.TYPE, "preroll"));

        heartbeat.trackSessionStart(media, null);
        // The newest AppSdk instance is taken as the one this session uses.
        final AppSdk sdk = AppSdk.instances.get(AppSdk.instances.size() - 1);
        heartbeat.trackPlay();
        // Until the Nielsen settings are in, the plugin holds its calls.
        assertTrue(await(() -> !sdk.calls.isEmpty()));
        heartbeat.trackEvent(MediaHeartbeat.Event.TimedMetadataUpdate, MediaHeartbeat.createTimedMetadataObject("www.nielsen.com/id3"), null);
        heartbeat.nielsenLoadMetadata(map("type", (Object) "ocr"));
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, MediaHeartbeat.createAdBreakObject("Break 1", 1L, 0.0), null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, ad, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
        heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
        heartbeat.trackComplete();

        List<String> calls = new ArrayList<>();
        for (AppSdk.Call call : new ArrayList<>(sdk.calls)) {
            // Playhead updates and the adobeVsid field are dropped, so the expected strings do not
            // depend on timing or the session id.
            if (!call.name.equals("setPlayheadPosition")) calls.add(call.toString().replaceAll(",\"adobeVsid\":\"\\d+\"", ""));
        }
        // Expected order: play with the channel metadata, content metadata merged with the report
        // suite, visitor id, asset id and length, the ID3 tag, the app's loadMetadata passed
        // through unchanged, then the ad metadata, and stop, end, close at completion.
        assertEquals(Arrays.asList("play {\"channelName\":\"Channel 1\"}",
                "loadMetadata {\"reportSuite\":\"rsid1\",\"adobeId\":\"mid\",\"clientid\":\"client1\",\"assetid\":\"vid1\",\"length\":\"60.0\",\"type\":\"content\"}",
                "sendID3 www.nielsen.com/id3", "loadMetadata {\"type\":\"ocr\"}",
                "loadMetadata {\"reportSuite\":\"rsid1\",\"adobeId\":\"mid\",\"assetid\":\"ad1\",\"length\":\"15.0\",\"type\":\"preroll\"}",
                "stop", "end", "close"), calls);
    }

    @Test
    public void nielsenApiCallsReachTheSdk() {
        MediaHeartbeat.nielsenConfigure(RuntimeEnvironment.getApplication(), map("appid", (Object) "PAPP-1"));
        AppSdk sdk = AppSdk.instances.get(AppSdk.instances.size() - 1);

        // These static calls use the AppSdk instance that nielsenConfigure created.
        assertEquals("stub-optout://PAPP-1", MediaHeartbeat.nielsenOptOutURLString());
        assertTrue(MediaHeartbeat.nielsenUserOptOut("nielsenappsdk://1"));
        MediaHeartbeat.nielsenDisable(true);
        // Calls are recorded in order: userOptOut, then appDisableApi. The opt-out URL query is
        // not recorded.
        assertEquals("[userOptOut nielsenappsdk://1, appDisableApi true]", sdk.calls.toString());
    }
}
