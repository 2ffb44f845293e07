package com.adobe.primetime.videoheartbeat.adb;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.videoheartbeat.ConfigData;
import com.adobe.primetime.videoheartbeat.IPlayerDelegate;
import com.adobe.primetime.videoheartbeat.IVideoHeartbeat;
import com.adobe.primetime.videoheartbeat.QoSData;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.Heartbeat;

import java.util.HashMap;

/**
 * VideoHeartbeat Class
 * Tracks main video and ad playback through Media and, when enabled, Heartbeat.
 */

public class VideoHeartbeat implements IVideoHeartbeat {

    private static final String LIBRARY_VERSION = "1.2.0";

    /**
     * These labels match the literal sources passed to Heartbeat by trackVideoPlayerError and
     * trackApplicationError.
     */
    public static final String ERROR_SOURCE_APPLICATION = "application";
    public static final String ERROR_SOURCE_PLAYER = "player";
    private String _playerName;
    private String _channel;

    // Configuration
    private Boolean _isHeartbeatEnabled;

    // Internal data containers
    private MainVideoInfo _mainVideoInfo;
    private AdInfo _adInfo;

    // Configuration and Status flags
    private Boolean _isViewingSessionActive;
    private Boolean _isMainVideoPlaying;
    private Boolean _isMainVideoClosed;
    private Boolean _isSeeking;
    private Boolean _isPaused;
    private Boolean _isAdPlaying;
    /**
     * _inAd means an ad asset is open. _isAdPlaying means an ad play was sent and not yet stopped.
     */
    private Boolean _inAd;
    /**
     * This counts ad breaks started in the current session and supplies the suffix for generated
     * pod ids.
     */
    private Long _podIndex;
    /**
     * This holds the main video playhead at the start of the current ad break.
     */
    private Double _podOffset;

    /**
     * This counts ads started per pod id. It is cleared on every main video load, so counts never
     * carry across sessions.
     */
    private final HashMap<String, Long> _adIndexInPod = new HashMap<String, Long>();
    private IPlayerDelegate _playerDelegate;
    private Heartbeat _heartbeat;

    /**
     * Constructor
     * Instantiates a new VideoHeartbeat object.
     */
    public VideoHeartbeat(IPlayerDelegate playerDelegate) {
        // Heartbeat is created eagerly so config and destroy can reach it before any video is
        // loaded.
        _heartbeat = new Heartbeat();
        _playerDelegate = playerDelegate;

        _mainVideoInfo = new MainVideoInfo();
        _adInfo = new AdInfo();

        _isViewingSessionActive = false;
        _isMainVideoPlaying = false;
        _isMainVideoClosed = false;
        _isSeeking = false;
        _isPaused = false;
        _isAdPlaying = false;
        _inAd = false;
        _podOffset = 0.0;
        _podIndex = 0L;

        _isHeartbeatEnabled = false;

        Logger.enableLogging(this);
        Logger.debug(this, "#VideoHeartbeat()");
    }

    /**
     * Returns the version of the library.
     */
    public String getVersion() {
        return LIBRARY_VERSION;
    }

    /**
     * Sets configuration values.
     *
     * @param configData
     */
    public void config(ConfigData configData) {
        // Logging is switched on or off before the config dump below, so that line obeys the new
        // setting.
        Logger.enable(configData.debugLogging);
        Logger.debug(this, "#config({enableHeartbeat=" + configData.enableHeartbeat + ", " +
                "trackingServer=" + configData.getTrackingServer() + ", " +
                "playerName=" + configData.getPlayerName() + ", " +
                "jobId=" + configData.getJobID() + ", " +
                "publisher=" + configData.getPublisher() + ", " +
                "ovp=" + configData.ovp + ", " +
                "sdk=" + configData.sdk + ", " +
                "channel=" + configData.channel + ", " +
                "debugTracking=" + configData.debugTracking + ", " +
                "trackLocal=" + configData.trackLocal + ", " +
                "debugLogging=" + configData.debugLogging + "})");

        _playerName = configData.getPlayerName();
        _channel = configData.channel;
        // This flag is read on every event rather than once per session. config therefore belongs
        // before trackMainVideoLoad, or later events go to a different backend than the one that
        // opened the asset.
        _isHeartbeatEnabled = configData.enableHeartbeat;

        // Heartbeat is set up even when it is disabled, so toggling the flag later finds it
        // configured.
        _heartbeat.setup(configData);
    }

