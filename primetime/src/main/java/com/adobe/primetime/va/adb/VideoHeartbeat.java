/*
 * Turns player events into video-tracking calls, guarded by a small session state machine. Most
 * track methods are synchronized, pass the _checkCall guards and then forward to the shared
 * Heartbeat. trackVideoLoad and trackAdStart also pull metadata from the PlayerDelegate, validate
 * it with InputDataSanitizer and send an Analytics action built from context data. The paused,
 * seeking and buffering flags together decide when play is sent again. Errors raised through
 * _executeErrorCallback are stored and handed to the delegate's onError, and guarded calls are
 * then refused until the next trackVideoLoad.
 */
package com.adobe.primetime.va.adb;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.MobileServices;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.ChapterInfo;
import com.adobe.primetime.va.ConfigData;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.IVideoHeartbeat;
import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.VideoInfo;
import com.adobe.primetime.va.adb.core.InputDataSanitizer;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.Operation;
import com.adobe.primetime.va.adb.heartbeat.Heartbeat;

import java.util.HashMap;
import java.util.Map;

public class VideoHeartbeat implements IVideoHeartbeat {

  /**
   * Passed as the error source to Heartbeat.trackError by trackVideoPlayerError; the application
   * constant below serves trackApplicationError.
   */
  public static final String ERROR_SOURCE_PLAYER = "sourceErrorSDK";

  public static final String ERROR_SOURCE_APPLICATION = "sourceErrorExternal";

  private static final String SC_CONTENT_TYPE_VIDEO = "video";

  private static final String SC_CONTENT_TYPE_AD = "videoAd";

  /**
   * The four start codes fill the "&&pe" context value, and the __primetime config flag picks
   * between the plain and primetime variant, separately for content and ads.
   */
  private static final String SC_START = "ms_s";

  private static final String SC_START_PRIMETIME = "msp_s";

  private static final String SC_START_AD = "msa_s";

  private static final String SC_START_AD_PRIMETIME = "mspa_s";

  private Heartbeat _heartbeat;

  private ConfigData _configData;

  private PlayerDelegate _playerDelegate;

  private InputDataSanitizer _inputDataSanitizer;

  /**
   * _resetInternalState sets these flags and the constructor sets _isDestroyed before any method
   * can run, so the boxed Booleans are never unboxed while null.
   */
  private Boolean _isTrackingSessionActive;

  /**
   * Starts true after every reset, so no play reaches the heartbeat until trackPlay clears it.
   */
  private Boolean _isPaused;

  private Boolean _isSeeking;

  private Boolean _isBuffering;

  /**
   * _resetInternalState does not touch this flag, so a destroyed instance stays destroyed across
   * later trackVideoLoad calls.
   */
  private Boolean _isDestroyed;

  /**
   * A non-null value means the instance is in error state; only _resetInternalState clears it.
   */
  private ErrorInfo _errorInfo;

  public VideoHeartbeat(final PlayerDelegate playerDelegate) {
    if (playerDelegate == null) {
      throw new IllegalArgumentException("The reference to the PlayerDelegate custom implementation cannot be NULL.");
    }

    _playerDelegate = playerDelegate;

    // The sanitizer and the heartbeat share this operation. When it runs, it reads message and
    // details from the operation's data and routes them through _executeErrorCallback, which puts
    // this instance in error state.
    Operation errorOperation = new Operation() {
      @Override
      public void run() {
        _executeErrorCallback(data.getString("message"), data.getString("details"));
      }
    };
    _inputDataSanitizer = new InputDataSanitizer(errorOperation);
    _heartbeat = new Heartbeat(_playerDelegate, errorOperation);

    _resetInternalState();
    // Set apart from the reset because that reset also runs on every video load and must not
    // revive a destroyed instance.
    _isDestroyed = false;

    Logger.enableLogging(this);
  }

