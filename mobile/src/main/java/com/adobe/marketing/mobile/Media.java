package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;
import com.adobe.primetime.va.simple.MediaHeartbeat;

import java.util.HashMap;
import java.util.Map;

/**
 * Media allows you to track streaming audio and video!
 */
public class Media {
    private static final String TAG = Media.class.getSimpleName();
    /**
     * Value returned by extensionVersion().
     */
    private static final String EXTENSION_VERSION = "1.0.1";

    private Media() { }

    /**
     * Registers the Media Extension.
     */
    public static void registerExtension() {
        // Failure is only logged, both through the callback and through the false result. Nothing
        // is thrown to the caller.
        boolean result = MobileCore.registerExtension(ACPMediaExtension.class, new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(ExtensionError extensionError) {
                MediaLogger.error(TAG, "Error registering ACPMedia extension. Error Code: %d, Error Name: %s", extensionError.getErrorCode(), extensionError.getErrorName());
            }
        });

        if (!result) {
            MediaLogger.error(TAG, "ACPMedia extension could not be registered.");
        }
        else {
            MediaLogger.debug(TAG, "Registered Media Extension.");
        }
    }

    /**
     * Dispatch an event to create a new Media tracker.
     * @param trackerCreatedCallback an {@code AdobeCallback<MediaTracker>} to be called upon Media Tracker creation
     *                               to tell you if the create tracker call was successful or not
     **/
    public static void createTracker(final AdobeCallback<MediaTracker> trackerCreatedCallback) {
        // A null config means no channel override.
        Media.createTracker(null, trackerCreatedCallback);
    }

    /**
     * Dispatch an event to create a new Media tracker.
     * @param trackerConfig a nullable {@code Map<String, String>} holding optional data about
     *                      channel name to be specified manually for this particular tracker instance
     * @param trackerCreatedCallback an {@code AdobeCallback<MediaTracker>} to be called upon Media Tracker creation
     *                               to tell you if the create tracker call was successful or not
     **/
    public static void createTracker(Map<String, String> trackerConfig, final AdobeCallback<MediaTracker> trackerCreatedCallback) {
        // Without a callback the created tracker could not be returned, so nothing is dispatched.
        if (trackerCreatedCallback == null) {
            MediaLogger.error(TAG, "AdobeCallback<MediaTracker> cannot be null.");
            return;
        }

        // Each tracker gets its own dispatcher instance.
        MediaTracker.createTracker(new MediaEventDispatcher(), trackerConfig, trackerCreatedCallback);
    }

    /**
     * Query the Extension Version for telemetry and troubleshooting.
     *
     * @return the version of the Media Extension
     */
    public static String extensionVersion() {
        return EXTENSION_VERSION;
    }

    /**
     * Creates a Media Data object used to track playback progress for a media object.
     * @param name the media object's human readable name
     * @param identifier the unique media object identifier
     * @param length the total length of the media stream in seconds
     * @param streamType a constant describing the type of stream which can be
     *                   Vod, Live, Linear, Podcast, Audiobook. Pass one of the available values from {@link MediaConstants.StreamType}
     * @param mediaType the media type which can be one of the MediaType enum values
     * @return an HashMap holding the configured media object
     */
    public static HashMap<String, Object> createMediaObject(final String name, final String identifier,
                                                            final Double length, final String streamType, final MediaType mediaType) {
        // Nulls are replaced rather than rejected: "" for strings, 0.0 for length and Video for
        // the type. streamType is stored as given and not checked against
        // MediaConstants.StreamType.
        HashMap<String, Object> mediaInfo = new HashMap<String, Object>();
        mediaInfo.put(EventDataKeys.Media.NAME, (name != null ? name : ""));
        mediaInfo.put(EventDataKeys.Media.ID, (identifier != null ? identifier : ""));
        mediaInfo.put(EventDataKeys.Media.LENGTH, (length != null ? length.doubleValue() : 0.0));
        mediaInfo.put(EventDataKeys.Media.STREAM_TYPE, (streamType != null ? streamType : ""));
        // Stored as the enum name, e.g. MediaType.Audio becomes "Audio".
        mediaInfo.put(EventDataKeys.Media.TYPE, (mediaType != null ? mediaType.toString() : MediaType.Video.toString()));

        return mediaInfo;
    }

    /**
     * Creates an Ad Break Object holding addition information for a media ad break.
     * @param name the name of the ad break as printed on an Ad manifest
     * @param position the ad break position to signal the number of an ad break within content.
     *                 E.g. first ad break, second ad break, etc
     * @param startTime the time in seconds indicating current playhead location on the media asset timeline.
     *                  The value must correspond to the media playhead location on the asset timeline
     * @return an HashMap holding the configured AdBreak object
     */
    public static HashMap<String, Object> createAdBreakObject(final String name, final Long position, final Double startTime) {
        // A null argument becomes "", 0 or 0.0, so a missing value cannot be told apart from a
        // real zero.
        HashMap<String, Object> adBreakInfo = new HashMap<String, Object>();
        adBreakInfo.put(EventDataKeys.Media.AD_BREAK_NAME, (name != null ? name : ""));
        // In the ternary the int 0 is promoted to long, so the position is boxed as a Long either
        // way.
        adBreakInfo.put(EventDataKeys.Media.AD_BREAK_POSITION, (position != null ? position.longValue() : 0));
        adBreakInfo.put(EventDataKeys.Media.AD_BREAK_START_TIME, (startTime != null ? startTime.doubleValue() : 0.0));

        return adBreakInfo;
    }

    /**
     * Creates an Ad Object holding information for an ad playback.
     * @param name the ad name as printed on an Ad manifest
     * @param identifier the ad unique ID
     * @param position the ad position, determines order of ad playback in relation to other ads in the Ad Break
     * @param length the media object total length in seconds
     * @return an HashMap holding the configured Ad object
     */
    public static HashMap<String, Object> createAdObject(final String name, final String identifier,
                                                         final Long position, final Double length) {
        // Same null-to-default rule as the other factories. Position is always stored as a Long.
        HashMap<String, Object> adInfo = new HashMap<String, Object>();
        adInfo.put(EventDataKeys.Media.AD_NAME, (name != null ? name : ""));
        adInfo.put(EventDataKeys.Media.AD_ID, (identifier != null ? identifier : ""));
        adInfo.put(EventDataKeys.Media.AD_POSITION, (position != null ? position.longValue() : 0));
        adInfo.put(EventDataKeys.Media.AD_LENGTH, (length != null ? length.doubleValue() : 0.0));

        return adInfo;
    }

    /**
     * Creates a Chapter Object holding information about media chapter.
     * @param name the chapter name as printed on a manifest
     * @param position the chapter position, determines order of chapter playback in relation to other chapters
     * @param length the chapter length in seconds
     * @param startTime the time to signify current playhead location within a specific chapter.
     *                 The value must correspond to playhead location on the asset timeline
     * @return an HashMap holding the configured Chapter object
     */
    public static HashMap<String, Object> createChapterObject(final String name, final Long position,
                                                              final Double length, final Double startTime) {
        // Null length and start time both become 0.0, and position becomes 0L.
        HashMap<String, Object> chapterInfo = new HashMap<String, Object>();
        chapterInfo.put(EventDataKeys.Media.CHAPTER_NAME, (name != null ? name : ""));
        chapterInfo.put(EventDataKeys.Media.CHAPTER_POSITION, (position != null ? position.longValue() : 0));
        chapterInfo.put(EventDataKeys.Media.CHAPTER_LENGTH, (length != null ? length.doubleValue() : 0.0));
        chapterInfo.put(EventDataKeys.Media.CHAPTER_START_TIME, (startTime != null ? startTime.doubleValue() : 0.0));

        return chapterInfo;
    }

    /**
     * Creates a Media Quality of Experience (QoE) Object holding information about quality of service.
     * @param bitRate the size of media object portion downloaded in bps
     * @param startupTime the time in seconds required to load and start playing the media object. Time elapsed between
     *                    Play request and Play start.
     * @param fps the number of frames streamed per second
     * @param droppedFrames the number of frames that failed to reach video decoder.
     * @return an HashMap holding the configured QoE object
     */
    public static HashMap<String, Object> createQoEObject(final Long bitRate, final Double startupTime,
                                                          final Double fps, final Long droppedFrames) {
        // Every field defaults to zero. Bitrate and dropped frames are stored as Long, while
        // startup time and fps are stored as Double.
        HashMap<String, Object> qoeInfo = new HashMap<String, Object>();
        qoeInfo.put(EventDataKeys.Media.QOE_BITRATE, (bitRate != null ? bitRate.longValue() : 0));
        qoeInfo.put(EventDataKeys.Media.QOE_STARTUP_TIME, (startupTime != null ? startupTime.doubleValue() : 0.0));
        qoeInfo.put(EventDataKeys.Media.QOE_FPS, (fps != null ? fps.doubleValue() : 0.0));
        qoeInfo.put(EventDataKeys.Media.QOE_DROPPED_FRAMES, (droppedFrames != null ? droppedFrames.longValue(): 0));

        return qoeInfo;
    }

    /**
     * Determines the type of Media to track. (Video, Audio, etc)
     *
     */
    public enum MediaType {
        /**
         * The name() text of these constants is what is stored under media.type.
         */
        Video,
        Audio
    }

    /**
     * Tracking Event Types.
     */
    public enum Event {
        /**
         * Each constant wraps the matching MediaHeartbeat event; getCoreType() performs the
         * conversion.
         */
        AdBreakStart (MediaHeartbeat.Event.AdBreakStart),
        AdBreakComplete (MediaHeartbeat.Event.AdBreakComplete),
        AdStart (MediaHeartbeat.Event.AdStart),
        AdComplete (MediaHeartbeat.Event.AdComplete),
        AdSkip (MediaHeartbeat.Event.AdSkip),
        ChapterStart (MediaHeartbeat.Event.ChapterStart),
        ChapterComplete (MediaHeartbeat.Event.ChapterComplete),
        ChapterSkip (MediaHeartbeat.Event.ChapterSkip),
        SeekStart (MediaHeartbeat.Event.SeekStart),
        SeekComplete (MediaHeartbeat.Event.SeekComplete),
        BufferStart (MediaHeartbeat.Event.BufferStart),
        BufferComplete (MediaHeartbeat.Event.BufferComplete),
        BitrateChange (MediaHeartbeat.Event.BitrateChange);

        private MediaHeartbeat.Event coreType;

        Event(MediaHeartbeat.Event coreType) {
            this.coreType = coreType;
        }

        /**
         * Package private method used for conversion to tracker event type;
         *
         * @return the coreType
         */
        MediaHeartbeat.Event getCoreType() {
            return coreType;
        }
    }
}
