package com.adobe.marketing.mobile;

/**
 * Constant values used within the Adobe.Media extension
 */
public class MediaConstants {

    /**
     * Valid Stream Type values used within the Media Object definitions for the Media Stream Type field
     * These mapped strings are used by the Media SDK during tracking.
     */
    public static final class StreamType {

        /**
         * Constant holder only. These strings are meant for the streamType argument of
         * createMediaObject, which stores any string without checking it against this list.
         */
        private StreamType(){}

        /*
         Video on Demand stream type value.
         */
        public static final String VOD = "vod";

        /*
        Live stream type value.
        */
        public static final String LIVE = "live";

        /*
        Linear stream type value.
         */
        public static final String LINEAR = "linear";

        /*
        Podcast stream type value.
         */
        public static final String PODCAST = "podcast";

        /*
        Audiobook stream type value.
         */
        public static final String AUDIOBOOK = "audiobook";

        /*
        Audio stream type value. Not to be confused with vod which is meant for video.
         */
        public static final String AOD = "aod";
    }

    /**
     * Advertising Metadata Keys.
     * Can be used to map to pre-defined metadata values such as Advertiser or Campaign ID
     * located on a creative for instance.
     */
    public static final class AdMetadataKeys {
        /**
         * Keys for ad metadata, all under the "a.media.ad." prefix. Values are passed as strings.
         */
        private AdMetadataKeys(){}

        /**
         * The advertiser’s name.
         */
        public static final String ADVERTISER = "a.media.ad.advertiser";
        /**
         * The ad campaign ID.
         */
        public static final String CAMPAIGN_ID = "a.media.ad.campaign";
        /**
         * The creative’s ID.
         */
        public static final String CREATIVE_ID = "a.media.ad.creative";
        /**
         * The placement ID.
         */
        public static final String PLACEMENT_ID = "a.media.ad.placement";
        /**
         * The site ID.
         */
        public static final String SITE_ID = "a.media.ad.site";
        /**
         * A URL to the creative.
         */
        public static final String CREATIVE_URL = "a.media.ad.creativeURL";

    }

    /**
     * Audio Metadata Keys.
     * Can be used to pass along metadata such as the name of the station or publisher.
     */
    public static final class AudioMetadataKeys {
        /**
         * Keys for audio metadata. They share the "a.media." prefix with the video keys, so a key
         * here must not reuse a video key string.
         */
        private AudioMetadataKeys(){}
        /**
         * The name of the artist.
         */
        public static final String ARTIST = "a.media.artist";
        /**
         * The name of the album.
         */
        public static final String ALBUM = "a.media.album";
        /**
         * The name of the label.
         */
        public static final String LABEL = "a.media.label";
        /**
         * The name of the author.
         */
        public static final String AUTHOR = "a.media.author";
        /**
         * The name of the station.
         */
        public static final String STATION = "a.media.station";
        /**
         * The name of the publisher.
         */
        public static final String PUBLISHER = "a.media.publisher";
    }

    /**
     * Video Metadata Keys.
     * Can be used to map to pre-defined metadata values such as show or season.
     */
    public static final class VideoMetadataKeys {
        /**
         * SHOW_TYPE is "a.media.type". That is a metadata key, separate from
         * EventDataKeys.Media.TYPE ("media.type"), which holds the Video or Audio media type.
         */
        private VideoMetadataKeys(){}
        /**
         * The name of the show.
         */
        public static final String SHOW = "a.media.show";
        /**
         * The season count.
         */
        public static final String SEASON = "a.media.season";
        /**
         * The episode ID.
         */
        public static final String EPISODE = "a.media.episode";
        /**
         * The asset ID.
         */
        public static final String ASSET_ID = "a.media.asset";
        /**
         * The genre.
         */
        public static final String GENRE = "a.media.genre";
        /**
         * The air date.
         */
        public static final String FIRST_AIR_DATE = "a.media.airDate";
        /**
         * The digital air date.
         */
        public static final String FIRST_DIGITAL_DATE = "a.media.digitalDate";
        /**
         * The rating.
         */
        public static final String RATING = "a.media.rating";
        /**
         * The originator.
         */
        public static final String ORIGINATOR = "a.media.originator";
        /**
         * The network.
         */
        public static final String NETWORK = "a.media.network";
        /**
         * The show type.
         */
        public static final String SHOW_TYPE = "a.media.type";
        /**
         * The ad load.
         */
        public static final String AD_LOAD = "a.media.adLoad";
        /**
         * The mvpd.
         */
        public static final String MVPD = "a.media.pass.mvpd";
        /**
         * The authorized flag.
         */
        public static final String AUTHORIZED = "a.media.pass.auth";
        /**
         * The day part.
         */
        public static final String DAY_PART = "a.media.dayPart";
        /**
         * The feed.
         */
        public static final String FEED = "a.media.feed";
        /**
         * The stream format.
         */
        public static final String STREAM_FORMAT = "a.media.format";
    }

