/*
 * Exercises Media's public API end to end: the configuration sent through MobileCore decides
 * whether trackers are made and who is tracked. Tracker calls then turn into session pings at the
 * collection server and into Analytics actions recorded by MobileCore. Each test starts a fresh
 * server, configures, creates trackers through a blocking helper and polls for the expected output
 * with await. Lookups match on key and value pairs in the ping or action parameters.
 */
package com.adobe.marketing.mobile;

import com.adobe.primetime.stubs.CollectionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Media's public API with the host stand-in (MobileCore) and the collection server stand-in. The
 * hub and the registered extension live for the whole run, so each test gives its own
 * configuration and media ids.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Milliseconds; bounds both the wait for a tracker callback and the polling in await.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Replaced in every setUp, so its address and the requests it recorded belong to one test.
     */
    private CollectionServer _server;

    @Before
    public void setUp() throws Exception {
        // The server must be running before configure hands its address over as
        // media.trackingServer.
        _server = new CollectionServer();
        _server.start();
        // From the second test on the host refuses it as a duplicate, which is only logged.
        Media.registerExtension();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void createTrackerCallsBackWithATrackerOnceConfigured() throws Exception {
        // Without a tracking server the callback is still called, but with null rather than a
        // tracker.
        configure("optedin", null);
        assertNull(createTracker(null));

        configure("optedin", _server.getAddress());
        assertNotNull(createTracker(null));
        // The per-tracker channel overrides the configured "config-channel", as the analytics
        // check in the session test shows.
        assertNotNull(createTracker(Collections.singletonMap("config.channel", "tracker-channel")));
    }

    @Test
    public void createTrackerWithoutCallbackIsLoggedAndSendsNothing() throws Exception {
        configure("optedin", _server.getAddress());
        // With no callback nothing can be returned, so the only trace is the error log counted
        // below.
        Media.createTracker(null);
        // This request is handled after anything the first call could have sent.
        assertNotNull(createTracker(null));

        // Exactly one "Tracker created" log shows the callback-less call made no tracker.
        assertEquals(1, countLogs("AdobeCallback<MediaTracker> cannot be null."));
        assertEquals(1, countLogs("Tracker created for Id"));
    }

    @Test
    public void trackedSessionReachesCollectionServerAndAnalytics() throws Exception {
        configure("optedin", _server.getAddress());
        MediaTracker tracker = createTracker(Collections.singletonMap("config.channel", "tracker-channel"));

        // The id "episode-1", not the name "Episode", is what the analytics checks below find as
        // a.media.name.
        HashMap<String, Object> media = Media.createMediaObject("Episode", "episode-1", 60.0,
                MediaConstants.StreamType.VOD, Media.MediaType.Video);
        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put(MediaConstants.VideoMetadataKeys.SHOW, "Show");
        // Bitrate 800000 is reported later as l:qos:bitrate "800000" on the chapter_complete ping.
        tracker.updateQoEObject(Media.createQoEObject(800000L, 1.5, 24.0, 2L));
        tracker.updateCurrentPlayhead(0);
        tracker.trackSessionStart(media, metadata);
        tracker.trackEvent(Media.Event.AdBreakStart, Media.createAdBreakObject("preroll", 1L, 0.0), null);
        tracker.trackEvent(Media.Event.AdStart, Media.createAdObject("Ad", "ad-1", 1L, 15.0), null);
        tracker.trackEvent(Media.Event.AdComplete, null, null);
        tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
        tracker.trackEvent(Media.Event.ChapterStart, Media.createChapterObject("Chapter", 1L, 30.0, 0.0), null);
        tracker.trackPlay();
        // Playhead 12 set before the pause is the "12.0" carried by chapter_complete.
        tracker.updateCurrentPlayhead(12);
        tracker.trackPause();
        tracker.trackEvent(Media.Event.ChapterComplete, null, null);
        tracker.trackComplete();

        // The content complete ping comes from the last call, so once it has arrived the earlier
        // pings are looked up without waiting.
        Map<String, String> complete = await(() -> findRequest("s:event:type", "complete", "s:asset:type", "vod"));
        Map<String, String> chapterComplete = findRequest("s:event:type", "chapter_complete");
        assertEquals("12.0", chapterComplete.get("d:event:playhead"));
        assertEquals("800000", chapterComplete.get("l:qos:bitrate"));
        assertEquals("episode-1", complete.get("s:asset:video_id"));
        Map<String, String> adStart = findRequest("s:event:type", "start", "s:asset:type", "ad", "s:asset:ad_id", "ad-1");
        // Ad pings share the main content's session id.
        assertEquals(complete.get("s:event:sid"), adStart.get("s:event:sid"));

        // Content actions carry the tracker channel and the SHOW metadata as a.media.show; the ad
        // action still names the content id.
        assertNotNull(findAction("a.contentType", "video", "a.media.name", "episode-1", "a.media.channel", "tracker-channel",
                "a.media.show", "Show"));
        assertNotNull(findAction("a.contentType", "videoAd", "a.media.name", "episode-1", "a.media.ad.name", "ad-1"));
    }

    @Test
    public void twoTrackersKeepSeparateSessions() throws Exception {
        configure("optedin", _server.getAddress());
        MediaTracker first = createTracker(null);
        MediaTracker second = createTracker(null);

        first.trackSessionStart(Media.createMediaObject("First", "first-1", 30.0, MediaConstants.StreamType.VOD, null), null);
        second.trackSessionStart(Media.createMediaObject("Second", "second-1", 30.0, MediaConstants.StreamType.VOD, null), null);
        first.trackPlay();
        second.trackPlay();

        Map<String, String> firstLoad = await(() -> findRequest("s:event:type", "load", "s:asset:video_id", "first-1"));
        Map<String, String> secondLoad = await(() -> findRequest("s:event:type", "load", "s:asset:video_id", "second-1"));
        assertNotEquals(firstLoad.get("s:event:sid"), secondLoad.get("s:event:sid"));
        // A tracker made without its own config falls back to the configured channel.
        await(() -> findAction("a.media.name", "second-1", "a.media.channel", "config-channel"));
    }

    @Test
    public void optedOutUserIsNotTracked() throws Exception {
        configure("optedout", _server.getAddress());
        MediaTracker optedOut = createTracker(null);
        optedOut.trackSessionStart(Media.createMediaObject("Private", "private-1", 30.0, MediaConstants.StreamType.VOD, null), null);
        optedOut.trackPlay();
        optedOut.trackComplete();

        // The hub handles these after the opted-out session's calls.
        configure("optedin", _server.getAddress());
        MediaTracker optedIn = createTracker(null);
        optedIn.trackSessionStart(Media.createMediaObject("Public", "public-1", 30.0, MediaConstants.StreamType.VOD, null), null);
        await(() -> findRequest("s:event:type", "load", "s:asset:video_id", "public-1"));
        await(() -> findAction("a.media.name", "public-1"));

        // By now the opted-in session's output has arrived, and the opted-out session's calls were
        // handled before it, so absence here means nothing was sent.
        assertNull(findRequest("s:asset:video_id", "private-1"));
        assertNull(findAction("a.media.name", "private-1"));
    }

    /**
     * A null tracking server is stored as a null value, which is how the first test gets trackers
     * refused.
     */
    private static void configure(String privacy, String mediaTrackingServer) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("global.privacy", privacy);
        config.put("global.ssl", false);
        config.put("experienceCloud.org", "TEST@AdobeOrg");
        config.put("analytics.rsids", "test-rsid");
        config.put("analytics.server", "analytics.test");
        config.put("media.trackingServer", mediaTrackingServer);
        config.put("media.channel", "config-channel");
        config.put("media.playerName", "test-player");
        MobileCore.updateConfiguration(config);
    }

    private static MediaTracker createTracker(Map<String, String> config) throws Exception {
        final CompletableFuture<MediaTracker> result = new CompletableFuture<MediaTracker>();
        Media.createTracker(config, new AdobeCallback<MediaTracker>() {
            @Override
            public void call(MediaTracker tracker) {
                result.complete(tracker);
            }
        });
        // Throws TimeoutException if the callback never runs; a null tracker passed to the
        // callback is returned as null.
        return result.get(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Calls found every 20 ms until it returns non-null; fails with "timed out" after TIMEOUT. A
     * value found on the first call returns at once.
     */
    private static <T> T await(Callable<T> found) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        T value;
        while ((value = found.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return value;
    }

    private Map<String, String> findRequest(String... keyValues) {
        return find(_server.getRequests(), keyValues);
    }

    /**
     * Only the context-data map of each tracked action is kept; the entry keys are not matched.
     */
    private static Map<String, String> findAction(String... keyValues) {
        List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> call : MobileCore.getTrackedActions()) {
            calls.add(call.getValue());
        }
        return find(calls, keyValues);
    }

    /**
     * keyValues alternates key and value; the first map where every pair is present with an equal
     * value wins. An odd count throws on keyValues[i + 1], and no pairs matches the first map.
     */
    private static Map<String, String> find(List<Map<String, String>> maps, String... keyValues) {
        for (Map<String, String> map : maps) {
            boolean matches = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                // A missing key yields null, which never equals the wanted string, so that map
                // fails.
                matches &= keyValues[i + 1].equals(map.get(keyValues[i]));
            }
            if (matches) {
                return map;
            }
        }
        return null;
    }

    /**
     * Counts captured log messages beginning with prefix, not whole-message matches.
     */
    private static int countLogs(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.msg.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }
}
