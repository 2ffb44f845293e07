/*
 * Drives the Nielsen plugin through a Heartbeat that also holds the video player and heartbeat
 * plugins. A local collection server answers both the settings request and the heartbeat pings.
 * Results are read from the AppSdk instance the plugin created: AppSdk.instances records every SDK
 * made and each records its calls as text. startSession does the shared setup up to playback.
 * Other tests cover the settings loader on its own, the AdobeNielsenAPI facade and the refusal of
 * a missing config key.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.stubs.CollectionServer;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;
import com.adobe.primetime.va.plugins.nielsen.dtm.AdobeNielsenDTMSettings;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;
import com.torvetia.app.sdk.AppSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdobeNielsenPluginTest {
    /**
     * Serves the settings JSON set with setResponse and receives the heartbeat requests; a path
     * with no response set answers 404.
     */
    private final CollectionServer _server = new CollectionServer();
    private final VideoInfo _video = new VideoInfo();
    private final AdBreakInfo _adBreak = new AdBreakInfo();
    private final AdInfo _ad = new AdInfo();
    /**
     * Released by either settings outcome, so startSession waits only for settings to be decided,
     * not for success.
     */
    private final CountDownLatch _configLoaded = new CountDownLatch(1);
    private VideoPlayerPlugin _player;
    private Heartbeat _heartbeat;

    @Before
    public void setUp() throws Exception {
        _server.start();
        // Must be set before any plugin is configured, since loadConfig reads it when called.
        AdobeNielsenDTMSettings.settingsServer = _server.getAddress();
        // With an appid, the API's configure creates the SDK instance the API calls below reach.
        AdobeNielsenAPI.configure(RuntimeEnvironment.getApplication(), map("appid", "PAPP-1", "appversion", "2.0"));
        // The player delegate hands back these same objects, so later edits such as a new playhead
        // are seen by the next track call.
        _video.id = "video-1";
        _video.length = 600.0;
        _video.streamType = "vod";
        _video.playhead = 0.0;
        _video.playerName = "player-1";
        _adBreak.playerName = "player-1";
        _adBreak.position = 1L;
        _ad.id = "ad-1";
        _ad.length = 15.0;
        _ad.position = 1L;
        _ad.playhead = 0.0;
    }

    @After
    public void tearDown() {
        if (_heartbeat != null) _heartbeat.destroy();
        _server.stop();
    }

    /** Loads and starts a session whose settings say `settings` (none: refused), waits for them, then plays at 10 s. */
    private AppSdk startSession(String settings) throws Exception {
        // With null nothing is registered, so the settings fetch gets a 404 and the plugin reports
        // a config error.
        if (settings != null) _server.setResponse("/nielsen-key.json", settings);
        _player = new VideoPlayerPlugin(new VideoPlayerPluginDelegate() {
            @Override public VideoInfo getVideoInfo() { return _video; }
            @Override public AdBreakInfo getAdBreakInfo() { return _adBreak; }
            @Override public AdInfo getAdInfo() { return _ad; }
        });
        AdobeNielsenPlugin nielsen = new AdobeNielsenPlugin(new AdobeNielsenPluginDelegate() {
            @Override public Map<String, Object> getMetadataInfo() {
                return map("clientid", "client-1", "program", "Show", "title", "Episode 1", "mediaURL", "http://media", "admodel", "2");
            }
            @Override public Map<String, Object> getAdMetadataInfo() { return map("title", "Ad 1"); }
            @Override public Map<String, Object> getChannelInfo() { return map("channelName", "Channel 1"); }
        }) {
            // Each override lets the plugin handle the outcome first, then releases the latch.
            @Override public void onConfigLoaded() {
                super.onConfigLoaded();
                _configLoaded.countDown();
            }
            @Override public void onConfigError(String message) {
                super.onConfigError(message);
                _configLoaded.countDown();
            }
        };
        AdobeNielsenPluginConfig config = new AdobeNielsenPluginConfig();
        config.configKey = "nielsen-key";
        nielsen.configure(config);
        AdobeHeartbeatPlugin heartbeat = new AdobeHeartbeatPlugin(new AdobeHeartbeatPluginDelegate());
        heartbeat.configure(new AdobeHeartbeatPluginConfig(_server.getAddress(), "org"));
        _heartbeat = new Heartbeat(null, Arrays.<IPlugin>asList(_player, heartbeat, nielsen));

        _player.trackVideoLoad();
        // The test takes the newest instance after trackVideoLoad as this session's SDK.
        AppSdk sdk = AppSdk.instances.get(AppSdk.instances.size() - 1);
        _player.trackSessionStart();
        // Waiting here means every later track call sees the settings already applied or refused.
        assertTrue(_configLoaded.await(5, TimeUnit.SECONDS));
        // This playhead is why the expected call lists start with "setPlayheadPosition 10".
        _video.playhead = 10.0;
        _player.trackPlay();
        return sdk;
    }

    @Test
    public void sessionReachesSdkInOrder() throws Exception {
        AppSdk sdk = startSession("{\"nielsen\": true}");
        _player.trackAdBreakStart();
        _player.trackAdStart();
        _player.trackAdComplete();
        _player.trackAdBreakComplete();
        _video.playhead = 20.0;
        _player.trackComplete(new ICallback() {
            @Override public Object call(Object param) { _player.trackVideoUnload(); return null; }
        }, true);

        List<AppSdk.Call> calls = new ArrayList<>(sdk.calls);
        // The regex strips each loadMetadata JSON body so this line checks only the order of
        // calls; the two bodies are compared field by field below.
        assertEquals("[play {\"channelName\":\"Channel 1\"}, loadMetadata, setPlayheadPosition 10, setPlayheadPosition 10, "
                + "loadMetadata, setPlayheadPosition 0, setPlayheadPosition 0, stop, setPlayheadPosition 20, end, close]",
                calls.toString().replaceAll("loadMetadata \\{[^}]*\\}", "loadMetadata"));
        // Waits up to 5000 ms for the first heartbeat ping and takes its session id, which the
        // plugin passes on as adobeVsid.
        String sessionId = _server.awaitRequests(1, 5000).get(0).get("s:event:sid");
        // Map equality means extra keys would fail: mediaURL is not forwarded, admodel "2" arrives
        // as adloadtype, and length is sent as the string "600.0".
        assertEquals(map("clientid", "client-1", "program", "Show", "title", "Episode 1", "adloadtype", "2",
                "assetid", "video-1", "length", "600.0", "type", "content", "adobeVsid", sessionId), parse(calls.get(1).value));
        // The ad in break position 1 is labelled "preroll" and takes the ad's own id and length.
        assertEquals(map("title", "Ad 1", "assetid", "ad-1", "length", "15.0", "type", "preroll", "adobeVsid", sessionId),
                parse(calls.get(4).value));
    }

    @Test
    public void settingsOffSendNothing() throws Exception {
        AppSdk sdk = startSession("{\"nielsen\": false}");
        _player.trackAdBreakStart();
        _player.trackAdStart();
        _player.trackAdComplete();
        _player.trackVideoUnload();

        // With "nielsen" false the session sends nothing to the SDK but the final close.
        assertEquals("[close]", sdk.calls.toString());
    }

    @Test
    public void refusedSettingsDisableTheSdk() throws Exception {
        AppSdk sdk = startSession(null);

        // Refused settings lead only to disabling the SDK, before any tracking call.
        assertEquals("[appDisableApi true]", sdk.calls.toString());
    }

    @Test
    public void unloadEndsTrackingBeforeClosing() throws Exception {
        AppSdk sdk = startSession("{\"nielsen\": true}");
        _video.playhead = 15.0;
        _player.trackVideoUnload();

        // subList skips play and the content loadMetadata; unload ends the content at playhead 15
        // and only then closes.
        assertEquals("[setPlayheadPosition 10, stop, setPlayheadPosition 15, end, close]",
                sdk.calls.subList(2, sdk.calls.size()).toString());
    }

    @Test
    public void playerErrorEndsTrackingOnce() throws Exception {
        AppSdk sdk = startSession("{\"nielsen\": true}");
        _video.playhead = 12.0;
        _player.trackVideoPlayerError("player-error");
        _player.trackVideoUnload();

        // The error and the later unload together give one end, not two.
        assertEquals("[setPlayheadPosition 10, stop, setPlayheadPosition 12, end, close]",
                sdk.calls.subList(2, sdk.calls.size()).toString());
    }

    @Test
    public void settingsReplyAndFailureReachDelegate() throws Exception {
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        AdobeNielsenDTMSettings settings = new AdobeNielsenDTMSettings();
        settings.delegate = new AdobeNielsenDTMSettings.NielsenDTMSettingsDelegate() {
            @Override public void onConfigLoaded() { outcome.add("loaded"); }
            @Override public void onConfigError(String message) { outcome.add("error: " + message); }
        };
        _server.setResponse("/key-2.json", "{\"nielsen\": true, \"mtvr\": true}");

        settings.loadConfig("key-2", new Logger());
        assertEquals("loaded", outcome.poll(5, TimeUnit.SECONDS));
        // "ocr" is absent from the reply and so reads as false.
        assertTrue(settings.isNielsenSupported && settings.isMTVRSupported && !settings.isOCRSupported);

        settings.loadConfig("unpublished", new Logger());
        // The message combines the config key with the HTTP status text from _get.
        assertEquals("error: Failed to load the Nielsen settings for unpublished: HTTP 404", outcome.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void apiCallsReachConfiguredSdkOnly() {
        AdobeNielsenAPI.configure(RuntimeEnvironment.getApplication(), map("appversion", "2.0"));
        // Without an appid, userOptOut returns false and disable reaches the SDK as no call at
        // all.
        assertFalse(AdobeNielsenAPI.userOptOut("nielsenappsdk://1"));
        AdobeNielsenAPI.disable(true);
        assertEquals("[]", AppSdk.instances.get(AppSdk.instances.size() - 1).calls.toString());

        AdobeNielsenAPI.configure(RuntimeEnvironment.getApplication(), map("appid", "PAPP-1"));
        AppSdk sdk = AppSdk.instances.get(AppSdk.instances.size() - 1);
        // The expected URL is built from the configured appid.
        assertEquals("stub-optout://PAPP-1", AdobeNielsenAPI.optOutUrlString());
        assertTrue(AdobeNielsenAPI.userOptOut("nielsenappsdk://1"));
        AdobeNielsenAPI.disable(true);
        assertEquals("[userOptOut nielsenappsdk://1, appDisableApi true]", sdk.calls.toString());
        assertTrue(sdk.disabled);
    }

    @Test
    public void missingConfigKeyIsRefused() {
        AdobeNielsenPluginConfig config = new AdobeNielsenPluginConfig();
        // The refusal is an Error thrown by configure, not a reported config error.
        Error error = assertThrows(Error.class, () -> new AdobeNielsenPlugin(new AdobeNielsenPluginDelegate()).configure(config));
        assertEquals("configKey setting cannot be null or empty.", error.getMessage());
    }

    /**
     * Arguments alternate key and value; keys must be Strings, and a later duplicate key
     * overwrites an earlier one.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Flattens only the top level; values stay as JSONObject.get returns them.
     */
    private static Map<String, Object> parse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