    /**
     * Manually allows the heartbeat to be destroyed
     */
    public void destroy() {
        // Only the Heartbeat instance is torn down. The session flags and any open Media assets
        // are left as they are.
        _heartbeat.destroy();
    }

    /**
     * Tracking for video sessions.
     *
     * @param videoId
     * @param length
     * @param type
     */
    public void trackMainVideoLoad(String videoId, Double length, String type) {
        if (_playerDelegate == null) {
            Logger.warn(this, "#trackMainVideoLoad() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackMainVideoLoad(videoId=" + videoId + ", " +
                "length=" + length + ", " +
                "type=" + type +
                ")");

        // If a viewing session is already active then close it before launching
        if (_isViewingSessionActive) {
            // The old session must be closed before the reset below, because closing uses the
            // asset ids that _resetInternalState discards.
            this._completeViewingSession();
        }

        // This will destroy any previous data from last video playback, and initialize the tracker instance.
        this._resetInternalState();

        // The playhead starts at 0 for the new asset. The id and length feed the Media settings
        // built when the asset opens.
        this._mainVideoInfo.id = videoId;
        this._mainVideoInfo.length = length;
        this._mainVideoInfo.playhead = 0.0;

        this._startViewingSession(type);
    }

    /**
     * Tracking for when the video has finished or is stopped by the user.
     */
    public void trackMainVideoClose() {
        // A session only becomes active through trackMainVideoLoad, which requires a delegate, and
        // the delegate is never reassigned. Calls that read the playhead without their own
        // delegate check rely on this.
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackMainVideoClose() > Unable to track: no active tracking session.");
            return;
        }

        Logger.debug(this, "#trackMainVideoClose() > Tracking a MAIN_VIDEO_CLOSE event.");

        this._completeViewingSession();
    }

    /**
     * Tracking for when the video has started to play. This can mean when the video is manually
     * launched, the content resumes playback from a Pause, or if playback resumes after a buffer or seek.
     */
    public void trackPlay() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackPlay() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackPlay() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackPlay() > Tracking a PLAY event.");

        // Start playback
        this._startPlayback();