    /**
     * Media Keys to be used in the Media Object metadata for settings certain Media tracking configurations
     */
    public static final class MediaObjectKey {
        /**
         * Keys read from Media Object metadata. RESUMED takes a boolean, and
         * PREROLL_TRACKING_WAITING_TIME takes an integer number of seconds. GRANULAR_AD_TRACKING
         * is private and cannot be referenced outside this class.
         */
        private MediaObjectKey(){}
        /**
         * Key to be used in the Media Object metadata of type boolean to specify
         * if tracking is resuming where it left off from an initial session.
         */
        public static final String RESUMED = "media.resumed";

        /**
         * Key to be used in the Media Object metadata of type integer to specify
         * a wait time in seconds before the playhead advances when the preroll ad is loaded and waiting to be played.
         **/
        public static final String PREROLL_TRACKING_WAITING_TIME = "media.prerollwaitingtime";

        /**
         * Key for the granular ad tracking interval, internal.
         */
        private static final String GRANULAR_AD_TRACKING = "media.granularadinterval";
    }

    /**
     * EventData Keys and Event Names to be used internally to send tracking events to the Event Hub.
     *
     */
    static final class EventDataKeys {
        /**
         * Package-private keys and names shared by the public API, the dispatcher and the tracker
         * manager. Event sources are matched as exact strings, so the request, response and track
         * values must stay identical wherever they are used.
         */
        private EventDataKeys(){}

        /**
         * Object field keys are lowercase and dot-separated, while event names are camelCase.
         * TRACKER_ID links a request, its response and every later track call to one tracker.
         */
        static final class Media {
            private Media(){}

