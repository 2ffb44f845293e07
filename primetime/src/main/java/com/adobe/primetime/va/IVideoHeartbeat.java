/*
 * Declares the tracking contract a player integration drives: configure and destroy around the
 * instance's life, a load and unload pair around a video session, and events for playback,
 * buffering, seeking, chapters, ads, bitrate changes and errors.
 */
package com.adobe.primetime.va;

public interface IVideoHeartbeat {
  void configure(ConfigData configObject);

  void destroy();


  void trackVideoLoad();

  void trackVideoUnload();

  void trackPlay();

  void trackPause();

  void trackBufferStart();

  void trackBufferComplete();

  void trackSeekStart();

  void trackSeekComplete();

  void trackComplete();

  void trackChapterStart();

  void trackChapterComplete();

  @Deprecated
  void trackAdBreakStart();

  @Deprecated
  void trackAdBreakComplete();

  void trackAdStart();

  void trackAdComplete();

  void trackBitrateChange();

  void trackVideoPlayerError(String errorId);

  void trackApplicationError(String errorId);
}
