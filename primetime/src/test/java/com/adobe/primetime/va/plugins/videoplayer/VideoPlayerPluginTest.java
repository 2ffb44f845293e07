/*
 * Tests VideoPlayerPlugin through a Listener plugin that binds a behaviour to every player event
 * and maps all data keys into its params. The test Delegate serves the video, ad and QoS objects
 * and leaves the rest null. The tests check event order and payloads, completion callbacks while
 * disabled, the values and ad flags each behaviour receives, and the errors InputDataSanitizer
 * reports.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.InputDataSanitizer;
import com.adobe.primetime.core.Trigger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.core.plugin.ParamMapping;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    /**
     * Listed in the order the first test makes its track calls, so the recorded events can be
     * compared to it directly.
     */
    private static final String[] EVENTS = {"video_load", "video_start", "play", "pause", "buffer_start",
            "buffer_complete", "seek_start", "seek_complete", "ad_break_start", "ad_start", "ad_complete", "ad_skip",
            "ad_break_complete", "chapter_start", "chapter_complete", "chapter_skip", "bitrate_change",
            "timed_metadata", "track_error", "video_complete", "video_skip", "video_unload"};

    /** Binds a behaviour to each player event; records "event" or "event=payload" and the mapped params. */
    static class Listener extends BasePlugin {
        final List<String> events = new ArrayList<>();
        final List<Map<String, Object>> params = new ArrayList<>();

        Listener() {
            super("listener");
        }

        /**
         * Bindings are made in bootstrap because _pluginManager exists only from then on.
         */
        @Override
        public void bootstrap(PluginManager pluginManager) {
            super.bootstrap(pluginManager);
            List<ParamMapping> mappings = new ArrayList<>();
            for (String key : new String[]{"video.playhead", "video.streamType", "video.length", "video.id", "ad.id",
                    "ad.length", "ad.isInAd", "ad.isInAdBreak", "video_info", "ad_break_info", "qos_info"}) {
                mappings.add(new ParamMapping("player", key, key));
            }
            for (final String event : EVENTS) {
                // Each command has the same name as its event, and the behaviour below binds the
                // two together.
                _pluginManager.comply(this, event, new ICallback() {
                    @Override
                    public Object call(Object param) {
                        Map<String, Object> map = (Map<String, Object>) param;
                        // Payload-carrying events are recorded as "event=payload", for example
                        // "timed_metadata=id3".
                        events.add(map.get("_eventData") == null ? event : event + "=" + map.get("_eventData"));
                        params.add(map);
                        return null;
                    }
                });
                _pluginManager.registerBehaviour(new Trigger("player", event), this, event, mappings);
            }
        }
    }

    /**
     * adInfo starts null, so ad.id and ad.length resolve to null until a test sets it.
     */
    static class Delegate extends VideoPlayerPluginDelegate {
        VideoInfo videoInfo = new VideoInfo();
        AdInfo adInfo;
        QoSInfo qosInfo = new QoSInfo();

        @Override
        public VideoInfo getVideoInfo() {
            return videoInfo;
        }

        @Override
        public AdInfo getAdInfo() {
            return adInfo;
        }

        @Override
        public QoSInfo getQoSInfo() {
            return qosInfo;
        }
    }

    private final Delegate _delegate = new Delegate();
    private final VideoPlayerPlugin _player = new VideoPlayerPlugin(_delegate);
    private final Listener _listener = new Listener();

    public VideoPlayerPluginTest() {
        _player.configure(new VideoPlayerPluginConfig());
        // Constructing the Heartbeat bootstraps both plugins, so the Listener's bindings are in
        // place before any test tracks.
        new Heartbeat(null, Arrays.<IPlugin>asList(_player, _listener));
    }

    @Test
    public void eachTrackCallTriggersItsEventThenCompleteCallsBack() {
        final List<String> done = new ArrayList<>();
        ICallback onDone = new ICallback() {
            @Override
            public Object call(Object param) {
                done.add("done");
                return null;
            }
        };

        _player.trackVideoLoad();
        _player.trackSessionStart();
        _player.trackPlay();
        _player.trackPause();
        _player.trackBufferStart();
        _player.trackBufferComplete();
        _player.trackSeekStart();
        _player.trackSeekComplete();
        _player.trackAdBreakStart();
        _player.trackAdStart();
        _player.trackAdComplete();
        _player.trackAdSkip();
        _player.trackAdBreakComplete();
        _player.trackChapterStart();
        _player.trackChapterComplete();
        _player.trackChapterSkip();
        _player.trackBitrateChange();
        _player.trackTimedMetadata("id3");
        _player.trackVideoPlayerError("err-1");
        // Passing true produces video_complete and passing false produces video_skip, matching
        // their order in EVENTS.
        _player.trackComplete(onDone, true);
        _player.trackComplete(onDone, false);
        _player.trackVideoUnload();

        List<String> expected = new ArrayList<>(Arrays.asList(EVENTS));
        expected.set(expected.indexOf("timed_metadata"), "timed_metadata=id3");
        expected.set(expected.indexOf("track_error"), "track_error=err-1");
        assertEquals(expected, _listener.events);
        assertEquals(2, done.size());

        // A disabled player triggers nothing, but still hands the completion back.
        _player.disable();
        _player.trackPlay();
        _player.trackComplete(onDone, true);
        // The count is unchanged because the disabled player triggered nothing, while the
        // completion callback still ran and brought done to 3.
        assertEquals(expected.size(), _listener.events.size());
        assertEquals(3, done.size());
    }

    @Test
    public void behavioursGetTheDelegatesValuesAndTheAdState() {
        _delegate.videoInfo.id = "v1";
        _delegate.videoInfo.streamType = "vod";
        _delegate.videoInfo.length = 120.0;
        _delegate.videoInfo.playhead = 5.0;
        _player.trackVideoLoad();
        _player.trackAdBreakStart();
        // The ad is set only after the break starts and the playhead moves to 7.5, so ad_start
        // sees values that video_load did not.
        _delegate.adInfo = new AdInfo();
        _delegate.adInfo.id = "a1";
        _delegate.adInfo.length = 15.0;
        _delegate.videoInfo.playhead = 7.5;
        _player.trackAdStart();
        _player.trackPlay();
        _player.trackAdComplete();
        _player.trackAdBreakComplete();
        _player.trackPlay();

        // Index 0 is video_load. Its ad.id is null because adInfo was still null, and
        // ad_break_info is null because the delegate doesn't override it.
        Map<String, Object> load = _listener.params.get(0);
        assertEquals(5.0, load.get("video.playhead"));
        assertEquals(false, load.get("ad.isInAdBreak"));
        assertNull(load.get("ad.id"));
        assertNull(load.get("ad_break_info"));
        // Index 2 is ad_start, after video_load and ad_break_start.
        Map<String, Object> adStart = _listener.params.get(2);
        assertEquals(7.5, adStart.get("video.playhead"));
        assertEquals("vod", adStart.get("video.streamType"));
        assertEquals(120.0, adStart.get("video.length"));
        assertEquals("v1", adStart.get("video.id"));
        assertEquals("a1", adStart.get("ad.id"));
        assertEquals(15.0, adStart.get("ad.length"));
        // assertSame shows the behaviour receives the delegate's own object, as the resolver
        // returns it.
        assertSame(_delegate.videoInfo, adStart.get("video_info"));
        assertSame(_delegate.qosInfo, adStart.get("qos_info"));
        // ad_break_start, ad_start, play (in ad), ad_complete, ad_break_complete, play (content)
        boolean[][] states = {{false, true}, {true, true}, {true, true}, {false, true}, {false, false}, {false, false}};
        // Index i + 1 skips video_load, which the earlier asserts already checked.
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i][0], _listener.params.get(i + 1).get("ad.isInAd"));
            assertEquals(states[i][1], _listener.params.get(i + 1).get("ad.isInAdBreak"));
        }
    }

    @Test
    public void sanitizerReportsTheFirstFailingRule() {
        final List<ErrorInfo> errors = new ArrayList<>();
        // The sanitizer reports each failure as an ErrorInfo through this callback and returns
        // false.
        InputDataSanitizer sanitizer = new InputDataSanitizer(new ICallback() {
            @Override
            public Object call(Object param) {
                errors.add((ErrorInfo) param);
                return null;
            }
        });
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.id = "v1";
        videoInfo.streamType = "vod";
        videoInfo.length = 10.0;
        // A NaN playhead fails the check, as a null one would.
        videoInfo.playhead = Double.NaN;
        videoInfo.playerName = "p";

        assertFalse(sanitizer.sanitizeVideoInfo(videoInfo));
        // With true the sanitizer accepts a null AdInfo and reports nothing; with false the same
        // null fails.
        assertTrue(sanitizer.sanitizeAdInfo(null, true));
        assertFalse(sanitizer.sanitizeAdInfo(null, false));
        videoInfo.playhead = 1.0;
        assertTrue(sanitizer.sanitizeVideoInfo(videoInfo));

        // Only the two failing calls reported errors; the passing calls added nothing.
        assertEquals(2, errors.size());
        assertEquals("Invalid input data", errors.get(0).getMessage());
        assertEquals("Video playhead cannot be null or NaN", errors.get(0).getDetails());
        assertEquals("AdInfo cannot be null", errors.get(1).getDetails());
    }
}