            /**
             * Key to be used in Media Object metadata of type string, specifying tracking asset name
             */
            static final String NAME = "media.name";
            /**
             * Key to be used in Media Object metadata of type string, specifying unique tracking asset identifier
             */
            static final String ID = "media.id";
            /**
             * Key to be used in Media Object metadata of type double, specifying tracking asset length in seconds
             */
            static final String LENGTH = "media.length";
            /**
             * Key to be used in Media Object metadata of type string, specifying tracking asset type
             */
            static final String TYPE = "media.type";
            /**
             * Key to be used in Media Object metadata of type string, specifying tracking asset stream type
             */
            static final String STREAM_TYPE = "media.streamtype";
            /**
             * Key to be used in Ad Break Object metadata of type string, specifying ad break name
             */
            static final String AD_BREAK_NAME = "adbreak.name";
            /**
             * Key to be used in Ad Break metadata of type double, specifying ad break start time
             */
            static final String AD_BREAK_START_TIME = "adbreak.starttime";
            /**
             * Key to be used in Ad Break metadata of type long, specifying ad break position
             */
            static final String AD_BREAK_POSITION = "adbreak.position";
            /**
             * Key to be used in Ad Object metadata of type string, specifying ad name
             */
            static final String AD_NAME = "ad.name";
            /**
             * Key to be used in Ad Object metadata of type string, specifying ad unique identifier
             */
            static final String AD_ID = "ad.id";
            /**
             * Key to be used in Ad Object metadata of type double, specifying ad length
             */
            static final String AD_LENGTH = "ad.length";
            /**
             * Key to be used in Ad Object metadata of type long, specifying ad position
             */
            static final String AD_POSITION = "ad.position";
            /**
             * Key to be used in Chapter Object metadata of type string, specifying chapter name
             */
            static final String CHAPTER_NAME = "chapter.name";
            /**
             * Key to be used in Chapter Object metadata of type long, specifying chapter position
             */
            static final String CHAPTER_POSITION = "chapter.position";
            /**
             * Key to be used in Chapter Object metadata of type double, specifying chapter length
             * */
            static final String CHAPTER_LENGTH = "chapter.length";
            /**
             * Key to be used in Chapter Object metadata of type double, specifying chapter start time
             */
            static final String CHAPTER_START_TIME = "chapter.starttime";
            /**
             * Key to be used in QoE Object metadata of type long, specifying QoE Bitrate
             */
            static final String QOE_BITRATE = "qoe.bitrate";
            /**
             * Key to be used in QoE Object metadata of type double, specifying QoE startup time
             */
            static final String QOE_STARTUP_TIME = "qoe.startuptime";
            /**
             * Key to be used in QoE Object metadata of type double, specifying QoE fps
             */
            static final String QOE_FPS = "qoe.fps";
            /**
             * Key to be used in QoE Object metadata of type long, specifying QoE dropped frames
             */
            static final String QOE_DROPPED_FRAMES = "qoe.droppedframes";
            /**
             * Key to be used in any Event Data of type double, specifying tracking asset current playhead
             */
            static final String PLAYHEAD = "playhead";
            /**
             * Key to be used in any Event Data of type string specifying a timestamp string
             */
            static final String TIMESTAMP = "timestamp";
            /**
             * Key to be used in error cases, internal
             */
            static final String ERROR_SOURCE = "error.source";
            /**
             * Key to be used in error cases, internal
             */
            static final String ERROR_ID = "error.id";
            /**
             * Key to be used if giving an optional tracking channel name
             */
            static final String CONFIG_CHANNEL = "config.channel";
            /**
             * Event Name to be triggered internally to start tracking on the Event Hub
             */
            static final String SESSION_START = "sessionStart";
            /**
             * Event Name to be triggered internally to stop tracking on the Event Hub
             */
            static final String SESSION_END = "sessionEnd";
            /**
             * Event Name to be triggered internally to mark "Play" on the Event Hub
             */
            static final String PLAY = "play";
            /**
             * Event Name to be triggered internally to mark "Pause" on the Event Hub
             */
            static final String PAUSE = "pause";
            /**
             * Event Name to be triggered internally to mark "Complete" on the Event Hub
             */
            static final String COMPLETE = "complete";
            /**
             * Event Name to be triggered internally to mark "Buffer Start" on the Event Hub
             */
            static final String BUFFER_START = "bufferStart";
            /**
             * Event Name to be triggered internally to mark "Buffer Complete" on the Event Hub
             */
            static final String BUFFER_COMPLETE = "bufferComplete";
            /**
             * Event Name to be triggered internally to mark "Seek Start" on the Event Hub
             */
            static final String SEEK_START = "seekStart";
            /**
             * Event Name to be triggered internally to mark "Seek Complete" on the Event Hub
             */
            static final String SEEK_COMPLETE = "seekComplete";
            /**
             * Event Name to be triggered internally to mark "Ad Start" on the Event Hub
             */
            static final String AD_START = "adStart";
            /**
             * Event Name to be triggered internally to mark "Ad Complete" on the Event Hub
             */
            static final String AD_COMPLETE = "adComplete";
            /**
             * Event Name to be triggered internally to mark "Ad Skip" on the Event Hub
             */
            static final String AD_SKIP = "adSkip";
            /**
             * Event Name to be triggered internally to mark "Ad Break Start" on the Event Hub
             */
            static final String AD_BREAK_START = "adbreakStart";
            /**
             * Event Name to be triggered internally to mark "Ad Break Complete" on the Event Hub
             */
            static final String AD_BREAK_COMPLETE = "adbreakComplete";
            /**
             * Event Name to be triggered internally to mark "Chapter Start" on the Event Hub
             */
            static final String CHAPTER_START = "chapterStart";
            /**
             * Event Name to be triggered internally to mark "Chapter Complete" on the Event Hub
             */
            static final String CHAPTER_COMPLETE = "chapterComplete";
            /**
             * Event Name to be triggered internally to mark "Chapter Skip" on the Event Hub
             */
            static final String CHAPTER_SKIP = "chapterSkip";
            /**
             * Event Name to be triggered internally to mark "Bitrate Change" on the Event Hub
             */
            static final String BITRATE_CHANGE = "bitrateChange";
            /**
             * Event Name to be triggered internally to mark "Error" on the Event Hub
             */
            static final String ERROR = "error";
            /**
             * Event Name to be triggered internally to mark "Quality of Experience" on the Event Hub
             */
            static final String QOE_UPDATE = "qoeUpdate";
            /**
             * Event Name to be triggered internally to mark "Playhead Update" on the Event Hub
             */
            static final String PLAYHEAD_UPDATE = "playheadUpdate";

            /**
             * The event type for the Media requests.
             */
            static final String EVENT_TYPE = "com.adobe.eventtype.media";
            /**
             * The event source used for media tracker request on the creation of the MediaTracker.
             */
            static final String EVENT_SORCE_TRACKER_REQUEST = "com.adobe.eventSource.media.requestTracker";
            /**
             * The event source used for media tracker responses.
             */
            static final String EVENT_SORCE_TRACKER_RESPONSE = "com.adobe.eventsource.media.responsetracker";
            /**
             * The event source used for tracking media.
             */
            static final String EVENT_SOURCE_TRACK_MEDIA = "com.adobe.eventsource.media.trackmedia";

            /**
             * The tracker id for a media tracker request/response.
             */
            static final String TRACKER_ID = "trackerId";
            /**
             * The event name for track media requests.
             */
            static final String EVENT_NAME = "eventname";
            /**
             * The event params for track media requests.
             */
            static final String EVENT_PARAMS = "params";
            /**
             * The event metadata for track media requests.
             */
            static final String EVENT_METADATA = "metadata";
            /**
             * The event time for track media requests.
             */
            static final String EVENT_TIME = "eventtime";
            /**
             * The key for retrieving the tracker created boolean in the create tracker response.
             */
            static final String TRACKER_CREATED = "trackercreated";
        }
    }
}