        // Toggle the internal flag indicating the content has been paused
        this._isPaused = false;
    }

    /**
     * Tracking for when the video has paused but not necessarily stopped (still loaded in the player).
     */
    public void trackStop() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackStop() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackStop() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackStop() > Tracking a STOP event.");

        // Stop playback
        this._stopPlayback();

        // Toggle the internal flag indicating the content has been paused
        this._isPaused = true;
    }

    /**
     * Tracking for the end of playback for an asset.
     */
    public void trackComplete() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackComplete() > Unable to track: no active tracking session.");
            return;
        }

        // The completed asset is the ad while an ad asset is open, and the main video otherwise.
        // The playhead is read from the same asset.
        String id = this._inAd ? this._adInfo.id : this._mainVideoInfo.id;
        double playhead = this._playhead();

        Logger.debug(this, "#trackComplete() > Tracking a COMPLETE event (asset=" + id + ", playhead=" + playhead + ").");
        if (_isHeartbeatEnabled) {
            _heartbeat.complete(id, playhead);
        } else {
            Media.complete(id, playhead);
        }
    }

    /**
     * Tracking for the beginning of a buffer event.
     */
    public void trackBufferStart() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackBufferStart() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackBufferStart() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackBufferStart() > Tracking a BUFFER_START event.");

        // Stop playback
        this._stopPlayback();

        // If tracking via Heartbeat, then send a buffer start event.
        if (_isHeartbeatEnabled) {
            // Both backends see playback stop. Only Heartbeat also gets an explicit buffer start
            // event.
            _heartbeat.bufferStart();
        }
    }

    /**
     * Tracking for the end of a buffering event.
     */
    public void trackBufferComplete() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackBufferComplete() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackBufferComplete() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackBufferComplete() > Tracking a BUFFER_COMPLETE event.");

        // Start playback
        this._startPlayback();
    }

    /**
     * Tracking for the start of a seek event.
     */
    public void trackSeekStart() {
        if (_playerDelegate == null) {
            Logger.warn(this, "#trackSeekStart() > Unable to track: player delegate is NULL.");
            return;
        }

        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackSeekStart() > Unable to track: no active tracking session.");
            return;
        }

        Logger.debug(this, "#trackSeekStart() > Tracking a SEEK_START event.");
        _isSeeking = true;
        this._stopPlayback();
    }

    /**
     * Tracking for the end of a seek event.
     */
    public void trackSeekComplete() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackSeekComplete() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackSeekComplete() > Unable to track: player delegate is NULL.");
            return;
        }

        _isSeeking = false;
        // The player delegate reports an ad playhead of -1 when no ad is on screen, so any other
        // value, including 0, means the seek landed inside an ad.
        _inAd = _playerDelegate.getCurrentAdPlayhead() != -1;
        Logger.debug(this, "#trackSeekComplete() > Tracking a SEEK_COMPLETE event (inAd=" + _inAd + ").");

        // After a seek, playback resumes only if the user had not paused. The asset resumed
        // depends on the _inAd value just recomputed.
        if (_isViewingSessionActive && !_isPaused) {
            _startPlayback();
        }
    }

    /**
     * Informs the tracker that the bitrate has changed. Tracking must be called when the current
     * bitrate changes.
     *
     * @param bitrate Current video quality
     */
    public void trackBitrateChange(Long bitrate) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackBitrateChange() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackBitrateChange() > Unable to track: player delegate is NULL.");
            return;
        }

        // A missing bitrate is sent as 0 rather than skipping the event.
        if (bitrate == null) {
            Logger.warn(this, "#trackBitrateChange() > Bitrate is NaN: defaulting to 0.");
            bitrate = 0L;
        }

        Logger.debug(this, "#trackBitrateChange() > Tracking a BITRATE_CHANGE event (bitrate=" + bitrate + ").");
        if (_isHeartbeatEnabled) {
            _heartbeat.bitrateChange(bitrate);
        }
    }

    /**
     * Informs the tracker of the current QoS info.
     *
     * @param qoSData
     */
    public void trackQoSUpdate(QoSData qoSData) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackQoSUpdate() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackQoSUpdate() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackQoSUpdate() > Tracking a QOS_UPDATE event ({" +
                "bitrate=" + qoSData.getBitrate() + ", " +
                "fps=" + qoSData.getFps() + ", " +
                "droppedFrames=" + qoSData.getDroppedFrames() + ", " +
                "}).");
        if (_isHeartbeatEnabled) {
            _heartbeat.updateQoSInfo(qoSData.getBitrate(), qoSData.getFps(), qoSData.getDroppedFrames());
        }
    }

    /**
     * Tracking for ad breaks within video assets.
     *
     * @param podId Break ID
     */
    public void trackAdBreakStart(String podId) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackAdBreakStart() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackAdBreakStart() > Unable to track: player delegate is NULL.");
            return;
        }

        // generate podId if it is null
        if (podId == null) {
            // The generated id is the MD5 of the main video id plus "_" and the break index. The
            // first break of a session gets suffix "_0" and the second "_1", because _podIndex is
            // incremented after use and reset on every main video load.
            podId = MD5.hash(_mainVideoInfo.id) + "_" + _podIndex;
        }

        Logger.debug(this, "#trackAdBreakStart() > Tracking an AD_BREAK_START event (podId=" + podId + ").");

        // Store ad info in the internal objects
        _adInfo.podId = podId;
        // The main playhead is captured before main playback is stopped. It becomes the offset
        // sent to Heartbeat when the ad asset opens.
        _podOffset = _playerDelegate.getMainAssetPlayhead();

        // Stop video playback
        this._stopMainVideoPlayback();

        // Finally, increment the ad break position.
        _podIndex++;
    }

    /**
     * Tracking for the end of an ad break.
     */
    public void trackAdBreakComplete() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackAdBreakComplete() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackAdBreakComplete() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackAdBreakComplete() > Tracking an AD_BREAK_COMPLETE event.");

        // A break that ends while the user has paused leaves main playback stopped, and trackPlay
        // resumes it later.
        if (!_isPaused) {
            this._startMainVideoPlayback();
        }
    }

    /**
     * Tracking for the start of an ad.
     *
     * @param adId               ID of given ad asset.
     * @param length             Length of ad.
     * @param parentPodPosition  Index of ad inside the ad break (starting from 1); a value of 0 or less
     *                           lets the position be counted internally.
     * @param cpm                CPM of the given ad.
     */
    public void trackAdStart(String adId, Double length, Long parentPodPosition, String cpm) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackAdStart() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackAdStart() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackAdStart() > Tracking an AD_START event (adId=" + adId + ", " +
                "length=" + length + ", " +
                "parentPodPosition=" + parentPodPosition + ", " +
                "cpm=" + cpm + ").");

        // Store the metadata in the internal object
        this._adInfo.id = adId;
        this._adInfo.length = length;
        this._adInfo.cpm = cpm;

        // Calculate the ad position
        if (_adIndexInPod.get(_adInfo.podId) == null) {
            // first ad in this pod gets position 1
            _adIndexInPod.put(_adInfo.podId, 1L);
        } else {
            // otherwise increment the pod's ad counter
            Long currentValue = _adIndexInPod.get(_adInfo.podId);
            // The counter advances on every ad start, even when the caller supplies its own
            // position, so it always equals the number of ads started in this pod.
            _adIndexInPod.put(_adInfo.podId, currentValue + 1);
        }
        // Assign the final value to adInfo
        parentPodPosition = parentPodPosition > 0 ? parentPodPosition : _adIndexInPod.get(_adInfo.podId);
        this._adInfo.parentPodPosition = parentPodPosition;

        // Open an ad asset
        this._openAdVideo();

        // We need to assume an ad has started playback here
        this.trackPlay();

        // Mark the ad as playing
        this._isAdPlaying = true;
    }

    /**
     * Tracking for the end of an ad.
     */
    public void trackAdComplete() {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackAdComplete() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackAdComplete() > Unable to track: player delegate is NULL.");
            return;
        }

        Logger.debug(this, "#trackAdComplete() > Tracking an AD_COMPLETE event.");

        // Stop the ad playback
        this._stopAdPlayback();

        // Close the ad asset
        this._closeAdVideo();
    }

    /**
     * Tracking for player errors that have occurred.
     * Example: DRM error.
     *
     * @param errorId Identifier for the given error.
     */
    public void trackVideoPlayerError(String errorId) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackVideoPlayerError() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackVideoPlayerError() > Unable to track: player delegate is NULL.");
            return;
        }

        double playhead = _playhead();

        // Track the error
        Logger.debug(this, "#trackVideoPlayerError() > Tracking an PLAYER_ERROR event (errorId=" + errorId + ", " +
                "playhead=" + playhead + ").");
        if (_isHeartbeatEnabled) {
            _heartbeat.trackError("player", errorId, playhead);
        }
    }

    /**
     * Tracking for application errors that have occurred.
     * Example: No network connection.
     *
     * @param errorId Identifier for the given error.
     */
    public void trackApplicationError(String errorId) {
        if (!_isViewingSessionActive) {
            Logger.warn(this, "#trackApplicationError() > Unable to track: no active tracking session.");
            return;
        }

        if (_playerDelegate == null) {
            Logger.warn(this, "#trackApplicationError() > Unable to track: player delegate is NULL.");
            return;
        }

        double playhead = _playhead();

        // Track the error
        Logger.debug(this, "#trackApplicationError() > Tracking an APPLICATION_ERROR event (errorId=" + errorId + ", " +
                "playhead=" + playhead + ").");
        if (_isHeartbeatEnabled) {
            _heartbeat.trackError("application", errorId, playhead);
        }
    }

    // ----------------------------------------
    // Private methods
    // ----------------------------------------  

    /**
     * Configures and starts a new Heartbeat or Media collection (as appropriate) session.
     *
     * @param type Stream type of the content.
     */
    private void _startViewingSession(String type) {
        if (_isViewingSessionActive) {
            Logger.warn(this, "#_startViewingSession() > Tracking session already in progress.");
            return;
        }

        Logger.debug(this, "#_startViewingSession() > Setting the stream type: " + type);

        // Open the first asset
        this._openMainVideo(type);

        // Flip the internal flag for tracking a current viewing session
        this._isViewingSessionActive = true;
    }

    /**
     * Opens the main video asset and sends a play and stop to trigger the asset's load.
     *
     * @param type Stream type of the content.
     * @private
     */
    private void _openMainVideo(String type) {
        Logger.debug(this, "#_openMainVideo(id=" + _mainVideoInfo.id + ", " +
                "length=" + _mainVideoInfo.length + ", " +
                "type=" + type + ", " +
                "playerName=" + _playerName +
                ")");

        // The player id given to Media is the player name plus "-id", so a player named "demo"
        // reports "demo-id".
        MediaSettings contentMetadata = Media.settingsWith(
                _mainVideoInfo.id,
                _mainVideoInfo.length,
                _playerName,
                _playerName + "-id");
        contentMetadata.channel = _channel;

        Media.open(contentMetadata, null);

        // Both play and stop are called to trigger an asset's load.
        Media.play(_mainVideoInfo.id, 0);
        Media.stop(_mainVideoInfo.id, 0);
        // Media.open, play and stop always run, even with Heartbeat enabled. Later play, stop,
        // complete and close events go to Heartbeat only in that case.
        if (_isHeartbeatEnabled) {
            // Only the main video passes a stream type. Ads pass null for the type and a pod
            // offset instead.
            _heartbeat.open(contentMetadata, type, null);
        }
    }

    /**
     * Closes an open main video content asset.
     *
     * @private
     */
    private void _closeMainVideo() {
        // Close the previous asset
        Logger.debug(this, "#_closeMainVideo(id=" + _mainVideoInfo.id + ")");
        // The main video is closed on exactly one backend, matching where its play and stop events
        // were sent.
        if (_isHeartbeatEnabled) {
            _heartbeat.close(_mainVideoInfo.id);
        } else {
            Media.close(_mainVideoInfo.id);
        }
        // Flip the `_isMainVideoClosed` flag to true
        _isMainVideoClosed = true;
    }

    /**
     * Opens an ad asset and sends a play and stop to trigger the asset's load.
     *
     * @private
     */
    private void _openAdVideo() {
        Logger.debug(this, "#_openAdVideo(id=" + _adInfo.id + ", " +
                "length=" + _adInfo.length + ", " +
                "playerName=" + _playerName + ", " +
                "parentId=" + _mainVideoInfo.id + ", " +
                "podId=" + _adInfo.podId + ", " +
                "parentPodPosition=" + _adInfo.parentPodPosition + ", " +
                "cpm=" + _adInfo.cpm + ")");

        // Set up the metadata for the ad
        MediaSettings contentMetadata = Media.adSettingsWith(
                _adInfo.id,
                _adInfo.length,
                _playerName,
                _mainVideoInfo.id,
                _adInfo.podId,
                _adInfo.parentPodPosition,
                _adInfo.cpm);
        contentMetadata.channel = _channel;

        // Open the ad video asset
        Media.open(contentMetadata, null);

        // Both play and stop are called to trigger an asset's load.
        Media.play(_adInfo.id, 0);
        Media.stop(_adInfo.id, 0);
        if (_isHeartbeatEnabled) {
            // longValue truncates the pod offset to whole units, so 125.7 is sent as 125.
            _heartbeat.open(contentMetadata, null, _podOffset.longValue());
        }
        // Toggle the `_inAd` flag
        _inAd = true;
    }

    /**
     * Closes an open ad content asset.
     *
     * @private
     */
    private void _closeAdVideo() {
        // Close the previous asset
        Logger.debug(this, "#_closeAdVideo(id=" + _adInfo.id + ")");
        if (_isHeartbeatEnabled) {
            _heartbeat.close(_adInfo.id);
        } else {
            Media.close(_adInfo.id);
        }
        // Toggle the `_inAd` flag
        _inAd = false;
    }

    /**
     * Helper method to decide whether to start the playback.
     *
     * @private
     */
    private void _startPlayback() {
        if (_inAd) {
            this._startAdPlayback();
        } else {
            this._startMainVideoPlayback();
        }
    }

    /**
     * Helper method to decide whether to stop the playback.
     *
     * @private
     */
    private void _stopPlayback() {
        if (_inAd) {
            this._stopAdPlayback();
        } else {
            this._stopMainVideoPlayback();
        }
    }

    /**
     * Starts playing the ad asset based on the playhead of the ad content.
     *
     * @private
     */
    private void _startAdPlayback() {
        // The guards make repeated starts no-ops, so a second trackPlay sends no duplicate play
        // event. No ad play is sent while seeking or when no ad asset is open.
        if (this._inAd && !this._isAdPlaying && !this._isSeeking) {
            double playhead = this._playhead();
            Logger.debug(this, "#_startAdPlayback(id=" + this._adInfo.id + ", " +
                    "playhead=" + playhead + ")");
            if (_isHeartbeatEnabled) {
                _heartbeat.play(this._adInfo.id, playhead);
            } else {
                Media.play(this._adInfo.id, playhead);
            }
            this._isAdPlaying = true;
        }
    }

    /**
     * Stops the ad asset based on the playhead of the ad content.
     *
     * @private
     */
    private void _stopAdPlayback() {
        if (this._inAd && this._isAdPlaying) {
            double playhead = this._playhead();
            Logger.debug(this, "#_stopAdPlayback(id=" + this._adInfo.id + ", " +
                    "playhead=" + playhead + ")");
            if (_isHeartbeatEnabled) {
                _heartbeat.stop(this._adInfo.id, playhead);
            } else {
                Media.stop(this._adInfo.id, playhead);
            }
            this._isAdPlaying = false;
            // The playhead at the stop is kept on the ad info. The main video stop below does the
            // same.
            this._adInfo.playhead = playhead;
        }
    }

    /**
     * Starts playing the main video asset based on the playhead of the player.
     *
     * @private
     */
    private void _startMainVideoPlayback() {
        // Main playback is never restarted once the main asset is closed, or while seeking. It is
        // also not restarted when play was already sent.
        if (!this._isMainVideoClosed && !this._isMainVideoPlaying && !this._isSeeking) {
            double playhead = this._playhead();
            Logger.debug(this, "#_startMainVideoPlayback(id=" + this._mainVideoInfo.id + ", " +
                    "playhead=" + playhead + ")");
            if (_isHeartbeatEnabled) {
                _heartbeat.play(this._mainVideoInfo.id, playhead);
            } else {
                Media.play(this._mainVideoInfo.id, playhead);
            }
            this._isMainVideoPlaying = true;
        }
    }

    /**
     * Stops the main video asset based on the playhead of the player.
     *
     * @private
     */
    private void _stopMainVideoPlayback() {
        // A stop is sent only after a matching play, so repeated stops, or a stop before any play,
        // send nothing.
        if (this._isMainVideoPlaying) {
            double playhead = this._playhead();
            Logger.debug(this, "#_stopMainVideoPlayback(id=" + this._mainVideoInfo.id + ", " +
                    "playhead=" + playhead + ")");
            if (_isHeartbeatEnabled) {
                _heartbeat.stop(this._mainVideoInfo.id, playhead);
            } else {
                Media.stop(this._mainVideoInfo.id, playhead);
            }
            this._isMainVideoPlaying = false;
            this._mainVideoInfo.playhead = playhead;
        }
    }

    /**
     * Closes any previously active main video and ad content.
     *
     * @private
     */
    private void _closeAllContent() {
    	Logger.debug(this, "#_closeAllContent()");
        // If ad content is active, get rid of it
        if (this._inAd) {
            // Close an ad if present
            this.trackAdComplete();
            // These public calls still pass their session checks because the session flag is
            // cleared only after this method returns. The ad is closed before the break ends, so
            // _inAd is false when trackAdBreakComplete runs.
            this.trackAdBreakComplete();
        }

        // Then close the main video
        this._closeMainVideo();
    }

    /**
     * Stops any previous content playback and closes the open assets.
     *
     * @private
     */
    private void _completeViewingSession() {
        Logger.debug(this, "#_completeViewingSession() : Closing a previously open tracking session.");

        // Stop the current playback
        this._stopPlayback();

        // Close any previously open content 
        this._closeAllContent();

        if (_isHeartbeatEnabled) {
            // Heartbeat is told the session is over only after playback is stopped and every asset
            // is closed.
            _heartbeat.sessionComplete();
        }

        // Toggle the internal flag indicating a viewing session is not active
        this._isViewingSessionActive = false;
    }

    /**
     * Resets all the internal state vars and caches.
     *
     * @private
     */
    private void _resetInternalState() {
        Logger.debug(this, "#_resetInternalState() : Resetting internal state variables.");

        // Initialize internal data containers
        _mainVideoInfo = new MainVideoInfo();
        _adInfo = new AdInfo();

        // Set configuration and status flags to false
        _isViewingSessionActive = false;
        // These flags must all be false before _startViewingSession, which refuses to open while a
        // session is active.
        _isMainVideoPlaying = false;
        _isMainVideoClosed = false;
        _isSeeking = false;
        _isPaused = false;
        _isAdPlaying = false;
        _podIndex = 0L;
        _podOffset = 0.0;

        // Clear the index trackers
        _adIndexInPod.clear();

        // This clears the ad state so the new session's play and stop events go to the main video.
        _inAd = false;
    }

    /**
     * Fetches the playhead based on if an ad is playing or not.
     *
     * @return Current ad or video playhead.
     * @private
     */
    private Double _playhead() {
        // The playhead comes from the delegate each time and is never cached, so it reflects the
        // asset open at this moment.
        double playhead;
        if (this._inAd) {
            playhead = this._playerDelegate.getCurrentAdPlayhead();
            Logger.debug(this, "#_playhead() > Requesting playhead in ad content: " + playhead);
        } else {
            playhead = this._playerDelegate.getMainAssetPlayhead();
            Logger.debug(this, "#_playhead() > Requesting playhead in main content: " + playhead);
        }
        return playhead;
    }
}
