package com.adobe.primetime.va.adb.core;

import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.ChapterInfo;
import com.adobe.primetime.va.VideoInfo;

/**
 * Checks player-supplied info objects. On the first failing rule it runs the invalid-data
 * operation with a message and details and returns false.
 */
public class InputDataSanitizer
{
  private final Operation _invalidDataOperation;

  public InputDataSanitizer(Operation invalidDataOperation)
  {
    _invalidDataOperation = invalidDataOperation;
  }

  public Boolean sanitizeVideoInfo(VideoInfo videoInfo)
  {
    if(videoInfo == null) {
      return _fail("VideoInfo cannot be null");
    }

    String errorString =  _getVideoInfoErrorString(videoInfo);
    // True when valid; otherwise _fail runs the operation and yields false.
    return errorString == null || _fail(errorString);
  }

  public Boolean sanitizeAdBreakInfo(AdBreakInfo adBreakInfo, Boolean allowNull)
  {
    // With allowNull set, a null argument passes, because the error-string helpers return null for
    // null input.
    if(!allowNull && adBreakInfo == null) {
      return _fail("AdBreakInfo cannot be null");
    }

    String errorString = _getAdBreakInfoErrorString(adBreakInfo);
    return errorString == null || _fail(errorString);
  }

  public Boolean sanitizeAdInfo(AdInfo adInfo, Boolean allowNull)
  {
    if(!allowNull && adInfo == null) {
      return _fail("AdInfo cannot be null");
    }

    String errorString = _getAdInfoErrorString(adInfo);
    return errorString == null || _fail(errorString);
  }

  public Boolean sanitizeChapterInfo(ChapterInfo chapterInfo, Boolean allowNull)
  {
    if(!allowNull && chapterInfo == null) {
      return _fail("ChapterInfo cannot be null");
    }

    String errorString = _getChapterInfoErrorString(chapterInfo);
    return errorString == null || _fail(errorString);
  }

  // Private ---------------------------------------------------------------------------------------------------------

  private Boolean _fail(String errorString)
  {
    EventData data = new EventData();
    data.putString("message", "Invalid input data");
    data.putString("details", errorString);

    // The same operation instance is reused, so its data is overwritten on each failure. It runs
    // synchronously on the calling thread.
    _invalidDataOperation.data = data;
    _invalidDataOperation.run();

    return false;
  }

  private static String _getVideoInfoErrorString(VideoInfo videoInfo)
  {
    if(videoInfo != null)
    {
      // Checks run in this order, and only the first failure is reported.
      if(videoInfo.id == null || videoInfo.id.equals(""))
      {
        return "Video ID cannot be null or empty string.";
      }

      // Compared case-sensitively; only these three exact values pass.
      if(!videoInfo.streamType.equals("vod") && !videoInfo.streamType.equals("live")
      && !videoInfo.streamType.equals("linear"))
      {
        return "Video streamType must be one of vod, live, linear";
      }

      // Only null and NaN are rejected; negative or infinite values pass.
      if(videoInfo.length == null || videoInfo.length.isNaN())
      {
        return "Video length cannot be null or NaN";
      }

      if(videoInfo.playhead == null || videoInfo.playhead.isNaN())
      {
        return "Video playhead cannot be null or NaN";
      }

      if(videoInfo.playerName == null || videoInfo.playerName.equals(""))
      {
        return "Video playerName cannot be null or empty string";
      }
    }

    return null;
  }

  private static String _getAdBreakInfoErrorString(AdBreakInfo adBreakInfo)
  {
    if(adBreakInfo != null)
    {
      if(adBreakInfo.playerName == null || adBreakInfo.playerName.equals(""))
      {
        return "Ad-break playerName cannot be null or empty string";
      }

      if(adBreakInfo.position == null)
      {
        return "Ad-break position cannot be null";
      }
    }

    return  null;
  }

  private static String _getAdInfoErrorString(AdInfo adInfo)
  {
    if(adInfo != null) {
      if(adInfo.id == null || adInfo.id.equals("")) {
        return "Ad id cannot be null or empty string";
      }

      if(adInfo.playhead == null || adInfo.playhead.isNaN()) {
        return "Ad playhead cannot be null or NaN";
      }

      if(adInfo.position == null) {
        return "Ad position cannot be null";
      }

      if(adInfo.length == null || adInfo.length.isNaN()) {
        return "Ad length cannot be null or NaN";
      }
    }

    return null;
  }

  private static String _getChapterInfoErrorString(ChapterInfo chapterInfo)
  {
    if(chapterInfo != null)
    {
      if(chapterInfo.position == null)
      {
        return "Chapter position cannot be null";
      }

      if(chapterInfo.startTime == null || chapterInfo.startTime.isNaN())
      {
        return "Chapter startTime (offset) cannot be null or NaN";
      }

      if(chapterInfo.length == null || chapterInfo.length.isNaN())
      {
        return "Chapter length cannot be null or NaN";
      }
    }

    return null;
  }
}