  @Override
  public synchronized void configure(final ConfigData configObject) {
    if (configObject == null) {
      throw new IllegalStateException("Configuration object cannot be NULL");
    }

    _configData = configObject;
    Logger.enable(configObject.debugLogging);

    Logger.debug(this, "#config({, trackingServer=" + configObject.getTrackingServer()
      + ", jobId=" + configObject.getJobId()
      + ", publisher=" + configObject.getPublisher()
      + ", ovp=" + configObject.ovp
      + ", sdk=" + configObject.sdk
      + ", __primetime=" + configObject.__primetime
      + ", __psdkVersion=" + configObject.__psdkVersion
      + ", useSSL=" + MobileServices.getUseSSL()
      + ", quietMode=" + configObject.quietMode
      + ", channel=" + configObject.channel
      + ", debugLogging=" + configObject.debugLogging + "})");

    // Configuration must be in place before trackVideoLoad, because both Analytics open actions
    // read channel and __primetime from _configData.
    _heartbeat.configure(configObject);
  }

  @Override
  public synchronized void destroy() {
    // Repeat calls return early, so the heartbeat is destroyed only once.
    if (_isDestroyed) {
      return;
    }

    _isDestroyed = true;

    _heartbeat.destroy();
  }

  @Override
  public synchronized void trackVideoLoad() {
    // This method skips _checkCall, so it runs even in error state, and on a destroyed instance it
    // reports the error again on every call.
    if (_isDestroyed) {
      Logger.warn(this, "#trackVideoLoad() > Unable to track: instance previously destroyed.");
      _executeErrorCallback("Illegal operation.", "Instance previously destroyed.");
      return;
    }

    // Loading while a session is open closes the previous session first, so two loads in a row
    // send one unload between them.
    if (_isTrackingSessionActive) {
      _heartbeat.videoUnload();
    }

    // Clears any stored error, so a new load is the way out of error state. The session flag stays
    // false until the end of this method, so if the sanitizer rejects the video info, every
    // guarded call is refused for lack of an active session.
    _resetInternalState();

    Logger.debug(this, "#trackVideoLoad() > Querying the player delegate.");
    VideoInfo videoInfo = _playerDelegate.getVideoInfo();

    if (!_inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {
      return;
    }

    Logger.debug(this, "#trackVideoLoad(playerName=" + videoInfo.playerName
      + ", videoId=" + videoInfo.id
      + ", name=" + videoInfo.name
      + ", length=" + videoInfo.length
      + ", playhead=" + videoInfo.playhead
      + ", streamType=" + videoInfo.streamType + ")");

    // The Analytics open action goes out before the heartbeat sees the load and start, and the
    // session is marked active only after both.
    _executeSiteCatalystOpen(videoInfo);

    _heartbeat.videoLoad(videoInfo);

    _heartbeat.videoStart();
    _isTrackingSessionActive = true;
  }

  @Override
  public synchronized void trackVideoUnload() {
    if (!_checkCall("trackVideoUnload")) {
      return;
    }

    Logger.debug(this, "#trackVideoUnload() > Tracking a VIDEO_UNLOAD event.");

    _heartbeat.videoUnload();
    _isTrackingSessionActive = false;
  }

  @Override
  public synchronized void trackPlay() {
    if (!_checkCall("trackPlay")) {
      return;
    }
    Logger.debug(this, "#trackPlay() > Tracking a PLAY event.");

    // Clearing the pause flag alone may not send play: a pending seek or buffer still holds
    // playback until it completes.
    _isPaused = false;

    _resumePlaybackIfPossible();
  }

  @Override
  public synchronized void trackPause() {
    if (!_checkCall("trackPause")) {
      return;
    }

    Logger.debug(this, "#trackPause() > Tracking a PAUSE event.");

    _heartbeat.pause();

    _isPaused = true;
  }

  @Override
  public synchronized void trackBufferStart() {
    if (!_checkCall("trackBufferStart")) {
      return;
    }

    Logger.debug(this, "#trackBufferStart() > Tracking a BUFFER_START event.");

    _heartbeat.bufferStart();

    _isBuffering = true;
  }

  @Override
  public synchronized void trackBufferComplete() {
    if (!_checkCall("trackBufferComplete")) {
      return;
    }

    Logger.debug(this, "#trackBufferComplete() > Tracking a BUFFER_COMPLETE event.");

    _isBuffering = false;

    // Example: buffering starts during a seek. When the buffer completes, _isSeeking is still
    // true, so play waits for trackSeekComplete.
    _resumePlaybackIfPossible();
  }

  @Override
  public synchronized void trackSeekStart() {
    if (!_checkCall("trackSeekStart")) {
      return;
    }

    Logger.debug(this, "#trackSeekStart() > Tracking a SEEK_START event.");


    _heartbeat.seekStart();

    // The seek also pauses the heartbeat but leaves _isPaused alone, so when the seek completes,
    // playback resumes only if the user had not paused.
    _heartbeat.pause();

    _isSeeking = true;
  }

  @Override
  public synchronized void trackSeekComplete() {
    if (!_checkCall("trackSeekComplete")) {
      return;
    }

    Logger.debug(this, "#trackSeekComplete() > Tracking a SEEK_COMPLETE event.");
    _heartbeat.seekComplete();

    _isSeeking = false;

    _resumePlaybackIfPossible();
  }

  @Override
  public synchronized void trackComplete() {
    if (!_checkCall("trackComplete")) {
      return;
    }

    Logger.debug(this, "#trackComplete() > Tracking a COMPLETE event.");

    // Only forwards completion; the session stays active until trackVideoUnload or the next load.
    _heartbeat.videoComplete();

  }

  /**
   * The two deprecated ad-break methods only log. They skip the guards and touch no state.
   */
  @Deprecated
  @Override
  public void trackAdBreakStart() {
    Logger.warn(this, "#trackAdBreakStart() > Deprecated.");
  }

  @Deprecated
  @Override
  public void trackAdBreakComplete() {
    Logger.debug(this, "#trackAdBreakComplete() > Deprecated.");
  }

  @Override
  public synchronized void trackAdStart() {
    if (!_checkCall("trackAdStart")) {
      return;
    }

    Logger.debug(this, "#trackAdStart() > Querying the player delegate.");
    VideoInfo videoInfo = _playerDelegate.getVideoInfo();
    if (!_inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {
      return;
    }

    AdBreakInfo adBreakInfo = _playerDelegate.getAdBreakInfo();
    if (!_inputDataSanitizer.sanitizeAdBreakInfo(adBreakInfo, false)) {
      return;
    }

    // A missing or NaN break start time falls back to the main video's playhead. For example, a
    // break reported as NaN at playhead 300 is recorded as starting at 300.
    if (adBreakInfo.startTime == null || adBreakInfo.startTime.isNaN()) {
      adBreakInfo.startTime = videoInfo.playhead;
    }

    AdInfo adInfo = _playerDelegate.getAdInfo();
    if (!_inputDataSanitizer.sanitizeAdInfo(adInfo, false)) {
      return;
    }

    Logger.debug(this, "#trackAdStart(adId=" + adInfo.id + ", name=" + adInfo.name
      + ", length=" + adInfo.length + ", playhead=" + adInfo.playhead
      + ", position=" + adInfo.position + ", cpm=" + adInfo.cpm + ")");

    // The ad open action is sent before the heartbeat's adStart, and play then resumes only if no
    // pause, seek or buffer is pending.
    _executeSiteCatalystOpenAd(videoInfo, adBreakInfo, adInfo);

    _heartbeat.adStart(adInfo, adBreakInfo);

    _resumePlaybackIfPossible();
  }

  @Override
  public synchronized void trackAdComplete() {
    if (!_checkCall("trackAdComplete")) {
      return;
    }

    Logger.debug(this, "#trackAdComplete() > Tracking an AD_COMPLETE event.");

    _heartbeat.adComplete();
    // Content playback resumes after the ad under the same three-flag rule as the other resume
    // points.
    _resumePlaybackIfPossible();
  }

  @Override
  public synchronized void trackChapterStart() {
    if (!_checkCall("trackChapterStart")) {
      return;
    }

    Logger.debug(this, "#trackChapterStart() > Querying the player delegate.");
    ChapterInfo chapterInfo = _playerDelegate.getChapterInfo();

    // A rejected chapter is not forwarded, so no chapter starts in the heartbeat.
    if (!_inputDataSanitizer.sanitizeChapterInfo(chapterInfo, false)) {
      return;
    }

    Logger.debug(this, "#trackChapterStart(name=" + chapterInfo.name
      + ", length=" + chapterInfo.length + ", position=" + chapterInfo.position
      + ", startTime=" + chapterInfo.startTime + ")");

    _heartbeat.chapterStart(chapterInfo);
  }

  @Override
  public synchronized void trackChapterComplete() {
    if (!_checkCall("trackChapterComplete")) {
      return;
    }

    Logger.debug(this, "#trackChapterComplete() > Tracking a CHAPTER_COMPLETE event.");

    _heartbeat.chapterComplete();
  }

  @Override
  public synchronized void trackBitrateChange() {
    if (!_checkCall("trackBitrateChange")) {
      return;
    }

    _heartbeat.bitrateChange();
  }

  @Override
  public synchronized void trackVideoPlayerError(final String errorId) {
    if (!_checkCall("trackVideoPlayerError")) {
      return;
    }

    Logger.debug(this, "#trackVideoPlayerError(errorId=" + errorId + ").");

    _heartbeat.trackError(ERROR_SOURCE_PLAYER, errorId);
  }

  @Override
  public synchronized void trackApplicationError(final String errorId) {
    if (!_checkCall("trackApplicationError")) {
      return;
    }
    Logger.debug(this, "#trackApplicationError(errorId=" + errorId + ").");

    _heartbeat.trackError(ERROR_SOURCE_APPLICATION, errorId);
  }

  /**
   * Guards run in a fixed order: error state, then destroyed, then no session. Because the error
   * check comes first, a destroyed instance calls onError once; that call stores _errorInfo, so
   * later guarded calls only log the stored error.
   */
  private Boolean _checkCall(final String methodName) {
    if (_errorInfo != null) {
      Logger.warn(this, "#" + methodName + "() > Unable to track: in ERROR state. "
        + "Message: " + _errorInfo.getMessage() + " | Details: " + _errorInfo.getDetails());
      return false;
    }

    if (_isDestroyed) {
      Logger.warn(this, "#" + methodName + "() > Unable to track: instance previously destroyed.");
      _executeErrorCallback("Illegal operation.", "Instance previously destroyed.");
      return false;
    }

    if (!_isTrackingSessionActive) {
      Logger.warn(this, "#" + methodName + "() > Unable to track: no active tracking session.");
      return false;
    }
    return true;
  }

  /**
   * Play is sent only when no pause, seek or buffer holds it. trackPlay, trackBufferComplete and
   * trackSeekComplete each clear their own flag before calling here, and the ad methods call here
   * after an ad starts or completes.
   */
  private void _resumePlaybackIfPossible() {
    if (!_isPaused && !_isSeeking && !_isBuffering) {
      _heartbeat.play();
    }
  }

  /**
   * The media name carries the video id rather than the display name. A null friendly name is sent
   * as an empty string so the key is always present.
   */
  private void _executeSiteCatalystOpen(final VideoInfo videoInfo) {
    Logger.debug(this, "#_executeSiteCatalystOpen(id=" + videoInfo.id + ", length=" + videoInfo.length
     + ", streamType=" + videoInfo.streamType + ", playerName=" + videoInfo.playerName + ")");

    Map<String, Object> contextData = new HashMap<String, Object>();
    contextData.put("a.contentType", SC_CONTENT_TYPE_VIDEO);
    contextData.put("a.media.name", videoInfo.id);
    contextData.put("a.media.friendlyName", videoInfo.name != null ? videoInfo.name : "");
    // longValue drops any fraction, so a length of 125.7 is sent as 125.
    contextData.put("a.media.length", videoInfo.length.longValue());
    contextData.put("a.media.playerName", videoInfo.playerName);
    contextData.put("a.media.channel", _configData.channel);


    // The view flag goes out as the string "true", not as a Boolean.
    contextData.put("a.media.view", String.valueOf(true));

    contextData.put("&&pev3", SC_CONTENT_TYPE_VIDEO);

    contextData.put("&&pe", _configData.__primetime ? SC_START_PRIMETIME : SC_START);

    // The action name is null; every value travels in the context map.
    Analytics.trackAction(null, contextData);
  }

  private void _executeSiteCatalystOpenAd(final VideoInfo videoInfo, final AdBreakInfo adBreakInfo, final AdInfo adInfo) {

    // The pod id joins a hash of the parent video id with the break position, so position 2 gives
    // the hash followed by "_2". Breaks at different positions in the same video therefore get
    // distinct pods.
    String podId = MD5.hash(videoInfo.id) + "_" + adBreakInfo.position;

    Logger.debug(this, "#_executeSiteCatalystOpenAd(id=" + adInfo.id
        + ", length=" + adInfo.length + ", playerName=" + adBreakInfo.playerName
        + ", parentId=" + videoInfo.id + ", podId=" + podId
        + ", parentPodPosition=" + adInfo.position + ", cpm=" + adInfo.cpm + ")");

    Map<String, Object> contextData = new HashMap<String, Object>();

    contextData.put("a.contentType", SC_CONTENT_TYPE_AD);
    contextData.put("a.media.name", videoInfo.id);
    contextData.put("a.media.channel", _configData.channel);

    contextData.put("a.media.ad.name", adInfo.id);
    contextData.put("a.media.ad.friendlyName", adInfo.name != null ? adInfo.name : "");
    contextData.put("a.media.ad.podFriendlyName", adBreakInfo.name != null ? adBreakInfo.name : "");
    // The same truncation applies as for content length; a null ad friendly name or pod name
    // becomes an empty string above.
    contextData.put("a.media.ad.length", adInfo.length.longValue());
    contextData.put("a.media.ad.playerName", adBreakInfo.playerName);
    contextData.put("a.media.ad.pod", podId);
    contextData.put("a.media.ad.podPosition", adInfo.position);
    contextData.put("a.media.ad.CPM", adInfo.cpm);
    contextData.put("a.media.ad.view", String.valueOf(true));

    contextData.put("&&pev3", SC_CONTENT_TYPE_AD);

    // The same __primetime flag that picks the content start code picks the ad start code.
    contextData.put("&&pe", _configData.__primetime ? SC_START_AD_PRIMETIME : SC_START_AD);

    Analytics.trackAction(null, contextData);
  }

  private void _resetInternalState() {
    Logger.debug(this, "#_resetInternalState() > Resetting internal state variables.");

    _errorInfo = null;
    _isTrackingSessionActive = false;
    _isPaused = true;
    _isSeeking = false;
    _isBuffering = false;
  }

  /**
   * The error is stored before the delegate is notified, so any guarded tracking call made from
   * inside onError is already refused by _checkCall.
   */
  private void _executeErrorCallback(final String message, final String details) {

    Logger.error(this, "#_executeErrorCallback(): " + message + " | " + details);

    _errorInfo = new ErrorInfo(message, details);

    _playerDelegate.onError(_errorInfo);
  }
}
