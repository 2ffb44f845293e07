/*
 * Runs one scripted media session against a local collection server and prints what arrived.
 * trackSession starts the server, makes the publisher settings shorten the heartbeat interval,
 * configures MobileCore and registers the Media extension. It then waits for a tracker through a
 * future, plays, inserts one ad and completes. After each milestone it blocks in await until the
 * server has logged the matching request, so the printed lists are complete before the server
 * stops.
 */
package com.adobe.example;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaConstants;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.primetime.stubs.CollectionServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Does what an app and its host would do, with the stand-ins of stubs/: starts the collection and
 * settings server on 127.0.0.1, configures the host (MobileCore), registers the Media extension,
 * tracks one short session through Media/MediaTracker and prints what the collection server and
 * the host received. Android here is Robolectric, so main() runs the session through its runner.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
    /**
     * Upper bound for tracker creation and for each await; the run fails if a step takes longer.
     */
    private static final long TIMEOUT_MS = 30000;

    public static void main(String[] args) {
        // JUnitCore honours @RunWith, so the test runs under Robolectric even when started as a
        // plain program.
        Result result = new JUnitCore().run(MediaExample.class);
        // Only failure traces are printed; a passing run shows just the session output.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The library's threads (clock, network) would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void trackSession() throws Exception {
        CollectionServer server = new CollectionServer();
        server.start();
        // Settings of the publisher (the org id): a heartbeat every second instead of every ten.
        server.setResponse("/settings/example-adobeorg.xml",
                "<settings><tracking_interval>1</tracking_interval><tracking_enabled>true</tracking_enabled></settings>");

        // ACPMediaHeartbeatTracker reads the media.* keys and global.ssl from this configuration;
        // media.trackingServer sends heartbeats to the local server.
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("global.privacy", "optedin");
        config.put("global.ssl", false);
        config.put("experienceCloud.org", "EXAMPLE@AdobeOrg");
        config.put("analytics.rsids", "example-rsid");
        config.put("analytics.server", "analytics.example");
        config.put("media.trackingServer", server.getAddress());
        config.put("media.channel", "example-channel");
        config.put("media.playerName", "example-player");
        // Creating a tracker below needs both steps: the extension answers the request, and
        // MediaTracker.createTracker notes that a tracker may be refused until the configuration
        // is present.
        Media.registerExtension();
        MobileCore.updateConfiguration(config);

        // Bridges the asynchronous creation callback to this thread; the callback may complete it
        // with null if no tracker was created.
        final CompletableFuture<MediaTracker> created = new CompletableFuture<MediaTracker>();
        Media.createTracker(new AdobeCallback<MediaTracker>() {
            @Override
            public void call(MediaTracker tracker) {
                created.complete(tracker);
            }
        });
        // Throws TimeoutException after TIMEOUT_MS; a null tracker would fail at the first track
        // call.
        MediaTracker tracker = created.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

        HashMap<String, Object> media = Media.createMediaObject("Example episode", "example-episode", 120.0,
                MediaConstants.StreamType.VOD, Media.MediaType.Video);
        // Metadata goes only with trackSessionStart; the later events pass null.
        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put(MediaConstants.VideoMetadataKeys.SHOW, "Example show");
        // The playhead is set before the session starts, so the heartbeat's first read of
        // getCurrentPlaybackTime sees 0.
        tracker.updateCurrentPlayhead(0);
        tracker.trackSessionStart(media, metadata);
        tracker.trackPlay();
        // Blocks until the server logs the episode's play request, so the ad that follows is
        // tracked after playback has begun.
        await(server, "play", "example-episode");

        // Playhead 10 matches the ad break start time of 10.0 given just below.
        tracker.updateCurrentPlayhead(10);
        tracker.trackEvent(Media.Event.AdBreakStart, Media.createAdBreakObject("Mid-roll", 1L, 10.0), null);
        tracker.trackEvent(Media.Event.AdStart, Media.createAdObject("Example ad", "example-ad", 1L, 15.0), null);
        // Waits for the ad's start request before completing the ad, so the ad is not finished
        // before the server has seen it.
        await(server, "start", "example-ad");
        tracker.trackEvent(Media.Event.AdComplete, null, null);
        tracker.trackEvent(Media.Event.AdBreakComplete, null, null);

        // Pause, then play at 12, then jump to 120, the media length, before trackComplete.
        tracker.updateCurrentPlayhead(12);
        tracker.trackPause();
        tracker.trackPlay();
        tracker.updateCurrentPlayhead(120);
        tracker.trackComplete();
        // The complete request is the last one awaited; stopping the server earlier could lose it.
        await(server, "complete", "example-episode");
        server.stop();

        System.out.println("Heartbeat requests received by the collection stand-in:");
        for (Map<String, String> request : server.getRequests()) {
            // Columns are left-aligned to 16 characters: the event type, the asset id from
            // assetOf, and the playhead as sent.
            System.out.println(String.format("  %-16s %-16s playhead %s", request.get("s:event:type"), assetOf(request),
                    request.get("d:event:playhead")));
        }
        System.out.println("Analytics calls received by the host stand-in (MobileCore.trackAction):");
        // Each entry pairs an action name with its context data; the TreeMap sorts the keys for
        // stable output.
        for (Map.Entry<String, Map<String, String>> call : MobileCore.getTrackedActions()) {
            System.out.println("  " + call.getKey() + " " + new TreeMap<String, String>(call.getValue()));
        }
    }

    /**
     * The ad's id in an ad's request, else the media's id.
     */
    private static String assetOf(Map<String, String> request) {
        // A request whose s:asset:type is anything but ad, including a missing type, is reported
        // by its video id.
        return "ad".equals(request.get("s:asset:type")) ? request.get("s:asset:ad_id") : request.get("s:asset:video_id");
    }

    /**
     * Waits until the collection server has a request of this event type for this asset.
     */
    private static void await(CollectionServer server, String eventType, String assetId) throws Exception {
        // One deadline covers the whole wait, not each request, so repeated wakeups cannot extend
        // it.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Rescans every request each round, so a matching request that arrived earlier is
            // still found.
            List<Map<String, String>> requests = server.getRequests();
            for (Map<String, String> request : requests) {
                if (eventType.equals(request.get("s:event:type")) && assetId.equals(assetOf(request))) {
                    return;
                }
            }
            // Blocks until at least one more request arrives or the remaining time runs out, then
            // loops to rescan.
            server.awaitRequests(requests.size() + 1, end - System.currentTimeMillis());
        }
        // Reached only after the deadline passes with no match.
        throw new IllegalStateException("no " + eventType + " request for " + assetId);
    }
}
