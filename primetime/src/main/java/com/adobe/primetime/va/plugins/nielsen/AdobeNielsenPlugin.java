/*
 * Bridges player, heartbeat, analytics and clock events from the plugin manager to a static AppSdk
 * measurement instance. Behaviours registered in bootstrap route those events to the _cmd*
 * callbacks. The callbacks update shared playback flags (paused, seeking, buffering, ad break,
 * started, completed) and compute a playhead, then decide whether to start, stop or end
 * measurement. Those decisions go through callNielsenCommand into a per-video CommandQueue.
 * onConfigLoaded resumes that queue once the remote settings report support, so SDK calls made
 * before then wait. A video load resets state and requests settings; unload, complete, idle start,
 * track error and heartbeat error end the stream.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Trigger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPluginConfig;
import com.adobe.primetime.core.plugin.ParamMapping;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.core.radio.Command;
import com.adobe.primetime.core.radio.CommandQueue;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.nielsen.dtm.AdobeNielsenDTMSettings;
import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AdobeNielsenPlugin extends BasePlugin implements IAppNotifier,
		AdobeNielsenDTMSettings.NielsenDTMSettingsDelegate {

	/**
	 * Plugin name passed to the base class; resetTimer and resumeTimer also use it as the clock
	 * timer name.
	 */
	private static final String ADOBE_NIELSEN_PLUGIN = "adobe-nielsen";

	// Plugin references
	private static final String PLAYER_PLUGIN = "player";
	private static final String ADOBE_HEARTBEAT_PLUGIN = "adobe-heartbeat";
	private static final String ADOBE_ANALYTICS_PLUGIN = "adobe-analytics";

	// Event names
	private static final String ERROR = "error";
	private static final String VIDEO_LOAD = "video_load";
	private static final String VIDEO_UNLOAD = "video_unload";
	private static final String VIDEO_START = "video_start";
	private static final String VIDEO_COMPLETE = "video_complete";
	private static final String VIDEO_IDLE_START = "video_idle_start";
	private static final String PLAY = "play";
	private static final String PAUSE = "pause";
	private static final String AD_START = "ad_start";
	private static final String AD_COMPLETE = "ad_complete";
	private static final String BUFFER_START = "buffer_start";
	private static final String BUFFER_COMPLETE = "buffer_complete";
	private static final String SEEK_START = "seek_start";
	private static final String SEEK_COMPLETE = "seek_complete";
	private static final String TIMED_METADATA = "timed_metadata";
	private static final String TRACK_ERROR = "track_error";

	private static final String CLOCK_SERVICE = "service.clock";
	
	/**
	 * Clock event that drives _onTick through handleNielsenTimerTick; its prefix matches the timer
	 * name given in resetTimer.
	 */
	private static final String NIELSEN_CLOCK_TICK = "adobe-nielsen.tick";

	// Hash keys
	private static final String KEY_EVENT_DATA = "_eventData";
	private static final String KEY_NAME = "name";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_RESET = "reset";

	// Command names
	private static final String CMD_CREATE = "create";
	private static final String CMD_RESUME = "resume";
	
	// Nielsen app context
	private static final String NIELSEN_CONTEXT = "meta";
	/**
	 * Keys of the context map built by setUpContextData and served by the data resolver under the
	 * meta key.
	 */
	private static final String CLIENT_ID = "a.nielsen.clientid";
	private static final String VCID = "a.nielsen.vcid";
	private static final String PROGRAM = "a.nielsen.program";
	private static final String CONTENT_TYPE = "a.nielsen.ctype";
	private static final String APP_ID = "a.nielsen.appid";
	private static final String SEGMENT_A = "a.nielsen.sega";
	private static final String SEGMENT_B = "a.nielsen.segb";
	private static final String SEGMENT_C = "a.nielsen.segc";
	private static final String AD_MODEL = "a.nielsen.admodel";
	private static final String ACC_METHOD = "a.nielsen.accmethod";
	
	// Nielsen stream type
	private static final String ASSET_TYPE_VOD = "vod";
	private static final String ASSET_TYPE_LIVE = "live";
	private static final String ASSET_TYPE_LINEAR = "linear";

	/**
	 * Clock interval for the timer create command; configure resets _interval to this value.
	 */
	private static final double DEFAULT_INTERVAL = 1.0;
	
	/**
	 * Window in the same units as the player playhead and video length; setPlayhead flags playback
	 * as near the end when the gap to the length is within it.
	 */
	private static final double CONTENT_END_PLAYHEAD_OFFSET = 3.0; // close to the end of content

	// Nielsen
	private static AppSdk _nielsenAppSDK = null;

	// AdobePrimetimeCore engine
	private ErrorInfo _errorInfo;
	private AdobeNielsenPluginDelegate _delegate;
	private AdobeNielsenPluginConfig _config;
	private AdobeNielsenDTMSettings _settings;
	
	// Command Queue
	private CommandQueue _queuedNielsenCommands;

	/**
	 * Timer interval sent with the clock create command; it is set only in configure.
	 */
	private double _interval;
	/**
	 * Last computed position for SET_PLAYHEAD: elapsed ad seconds, epoch seconds for live or
	 * linear streams, or the truncated content playhead otherwise.
	 */
	private long _playhead = 0;

	/**
	 * String copies of analytics and player identifiers (rsid, mid, vsid, videoId, videoLength,
	 * adId, adLength), gathered on video and ad start and merged into metadata;
	 * restartNielsenPlugin clears it.
	 */
	Map<String, String> _aaData = null;
	
	/**
	 * Context map served under the meta key; it is rebuilt on a video load only when an AppSdk
	 * instance exists.
	 */
	Map<String, Object> _contextData = null;


	// Nielsen
	private Boolean _playbackCloseToContentEnd = false;
	/**
	 * True from the first beginTracking of a stream until endTracking; PLAY is queued only while
	 * this is false.
	 */
	private Boolean _nielsenStarted = false;
	private Boolean _nielsenPaused = false;
	/**
	 * Records that pauseIfNeeded has reset the clock timer, so resumeIfNeeded resumes the timer
	 * only once.
	 */
	private Boolean _nielsenTimerPaused = false;
	/**
	 * Makes endTracking run once per stream; beginTracking clears it again.
	 */
	private Boolean _nielsenCompleted = false;
	/**
	 * Set once END has been queued for the content. After that, content begins and content
	 * playhead updates are skipped while ad tracking still runs.
	 */
	private Boolean _nielsenContentCompleted = false;

	// Playback and Interaction
	private Boolean _playbackPaused = false;
	private Boolean _playbackSeeking = false;
	private Boolean _playbackBuffering = false;
	/**
	 * True while ads play; _onTick and _cmdAdComplete clear it when the player reports content
	 * again.
	 */
	private Boolean _playbackPlayingAdBreak = false;

	// Config
	private Boolean _configLoaded = false;
	
	// Ad
	private long _adStartTS = 0;
	/**
	 * Wall-clock ms when the current ad pause began; 0 means no pause is in progress.
	 */
	private long _adPausedStartTS = 0;
	/**
	 * Total ms the current ad spent paused, subtracted from the ad playhead in setPlayhead.
	 */
	private long _adPausedTime = 0;
	
	/**
	 * Whether content metadata was sent for this stream; when false, beginTracking sends it ahead
	 * of the first ad metadata.
	 */
	private Boolean _contentMetadataLoaded = false;
	
	/**
	 * Set by the first play. Until then, resumeIfNeeded begins tracking regardless of pause state,
	 * and _cmdAdStart does not begin ad tracking itself.
	 */
	private Boolean _firstPlay = false;

	/**
	 * Device values read when the SDK is first set up; the shown code uses them only in the setup
	 * log message.
	 */
	private static String nuid = "unknown";
	private static String idfa = "unknown";
	private static String sdkVersion = "0.0";
	
	// Constructor
	//--------------------------------------------------------------------------

	public AdobeNielsenPlugin(AdobeNielsenPluginDelegate delegate)
	{
		super(ADOBE_NIELSEN_PLUGIN);

		_delegate = delegate;
		_errorInfo = null;
		// Clears the static SDK reference shared by all instances, so the next video load fetches
		// it again in setupNielsen.
		_nielsenAppSDK = null;

		// Installs _dataResolver, which reads _contextData when a request arrives rather than
		// capturing it now.
		_setupDataResolver();
	}
	
	/**
	 * Validates and stores the config, throwing Error rather than Exception on null, on a config
	 * of another type, or on a null or empty configKey. _config and logging are already applied
	 * when the configKey check fails.
	 */
	@Override
	public void configure(IPluginConfig pluginConfig) {
		
		if (pluginConfig == null) {
			throw new Error("Reference to the configuration data cannot be NULL.");
		}
		
		if (!AdobeNielsenPluginConfig.class.isInstance(pluginConfig)) {
			throw new Error("Expected config data to be instance of AdobeNielsenPluginConfig");
		}
		
		this._config = (AdobeNielsenPluginConfig)pluginConfig;
		
		if (this._config.debugLogging) {
			this._logger.enable();
		} else {
			this._logger.disable();
		}
		
		_interval = DEFAULT_INTERVAL;
		
		if (this._config.configKey == null || this._config.configKey.isEmpty()) {
			throw new Error("configKey setting cannot be null or empty.");
		}
		
	}
	
	/**
	 * Loads OCR metadata into Nielsen measurement.
	 *
	 * @param metadata the metadata to send to the Nielsen App SDK
	 */
	public void loadMetadata(Map <String,Object> metadata){
		// Queues OCR metadata only when a valid SDK exists; when the queued command runs, it also
		// requires _settings.isOCRSupported.
		if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
			callNielsenCommand(NielsenCommand.LOAD_OCR_METADATA, AdobeNielsenAPI.buildJSONString(metadata));
		}
	}

	// Core Commands
	//--------------------------------------------------------------------------

	private ICallback _cmdVideoLoad = new ICallback() {
		public Object call(Object data) {

			_logger.debug(_logTag,"#_cmdVideoLoad()");
					
			// In the error state this returns early, so _errorInfo is not cleared here; the unload
			// handler clears it in that case.
			if (!_canProcess()) {return null;}
			
			restartNielsenPlugin();
			_contentMetadataLoaded = false;
			// The queue is replaced before setupNielsen runs, because addNielsenCommand discards
			// commands while the queue is null and would lose the DISABLE_API queued there.
			AdobeNielsenPlugin.this._queuedNielsenCommands = new CommandQueue(true);
									
			setupNielsen();
			
			// Restarts the settings request; the new queue is not resumed until onConfigLoaded
			// reports support.
			requestDTMConfig();

			// Must follow setupNielsen, because the context map is built only when _nielsenAppSDK
			// is set.
			setUpContextData();
			
			return null;
		}
	};

	private ICallback _cmdVideoUnload = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdVideoUnload()");

			// When an earlier error blocks processing, unload clears _errorInfo so the next video
			// load can proceed, and drops the pending settings request.
			if (!_canProcess()) {
				_errorInfo = null;
				cancelDTMConfigRequest();
				return null;
			}
			
			// If settings have not loaded, the queued commands are cancelled and no end is issued.
			if (!_configLoaded) {
				if (_queuedNielsenCommands != null) {
					_queuedNielsenCommands.cancelAllCommands();
					_queuedNielsenCommands = null;
				}
				cancelDTMConfigRequest();
				return null;
			}
			
			// Issue Nielsen end stream
			setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
			// Preceded by setPlayhead, which updates _playhead and the near-end flag from the last
			// player values before the stream is ended.
			endTracking();

			return null;
		}
	};
	
	private final ICallback _cmdVideoStart = new ICallback() {
		public Object call (Object data) {

			_logger.debug(_logTag,"#_cmdVideoStart()");
			
			if (!_canProcess()) {return null;}

			// Resumes the clock timer with reset, so ticks begin for this video.
			resumeTimer();

			// Copies the mapped analytics, heartbeat and player values into _aaData as strings for
			// later metadata; absent values leave earlier entries unchanged.
			if(data != null){
				HashMap<String,Object> callbackData = (HashMap<String,Object>)data;

				Object rsid = callbackData.get("rsid");
				Object mid = callbackData.get("mid");
				Object vsid = callbackData.get("sessionId");
				Object videoId = callbackData.get("videoId");
				Object videoLength = callbackData.get("videoLength");
				
				if(_aaData == null){
					_aaData = new HashMap<String,String>();
				}

				if(rsid != null){
					_aaData.put("rsid", rsid.toString());
				}

				if(mid != null){
					_aaData.put("mid",mid.toString());
				}

				if(vsid != null){
					_aaData.put("vsid", vsid.toString());
				}

				if(videoId != null){
					_aaData.put("videoId", videoId.toString());
				}

				if(videoLength != null){
					_aaData.put("videoLength", videoLength.toString());
				}

			}

			return null;
		}
	};
	
	private ICallback _cmdVideoComplete = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdVideoComplete()");

			if (!_canProcess()) {return null;}
			
			// Issue Nielsen end stream
			setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
			endTracking();

			return null;
		}
	};
	
	private ICallback _cmdVideoIdleStart = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdVideoIdleStart()");

			if (!_canProcess()) {return null;}
			
			// Issue Nielsen end stream
			endTracking();
			// After ending, state is reset so a later play starts a new stream; this also clears
			// _errorInfo.
			restartNielsenPlugin();

			return null;
		}	
	};
	
	private ICallback _cmdPlay = new ICallback() {
		public Object call(Object data) {

			_logger.debug(_logTag,"#_cmdPlay()");
			
			if (!_canProcess()) {return null;}
			
			// Cleared before resumeIfNeeded, whose checks require _playbackPaused to be false.
			_playbackPaused = false;

			resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), true);
			
			// Set after resuming, so the very first play takes the !_firstPlay branch of
			// resumeIfNeeded and begins tracking even though nothing was paused.
			_firstPlay = true;
			
			return null;
		}
	};
	
	private ICallback _cmdPause = new ICallback() {
		public Object call(Object data) {

			_logger.debug(_logTag,"#_cmdPause()");
			
			if (!_canProcess()) {return null;}
			
			// Runs before _playbackPaused is set, since pauseIfNeeded skips all its steps once
			// that flag is true.
			pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data), true);
			
			_playbackPaused = true;
			
			return null;
		}
	};
	
	private ICallback _cmdAdStart = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdAdStart()");
			
			if (!_canProcess()) {return null;}
			
			// The ad clock starts here in wall-clock ms and the pause totals reset, so setPlayhead
			// measures the ad playhead from this moment.
			_adStartTS = Calendar.getInstance().getTimeInMillis();
			_adPausedTime = 0;
			_adPausedStartTS = 0;
			
			if(data != null){
				
				HashMap<String,Object> callbackData = (HashMap<String,Object>)data;
				
				Object adId = callbackData.get("adId");
				Object adLength = callbackData.get("adLength");
				
				if(_aaData == null){
					_aaData = new HashMap<String,String>();
				}
				
				if(adId != null){
					_aaData.put("adId", adId.toString());
				}
				
				if(adLength != null){
					_aaData.put("adLength", adLength.toString());
				}
			}
			
			// Before the first play, ad tracking is not begun here; the play handler begins it.
			// Passing _adStartTS as the time makes the first ad playhead (start − start − 0)/1000
			// = 0.
			if (_firstPlay) {
				beginTracking(true, getVideoHead(data), getStreamType(data), _adStartTS);
			}
			
			// Uses the previous ad-break flag. On the first ad of a break it is still false, so a
			// content playhead is computed and sent; for later ads in the same break, the elapsed
			// ad time is used.
			setPlayhead(getVideoHead(data), _playbackPlayingAdBreak, getStreamType(data), null);
			setNielsenPlayheadPosition(_playbackPlayingAdBreak);

			_playbackPlayingAdBreak = true;
			
			return null;
		}
	};
	
	private ICallback _cmdAdComplete = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdAdComplete()");

			if (!_canProcess()) {return null;}
			
			// Computes the elapsed time of the finished ad and sends it as an ad position.
			setPlayhead(getVideoHead(data), true, getStreamType(data), null);
			setNielsenPlayheadPosition(true);

			// Switches back to content only when the player reports isInAdBreak false, so between
			// ads of one break tracking stays on ads.
			if (_playbackPlayingAdBreak && !getIsInAdBreak(data)) {
				beginTracking(false, getVideoHead(data), getStreamType(data), null);
				_playbackPlayingAdBreak = false;
			}

			// Pause totals reset for the next ad; _adStartTS is left for _cmdAdStart to overwrite.
			_adPausedTime = 0;
			_adPausedStartTS = 0;
			
			return null;
		}	
	};
	
	private ICallback _cmdSeekStart = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdSeekStart()");

			if (!_canProcess()) {return null;}
			
			// shouldPauseNielsen is false, so a seek only resets the timer and marks an ad pause
			// start, and no STOP is queued. The seeking flag is set afterwards because
			// pauseIfNeeded skips its steps while seeking.
			if (!_playbackSeeking) {
				// Only process once
				pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data), false);				
				_playbackSeeking = true;
			}
			
			return null;
		}	
	};
	
	private ICallback _cmdSeekComplete = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdSeekComplete()");
			
			if (!_canProcess()) {return null;}
			
			// Cleared first so the seeking checks in resumeIfNeeded pass. Since a seek alone never
			// pauses measurement, the begin branch runs only after an earlier pause or before the
			// first play.
			_playbackSeeking = false;

			// Resume Nielsen reporting
			resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), true);

			return null;
		}	
	};
	
	private ICallback _cmdBufferStart = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_cmdBufferStart()");
			
			if (!_canProcess()) {return null;}
			
			// Buffering before measurement started is ignored, so the matching buffer complete
			// also does nothing.
			if (_nielsenStarted) {
				pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data), true);
				// Set after pauseIfNeeded, so that call still sees buffering as false and resets
				// the timer.
				_playbackBuffering = true;
			}

			return null;
		}	
	};
	
	private ICallback _cmdBufferComplete = new ICallback() {
		public Object call(Object data) {

			_logger.debug(_logTag,"#_cmdBufferComplete()");
						
			if (!_canProcess()) {return null;}
			
			_logger.debug(_logTag,"#_cmdBufferComplete(), recover from buffer stop.");
			
			// Resumes only a buffer that buffer start recorded; the flag is cleared first so the
			// checks in resumeIfNeeded pass.
			if (_nielsenStarted && _playbackBuffering) {
				_playbackBuffering = false;
				resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), true);
			}

			return null;
		}
	};
	
	private ICallback _cmdTimedMetadata = new ICallback() {
		public Object call(Object data) {

			_logger.debug(_logTag,"#_cmdTimedMetadata()");

			if (!_canProcess()) {return null;}
			
			if ( data != null ) {
				Map callbackData = (HashMap)data;
				if (callbackData != null) {

					// Only a non-empty String payload under _eventData is forwarded, and other
					// types are ignored. When the queued SEND_ID3 runs, it also requires
					// _settings.isMTVRSupported.
					Object timedMetadataObject = callbackData.get(KEY_EVENT_DATA);
					if ( timedMetadataObject instanceof String ) {
												
						String timedMetadataString = (String)timedMetadataObject;
						
						if (timedMetadataString == null || timedMetadataString.isEmpty()) {
							
							_logger.debug(_logTag, "#onTimedMetadata: ID3 with Nielsen tracking data NOT found: " + timedMetadataString + ")");

						} else {
							
							_logger.debug(_logTag, "#onTimedMetadata: ID3 with Nielsen tracking data found: " + timedMetadataString + ")");
							callNielsenCommand(NielsenCommand.SEND_ID3, timedMetadataString);
							
						}
						
					}
				}
			}
			
			return null;
		}
	};
	
	private ICallback _onTick = new ICallback() {
		public Object call(Object data) {
			
			if (!_canProcess()) {return null;}
			
			// Ticks are processed only when player data and an SDK instance are present.
			if (data != null && _nielsenAppSDK != null) {
				Double playhead = getVideoHead(data);
				Boolean isInAd = getIsInAd(data);
				String streamType = getStreamType(data);
				
				// Detects the return from ads to content by comparing the stored ad-break flag
				// with the player's isInAd, then begins content tracking.
				if (_playbackPlayingAdBreak && !isInAd) {
					_logger.debug(_logTag,"#Switch to content from ad. Playhead: " + _playhead);
					beginTracking(false, playhead, streamType, null);
					_playbackPlayingAdBreak = false;
				} else {
					// update playhead
					setPlayhead(playhead, _playbackPlayingAdBreak, streamType, null);
					// Otherwise the playhead is computed and sent according to the stored ad-break
					// flag, not the player's isInAd.
					setNielsenPlayheadPosition(_playbackPlayingAdBreak);
				}
			}
			
			return null;
		}
	};
	
	private ICallback _onError = new ICallback() {
		public Object call(Object data) {
			
			_logger.debug(_logTag,"#_onError()");

			if (!_canProcess()) {return null;}
			
			// Issue Nielsen end stream
			setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
			// Preceded by setPlayhead so _playhead reflects the player state at the error before
			// the stream ends.
			endTracking();

			return null;
		}
	};
	
	private ICallback _cmdHeartbeatPluginError = new ICallback() {
		public Object call(Object param) {

			if (!_canProcess()) {return null;}
			
			// Ends tracking only for a started stream whose settings have loaded.
			if (_nielsenAppSDK != null && _configLoaded && _nielsenStarted) {
				endTracking();
			}

			// Create error info to return to library consumer
			_errorInfo = new ErrorInfo("Internal error", "HeartbeatPlugin is in ERROR state.");

			// With _errorInfo set, _canProcess returns false, so every handler returns early until
			// a video unload clears it. The error is also emitted as an event and passed to the
			// delegate.
			_trigger(ERROR, _errorInfo);
			
			if (_delegate != null) {
				_delegate.onError(_errorInfo);
			}
			
			return null;
		}
	};
	
		/* ===============================================================================================================
		 Boilerplate & Wiring
		===============================================================================================================*/
	@Override
	public void bootstrap(PluginManager pluginManager) {
		// Command and behaviour registration go through _pluginManager, so they follow
		// super.bootstrap; resetTimer then creates the clock timer with the current _interval.
		super.bootstrap(pluginManager);
		_registerCommands();
		_registerBehaviours();
		resetTimer();
	}

	@Override
	protected boolean _canProcess() {
		// An error recorded by the heartbeat error handler blocks processing before the base-class
		// checks run.
		if (this._errorInfo != null) {
			_logger.error(_logTag, "_canProcess() > Plugin in ERROR state.");
			return false;
		}
		return super._canProcess();
	}
	
	@Override
	public void disable(){
		// Pending commands are cancelled before the disable command is queued.
		if (this._queuedNielsenCommands != null) {
			this._queuedNielsenCommands.cancelAllCommands();
		}
		// The disable command runs at once, even before the config, and only then is the queue dropped.
		disableNielsenAPI(true);
		flushQueuedCommands();
		// With the queue dropped, addNielsenCommand discards later calls until the next video load
		// creates a new queue.
		this._queuedNielsenCommands = null;
		super.disable();
	}

	/* ===============================================================================================================
	 IAppNotifier methods
	===============================================================================================================*/
	@Override
	public void onAppSdkEvent(long sdkTime, int eventCode, String message) {
	}
	
	/* ===============================================================================================================
	 Data Resolver - used to augment the config data with information on request
	===============================================================================================================*/
	
	private void _setupDataResolver() {

		// Maps each resolvable key to a callback that reads the current value when asked.
		final Map<String, ICallback> fnMap = new HashMap<String, ICallback>();

		fnMap.put(NIELSEN_CONTEXT, new ICallback() {
			public Object call(Object param) {
				return _contextData;
			}
		});

		_dataResolver = new ICallback() {
			public Object call(Object param) {
				
				// The request is a list of keys. A null or empty list yields null, and unknown
				// keys appear in the result mapped to null; for example, [meta, x] gives {meta:
				// _contextData, x: null}.
				ArrayList<String> keys = (ArrayList<String>) param;
				
				if (keys == null || keys.size() == 0) { return null; }

				Map<String, Object> _result = new HashMap<String, Object>();
				Object value;
				
				for(String key : keys) {
					
					value = fnMap.containsKey(key) ? fnMap.get(key).call(this) : null;
					_result.put(key,value);
					
				}
				
				return _result;
			}
		};
	}

	/* ===============================================================================================================
	 Command registration
	===============================================================================================================*/
	private void _registerCommands() {
		
		// Each name binds a handler on the plugin manager; _registerBehaviours refers to the same
		// names, so the two lists must change together.
		_pluginManager.comply(this, "handleVideoLoad", _cmdVideoLoad);
		_pluginManager.comply(this, "handleVideoUnload", _cmdVideoUnload);
		_pluginManager.comply(this, "handleVideoStart", _cmdVideoStart);
		_pluginManager.comply(this, "handleVideoComplete", _cmdVideoComplete);
		_pluginManager.comply(this, "handleVideoIdleStart", _cmdVideoIdleStart);
		_pluginManager.comply(this, "handlePlay", _cmdPlay);
		_pluginManager.comply(this, "handlePause", _cmdPause);
		_pluginManager.comply(this, "handleAdStart", _cmdAdStart);
		_pluginManager.comply(this, "handleAdComplete", _cmdAdComplete);
		_pluginManager.comply(this, "handleSeekStart", _cmdSeekStart);
		_pluginManager.comply(this, "handleSeekComplete", _cmdSeekComplete);
		_pluginManager.comply(this, "handleBufferStart", _cmdBufferStart);
		_pluginManager.comply(this, "handleBufferComplete", _cmdBufferComplete);
		_pluginManager.comply(this, "handleTimedMetadata", _cmdTimedMetadata);
		_pluginManager.comply(this, "handleTrackError", _onError);
		_pluginManager.comply(this, "handleNielsenTimerTick", _onTick);
		_pluginManager.comply(this, "handleHeartbeatPluginError", _cmdHeartbeatPluginError);
	}
	
	private void _registerBehaviours() {
			
		// Nielsen commands from Core plugin
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_LOAD), 
												this, "handleVideoLoad", null);

		// Each ParamMapping copies a value from a plugin, such as the player's video.playhead,
		// into the handler data under the third name, which the getter helpers then read.
		ArrayList<ParamMapping> videoUnloadParams = new ArrayList<ParamMapping>();
		videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_UNLOAD), 
												this, "handleVideoUnload", videoUnloadParams);

		// The analytics and heartbeat values mapped here feed _aaData in _cmdVideoStart.
		ArrayList<ParamMapping> videoStartParams = new ArrayList<ParamMapping>();
		videoStartParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "rsid", "rsid"));
		videoStartParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "mid", "mid"));
		videoStartParams.add(new ParamMapping(ADOBE_HEARTBEAT_PLUGIN, "session_id", "sessionId"));
		videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.length", "videoLength"));
		videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.id", "videoId"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_START),
												this, "handleVideoStart", videoStartParams);
	
		ArrayList<ParamMapping> videoCompleteParams = new ArrayList<ParamMapping>();
		videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_COMPLETE), 
												this, "handleVideoComplete", videoCompleteParams);
		
		_pluginManager.registerBehaviour(new Trigger(ADOBE_HEARTBEAT_PLUGIN, VIDEO_IDLE_START), 
												this, "handleVideoIdleStart", null);
		
		ArrayList<ParamMapping> playParams = new ArrayList<ParamMapping>();
		playParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		playParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		playParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, PLAY), 
												this, "handlePlay", playParams);
		
		ArrayList<ParamMapping> videoPauseParams = new ArrayList<ParamMapping>();
		videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, PAUSE), 
												this, "handlePause", videoPauseParams);
		
		ArrayList<ParamMapping> adStartParams = new ArrayList<ParamMapping>();
		adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.id", "adId"));
		adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.length", "adLength"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, AD_START), 
												this, "handleAdStart", adStartParams);

		ArrayList<ParamMapping> adCompleteParams = new ArrayList<ParamMapping>();
		// Ad complete maps isInAdBreak instead of isInAd; getIsInAdBreak reads it.
		adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
		adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, AD_COMPLETE), 
												this, "handleAdComplete", adCompleteParams);
		
		ArrayList<ParamMapping> seekStartParams = new ArrayList<ParamMapping>();
		seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, SEEK_START), 
												this, "handleSeekStart", seekStartParams);
		
		ArrayList<ParamMapping> seekCompleteParams = new ArrayList<ParamMapping>();
		seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, SEEK_COMPLETE), 
												this, "handleSeekComplete", seekCompleteParams);
		
		ArrayList<ParamMapping> BufferStartParams = new ArrayList<ParamMapping>();
		BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, BUFFER_START), 
												this, "handleBufferStart", BufferStartParams);
		
		ArrayList<ParamMapping> BufferCompleteParams = new ArrayList<ParamMapping>();
		BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, BUFFER_COMPLETE), 
												this, "handleBufferComplete", BufferCompleteParams);
		
		// No mappings are passed; _cmdTimedMetadata reads its payload under _eventData.
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, TIMED_METADATA), 
												this, "handleTimedMetadata", null);
		
		ArrayList<ParamMapping> trackErrorParams = new ArrayList<ParamMapping>();
		trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		_pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, TRACK_ERROR), 
												this, "handleTrackError", trackErrorParams);
		
		ArrayList<ParamMapping> updatePlayheadParams = new ArrayList<ParamMapping>();
		updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
		updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
		updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
		// The clock tick maps the same player values, so _onTick can compute a playhead every
		// interval.
		_pluginManager.registerBehaviour(new Trigger(CLOCK_SERVICE, NIELSEN_CLOCK_TICK), 
												this, "handleNielsenTimerTick", updatePlayheadParams);

		_pluginManager.registerBehaviour(new Trigger(ADOBE_HEARTBEAT_PLUGIN, ERROR),
												this, "handleHeartbeatPluginError", null);
	}
	
	/* ===============================================================================================================
	 Private Methods
	===============================================================================================================*/
	
	private void resetTimer() {
		// Sends the clock create command with this plugin's name and interval. pauseIfNeeded and
		// endTracking call it when pausing or ending, and it pairs with resumeTimer.
		_logger.debug(_logTag, "resetTimer().");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_NAME, ADOBE_NIELSEN_PLUGIN);
		params.put(KEY_INTERVAL, _interval);
		_pluginManager.command(CLOCK_SERVICE, CMD_CREATE, params);
	}
	
	private void resumeTimer() {
		// Resumes the named timer with reset set to true.
		_logger.debug(_logTag, "resumeTimer().");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_NAME, ADOBE_NIELSEN_PLUGIN);
		params.put(KEY_RESET, true);
		_pluginManager.command(CLOCK_SERVICE, CMD_RESUME, params);
	}
	
	@Override
	protected void _teardown() {
		_pluginManager.off("*", null, null, this);
	}
	
	private void disableNielsenAPI(Boolean disable) {
		// Records the enabled state in the base-class field before queuing the API call; the call
		// is skipped when no SDK exists.
		_isEnabled = !disable;
		if (_nielsenAppSDK != null) {
			callNielsenCommand(NielsenCommand.DISABLE_API, disable);
		}
	}
	
	/* ===============================================================================================================
	 DTM Config settings
	===============================================================================================================*/
	public synchronized void onConfigLoaded() {

		// Called through the settings delegate once the config loads. The queue is resumed only
		// when isNielsenSupported; otherwise it is not resumed here.
		_logger.debug(_logTag, "#onConfigLoaded() > {Nielsen:" + _settings.isNielsenSupported 
							+ ", MTVR:" + _settings.isMTVRSupported 
							+ ", OCR:" + _settings.isOCRSupported 
							+ "}");

		_configLoaded = true;
		
		if (_settings.isNielsenSupported) {
			flushQueuedCommands();
		}
	}	
	
	public void onConfigError(String errorMessage) {
		
		// A settings failure disables the plugin, which queues the API disable and drops the
		// command queue.
		_logger.error(_logTag, "#onConfigError() > " + errorMessage);
		disable();
	}

	private void requestDTMConfig() {
		// Detaches any previous settings object first, so its callbacks no longer reach this
		// plugin through delegate.
		cancelDTMConfigRequest();
		_settings = new AdobeNielsenDTMSettings();
		_settings.delegate = this;
		// configKey was checked to be non-empty in configure.
		_settings.loadConfig(_config.configKey, _logger);
	}

	private void cancelDTMConfigRequest() {
		if (_settings != null) {
			_settings.delegate = null;
			_settings = null;
		}
		// Reset even when no request existed, so unload leaves the settings marked as not loaded.
		_configLoaded = false;
	}
	
	/* ===============================================================================================================
	 Nielsen Command Queue
	===============================================================================================================*/
	private void addNielsenCommand(ICallback callback, Object data) {

		// With no queue (before the first load, after disable, or after an unload without
		// settings), the command is discarded rather than run.
		if (_queuedNielsenCommands !=null) {
			Command cmd = new Command(callback, data);
			_queuedNielsenCommands.addCommand(cmd);
		}
	}
	
	private void flushQueuedCommands() {
		
		// Resuming lets the queue run the commands added so far, in the order callNielsenCommand
		// added them.
		if (_queuedNielsenCommands !=null) {
			_queuedNielsenCommands.resume();
		}
	}
	
	/* ===============================================================================================================
	 Nielsen Session Setup Methods
	===============================================================================================================*/
	private void setupNielsen() {

		// The SDK reference is static and fetched only while null; later loads reuse it.
		if (_nielsenAppSDK == null) {
			
			// ignore isEnable for first time setup
			_isEnabled = true;
			
			// set up Nielsen app sdk
			AdobeNielsenAPI.setNielsenAppNotifier(this);
			
			_nielsenAppSDK = AdobeNielsenAPI.getNielsenAppSDK();
			
			// On failure the method returns before reading device values; a non-null but invalid
			// instance stays stored, so later loads skip this block.
			if (_nielsenAppSDK==null || !_nielsenAppSDK.isValid()) {
				
				_logger.error(_logTag, "Failed to create a valid Nielsen App SDK framework");
				return;
			}
			
			nuid = _nielsenAppSDK.getNielsenId();
			idfa = _nielsenAppSDK.getDeviceId();
			sdkVersion = AppSdk.getMeterVersion();

			String msg = String.format("Device information: Nuid(%s) IDFA(%s) Version(%s) UserOptOut(%s)", nuid, idfa, sdkVersion, _nielsenAppSDK.userOptOutURLString());
			
			_logger.debug(_logTag, "Created Nielsen App SDK framework: " + msg);
		}

		// On later loads, a plugin that was disabled earlier queues DISABLE_API(true) again on the
		// new queue.
		if (!_isEnabled && _nielsenAppSDK != null) {
			callNielsenCommand(NielsenCommand.DISABLE_API, !_isEnabled);
		}
	}
	
	private void restartNielsenPlugin() {
		// Resets per-stream state; _cmdVideoLoad resets _contentMetadataLoaded, and
		// requestDTMConfig resets _configLoaded separately.
		_playhead = 0;
		_aaData = null;
		_contextData = null;
		_errorInfo = null;

		_nielsenPaused = false;
		_nielsenTimerPaused = false;
		
		_firstPlay = false;
		
		// Nielsen
		_nielsenStarted = false;
		_nielsenCompleted = false;
		_nielsenContentCompleted = false;

		// Playback and Interaction
		_playbackPaused = false;
		_playbackSeeking = false;
		_playbackBuffering = false;
		
		// Ad
		_adStartTS = 0;
		_adPausedStartTS = 0;
		_adPausedTime = 0;
	}

	private void setUpContextData() {

		// Built only when an SDK exists; otherwise _contextData keeps its value, which
		// restartNielsenPlugin left null.
		Map<String, Object> contextData = new HashMap<String, Object>();
		
		if (_nielsenAppSDK != null) {
			
			// Get default Nielsen app info values
			Map<String, Object> appInfo = AdobeNielsenAPI.getNielsenAppInfo();

			// Get custom Nielsen metadata values
			Map<String, Object> metadata = _delegate.getMetadataInfo();

			String key;
			String value;

			// App info supplies defaults, and the metadata loop runs later, so its entries replace
			// the same keys. Both vcid and subbrand map to the vcid key, and the map's iteration
			// order decides which of them wins.
			if (appInfo != null) {
				for(Map.Entry<String, Object> item : appInfo.entrySet())
				{
					key = item.getKey();
					// Null values become empty strings.
					value = item.getValue() == null ? "" : item.getValue().toString();

					if (key.equalsIgnoreCase("clientid") )
						contextData.put(CLIENT_ID, value );
					else if (key.equalsIgnoreCase("vcid") )
						contextData.put(VCID, value );
					else if (key.equalsIgnoreCase("subbrand") )
						contextData.put(VCID, value );
					else if (key.equalsIgnoreCase("appid") )
						contextData.put(APP_ID, value );
				}
			}

			if (metadata != null) {
				for(Map.Entry<String, Object> item : metadata.entrySet()) {

					key = item.getKey();
					value = item.getValue() == null ? "" : item.getValue().toString();

					// title and sega both fill segment A, with the entry that comes later in
					// iteration winning.
					if (key.equalsIgnoreCase("program")){
						contextData.put(PROGRAM, value);
					}else if (key.equalsIgnoreCase("title")) {
						contextData.put(SEGMENT_A, value);
					}else if (key.equalsIgnoreCase("sega")) {
						contextData.put(SEGMENT_A, value);
					} else if (key.equalsIgnoreCase("segb")) {
						contextData.put(SEGMENT_B, value);
					} else if (key.equalsIgnoreCase("segc")) {
						contextData.put(SEGMENT_C, value);
					} else if (key.equalsIgnoreCase("clientid")) {
						contextData.put(CLIENT_ID, value);
					} else if (key.equalsIgnoreCase("vcid")) {
						contextData.put(VCID, value);
					} else if (key.equalsIgnoreCase("subbrand")) {
						contextData.put(VCID, value);
					} else if (key.equalsIgnoreCase("adloadtype")) {
						contextData.put(AD_MODEL, value);
					}
				}
			}
			
			// These fixed values are added to every context map built here.
			contextData.put(CONTENT_TYPE, "VIDEO");
			contextData.put(ACC_METHOD, "1");
			
			_contextData = contextData;
		}
	}
	
	/* ===============================================================================================================
	 Nielsen Session Tracking Methods
	===============================================================================================================*/
	private void beginTracking(Boolean withAd, Double videoHead, String streamType, Long utcTime) {
		
		_logger.debug(_logTag, "Begin Nielsen Tracking withAd: " + withAd);

		// Content tracking is skipped once the content has ended; ad tracking may still begin
		// afterwards.
		if (withAd || !_nielsenContentCompleted) {
			
			if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
				
				// PLAY with the delegate's channel info is queued once per stream; later calls
				// only reload metadata and playhead.
				if (!_nielsenStarted) {
					callNielsenCommand(NielsenCommand.PLAY, AdobeNielsenAPI.buildJSONString(_delegate.getChannelInfo()));
				}
				
				_nielsenStarted = true;
				_nielsenCompleted = false;
				
				// Load content metadata first
				if (withAd && !_contentMetadataLoaded) {

					_logger.debug(_logTag, "Load content metadata first");
					loadNielsenMetadata(false);
				}
				
				loadNielsenMetadata(withAd);
				// Also set after ad metadata, since in that case the content metadata was sent
				// just before.
				_contentMetadataLoaded = true;
				
				// utcTime lets an ad start use its recorded timestamp; null means the current
				// time.
				setPlayhead(videoHead, withAd, streamType, utcTime);
				setNielsenPlayheadPosition(withAd);
			}
			
		}
	}
	
	private void pauseIfNeeded(Double videoHead, Boolean isInAd, String streamType, Boolean shouldPauseNielsen) {
	
		// Three independent steps: stop measurement after a final playhead, pause the clock timer,
		// and mark when an ad pause began. Each step is skipped while paused or seeking, which is
		// why callers set those flags only after calling.
		if (!_nielsenPaused && !_playbackPaused && !_playbackSeeking && shouldPauseNielsen) {
			setPlayhead(videoHead, isInAd, streamType, null);
			setNielsenPlayheadPosition(isInAd);
			stopTracking();
			_nielsenPaused = true;
		}
		
		// Buffering does not block the measurement stop but does block the timer step;
		// _nielsenTimerPaused keeps the timer reset from repeating.
		if (!_nielsenTimerPaused && !_playbackPaused && !_playbackSeeking && !_playbackBuffering) {
			resetTimer();
			_nielsenTimerPaused = true;
		}
		
		// Records wall-clock ms so resumeIfNeeded can add the pause length to _adPausedTime.
		if (isInAd && !_playbackBuffering && !_playbackPaused && !_playbackSeeking) {
			_adPausedStartTS = Calendar.getInstance().getTimeInMillis();
		}

	}
	
	private void resumeIfNeeded(Boolean ad, Double playhead, String streamType, Boolean shouldResumeNielsen) {
		
		// For example, a pause that began at 40,000 ms and resumes at 47,000 ms adds 7,000 ms,
		// which setPlayhead later subtracts from the ad playhead.
		if (ad && _adPausedStartTS > 0 && !_playbackBuffering && !_playbackPaused && !_playbackSeeking) {
			// resume ad
			_adPausedTime += Calendar.getInstance().getTimeInMillis() - _adPausedStartTS;
			_adPausedStartTS = 0;
		}
		
		// Begins tracking after a measurement pause, or regardless of state before the first play,
		// so the first play starts the stream.
		if ((_nielsenPaused && !_playbackPaused && !_playbackSeeking && shouldResumeNielsen) || !_firstPlay) {
			
			beginTracking(ad, playhead, streamType, null);
			_nielsenPaused = false;
		}
		
		// The timer resumes only when playback is not paused, seeking or buffering.
		if (_nielsenTimerPaused && !_playbackPaused && !_playbackSeeking && !_playbackBuffering) {
			resumeTimer();
			_nielsenTimerPaused = false;
		}
		
	}
	
	private void loadNielsenMetadata(Boolean withAd) {

		// Picks ad or content metadata from the delegate according to withAd.
		Map<String, Object> appMetadata = withAd ? _delegate.getAdMetadataInfo() : _delegate.getMetadataInfo();
		HashMap<String, Object> metadata = new HashMap<String, Object>();
		
		// A default type of ad or content is added only when the delegate returned a map with no
		// non-empty type.
		if (appMetadata != null) {
			String type = (String)appMetadata.get("type");
			if (type == null || type.length() == 0) {
				metadata.put("type", withAd ? "ad" : "content");
			}
		}
		
		// Analytics identifiers are added under reportSuite, adobeId and adobeVsid whenever they
		// are known.
		if (_aaData != null && _aaData.get("rsid") != null) {
			metadata.put("reportSuite", _aaData.get("rsid"));
		}
		
		if (_aaData != null && _aaData.get("mid") != null) {
			metadata.put("adobeId", _aaData.get("mid"));
		}
		
		if (_aaData != null && _aaData.get("vsid") != null) {
			metadata.put("adobeVsid", _aaData.get("vsid"));
		}
		
		if (appMetadata != null && appMetadata.size() > 0) {

			// Missing assetid and length are filled from _aaData by writing into the map the
			// delegate returned.
			if (withAd) {
				if (!appMetadata.containsKey("assetid") && _aaData != null && _aaData.get("adId") != null) {
					appMetadata.put("assetid", _aaData.get("adId"));
				}
				if (!appMetadata.containsKey("length") && _aaData != null && _aaData.get("adLength") != null) {
					appMetadata.put("length", _aaData.get("adLength"));
				}
				String adType = appMetadata.containsKey("type") ? (String)appMetadata.get("type") : null;
				// When an ad starts within the content-end window, the content is ended first, so
				// END is queued before this ad metadata.
				if (_playbackCloseToContentEnd) {
					contentCompleteNielsenTracking();
				}
			} else {
				if (!appMetadata.containsKey("assetid") && _aaData != null && _aaData.get("videoId") != null) {
					appMetadata.put("assetid", _aaData.get("videoId"));
				}
				if (!appMetadata.containsKey("length") && _aaData != null && _aaData.get("videoLength") != null) {
					appMetadata.put("length", _aaData.get("videoLength"));
				}
			}
			
			// Delegate values are copied last and override any identifier entries with the same
			// key.
			metadata.putAll(appMetadata);
		}
		
		// Sent even when the delegate returned null, in which case the map holds only the known
		// identifiers.
		callNielsenCommand(NielsenCommand.LOAD_METADATA, AdobeNielsenAPI.buildJSONString(metadata));
	}
	
	private void contentCompleteNielsenTracking() {
		
		_logger.debug(_logTag, "#contentCompleteNielsenTracking");
		
		// Sends a final content playhead and END once; setNielsenPlayheadPosition(false) still
		// sends here because _nielsenContentCompleted is set only afterwards.
		if (!_nielsenContentCompleted && _nielsenAppSDK != null) {
			setNielsenPlayheadPosition(false);
			callNielsenCommand(NielsenCommand.END, null);
			_nielsenContentCompleted = true;
		}
	}
	
	private void stopTracking() {
		
		_logger.debug(_logTag, "Stopping Nielsen Tracking");
		// Queues STOP; pauses use it, and it is also the first step of endTracking.
		if (_nielsenAppSDK != null) {
			callNielsenCommand(NielsenCommand.STOP, null);
		}
	}
	
	private void endTracking() {
		
		_logger.debug(_logTag, "End Nielsen Tracking, Nielsen completed: " + _nielsenCompleted);
		
		// Runs once per stream: STOP, a timer reset, and END unless the content already ended. The
		// flags are then reset so the next play starts a new stream with PLAY and content
		// metadata.
		if (!_nielsenCompleted) {
			stopTracking();
			resetTimer();
			if (_nielsenAppSDK != null && !_nielsenContentCompleted) {
				callNielsenCommand(NielsenCommand.END, null);
				_nielsenContentCompleted = true;
			}
			
			_nielsenStarted = false;
			_nielsenPaused = false;
			_nielsenTimerPaused = false;
			_nielsenCompleted = true;

			_contentMetadataLoaded = false;			
			_firstPlay = false;
		}
	}
	
	private void setPlayhead(Double playhead, Boolean isInAd, String streamType, Long utcTime) {

		// utcTime is in ms; null uses the current time.
		long currentUTCTime = utcTime != null ? utcTime : Calendar.getInstance().getTimeInMillis();
		
		// Ad case example: _adStartTS 10,000, current time 25,500 and paused 3,000 give (25,500 −
		// 10,000 − 3,000)/1000 = 12 with long division.
		if (isInAd) {
			// Calculate ad playhead
			if (_adStartTS <= 0) {
				// Starts the ad clock now if no ad start was recorded.
				_adStartTS = currentUTCTime;
			}
			
			_playhead = (currentUTCTime - _adStartTS - _adPausedTime)/1000;
			
		} else if (streamType != null && (streamType.equalsIgnoreCase(ASSET_TYPE_LINEAR) || streamType.equalsIgnoreCase(ASSET_TYPE_LIVE))) {
			// Live stream
			_playhead = currentUTCTime / 1000;
			
		} else {
			// Calculate Nielsen playhead
			_playhead = playhead.longValue();
			
			// The content case truncates the player playhead, so 123.9 becomes 123. Video length
			// comes from _aaData and is read with Double.parseDouble, which throws on non-numeric
			// text; a missing length counts as 0.
			double videoLength = _aaData != null && _aaData.get("videoLength") != null ? Double.parseDouble(_aaData.get("videoLength")): 0.0;
			
			// The last 3 seconds of the content
			if (videoLength > CONTENT_END_PLAYHEAD_OFFSET) {
				// Only lengths above the window update the flag. For example, length 600 and
				// playhead 598 give |598 − 600| = 2, so the flag becomes true, while 590 makes it
				// false; for shorter lengths the previous value stays.
				_playbackCloseToContentEnd = Math.abs(_playhead - videoLength) <= CONTENT_END_PLAYHEAD_OFFSET ? true : false;
			}
		}
	}
	
	private void setNielsenPlayheadPosition(boolean isInAd) {

		if (_nielsenAppSDK != null) {
			
			// Adjust Nielsen playhead accordingly
			_logger.debug(_logTag, "#setNielsenPlayheadPosition: " + _playhead);

			// Sends only after beginTracking has started the stream; ad positions go through,
			// while content positions stop once the content has ended.
			if (_nielsenStarted) {
				if (isInAd || (!isInAd && !_nielsenContentCompleted)) {
					// Don't set the content playhead once main content completed
					callNielsenCommand(NielsenCommand.SET_PLAYHEAD, _playhead);
				}
			}
		}
	}
	
	/* ===============================================================================================================
	 Data Helper Methods
	===============================================================================================================*/
	private String getStreamType(Object data) {
		// An absent stream type gives an empty string, which setPlayhead treats as on-demand
		// content.
		String streamType = "";
		if (data != null) {
			HashMap<String,Object> callbackData = (HashMap<String,Object>)data;
			if (callbackData.get("streamType") != null) {
				streamType = (String)callbackData.get("streamType");
			}
		}
		return streamType;
	}
	
	private Boolean getIsInAd(Object data) {
		// An absent value gives false; a present value must be a Boolean or the cast throws
		// ClassCastException.
		Boolean isInAd = false;
		if (data != null) {
			HashMap<String,Object> callbackData = (HashMap<String,Object>)data;
			if (callbackData.get("isInAd") != null) {
				isInAd = (Boolean)callbackData.get("isInAd");
			}
		}
		return isInAd;
	}
	
	private double getVideoHead(Object data) {
		// An absent value gives 0.0; a present value must be a Double or the cast throws
		// ClassCastException.
		double videoHead = 0.0;
		if (data != null) {
			HashMap<String,Object> callbackData = (HashMap<String,Object>)data;
			if (callbackData.get("videoHead") != null) {
				videoHead = (Double)callbackData.get("videoHead");
			}
		}
		return videoHead;
	}
	
	private Boolean getIsInAdBreak(Object data) {
		// An absent value gives false, so an ad complete with no mapping ends the break.
		Boolean isInAdBreak = false;
		if (data != null) {
			HashMap<String,Object> callbackData = (HashMap<String,Object>)data;
			if (callbackData.get("isInAdBreak") != null) {
				isInAdBreak = (Boolean)callbackData.get("isInAdBreak");
			}
		}
		return isInAdBreak;
	}
	
	/* ===============================================================================================================
	 Nielsen command methods
	===============================================================================================================*/
	private enum NielsenCommand {
		/**
		 * Operations that reach AppSdk only through the command queue; callNielsenCommand maps
		 * each value to its callback.
		 */
		PLAY,
		STOP,
		END,
		DISABLE_API,
		SET_PLAYHEAD,
		SEND_ID3,
		LOAD_METADATA,
		LOAD_OCR_METADATA
	}

	private void callNielsenCommand(NielsenCommand command, Object data) {
		_logger.debug(_logTag, "callNielsenCommand() > [" + command + ", " + data + "]");
		
		// Each case wraps the matching callback and argument in a Command; AppSdk is not called
		// here, only later when the queue runs the command.
		switch (command) {
			case PLAY:
				addNielsenCommand(_cmdNielsenPlay, data);
				break;
			case STOP:
				addNielsenCommand(_cmdNielsenStop, data);
				break;
			case END:
				addNielsenCommand(_cmdNielsenEnd, data);
				break;
			case DISABLE_API:
				addNielsenCommand(_cmdNielsenDisableApi, data);
				break;
			case SET_PLAYHEAD:
				addNielsenCommand(_cmdNielsenSetPlayhead, data);
				break;
			case SEND_ID3:
				addNielsenCommand(_cmdNielsenSendID3, data);
				break;
			case LOAD_METADATA:
				addNielsenCommand(_cmdNielsenLoadMetadata, data);
				break;
			case LOAD_OCR_METADATA:
				addNielsenCommand(_cmdNielsenLoadOCRMetadata, data);
				break;
			default:
				break;
		}
	}
	
	/* ===============================================================================================================
	 Nielsen command implementation
	===============================================================================================================*/
	private ICallback _cmdNielsenPlay =  new ICallback() {
		public Object call(Object data) {
			// Callbacks check the SDK again when they run, since they may run well after queuing;
			// data is the JSON string from buildJSONString.
			if (_nielsenAppSDK != null) {
				_nielsenAppSDK.play((String)data);
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenStop = new ICallback() {
		public Object call(Object data) {
			if (_nielsenAppSDK != null) {
				_nielsenAppSDK.stop();
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenEnd = new ICallback() {
		public Object call(Object param) {
			if (_nielsenAppSDK != null) {
				_nielsenAppSDK.end();
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenLoadMetadata = new ICallback() {
		public Object call(Object data) {
			if (_nielsenAppSDK != null) {
				_nielsenAppSDK.loadMetadata((String)data);
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenLoadOCRMetadata = new ICallback() {
		public Object call(Object data) {
			// Also checks _settings.isOCRSupported at run time, not when queued.
			if (_nielsenAppSDK != null && _settings.isOCRSupported && data != null && data instanceof String) {
				_nielsenAppSDK.loadMetadata((String)data);
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenSetPlayhead =  new ICallback() {
		public Object call(Object data) {
			if (_nielsenAppSDK != null) {
				// Data is the boxed long _playhead.
				_nielsenAppSDK.setPlayheadPosition((Long)data);
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenSendID3 = new ICallback() {
		public Object call(Object data) {
			// Requires _settings.isMTVRSupported, read when the command runs rather than when it
			// was queued.
			if (_nielsenAppSDK != null && _settings.isMTVRSupported && data != null && data instanceof String) {
				_nielsenAppSDK.sendID3((String)data);
			}
			return null;
		}
	};
	
	private ICallback _cmdNielsenDisableApi = new ICallback() {
		public Object call(Object data) {

			if (_nielsenAppSDK != null) {
				// Data is the Boolean passed by disableNielsenAPI or setupNielsen.
				_nielsenAppSDK.appDisableApi((Boolean)data);
			}
			return null;
		}
	};

}
