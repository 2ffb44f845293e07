/*
 * Validates the video, ad-break, ad and chapter info objects a player passes in. Each public
 * sanitize method first handles a null argument, then asks a static helper for the message of the
 * first rule that fails. A non-null message goes to _fail, which wraps it in an ErrorInfo, hands
 * it to the stored callback and returns false. The helpers share no state; the callback is the
 * only field.
 */
package com.adobe.primetime.core;

import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;

/**
 * Checks player-supplied info objects. On the first failing rule it calls the invalid-data
 * callback with an ErrorInfo (message and details) and returns false.
 */
public class InputDataSanitizer
{
  /**
   * Invoked from _fail for every rejected input, so it must be non-null for failures to be
   * reported without a NullPointerException.
   */
  private final ICallback _invalidDataCallback;

  public InputDataSanitizer(ICallback invalidDataCallback)
  {
    _invalidDataCallback = invalidDataCallback;
  }

  /**
   * VideoInfo has no allowNull flag, so a null argument always fails with its own message.
   */
  public Boolean sanitizeVideoInfo(VideoInfo videoInfo)
  {
    if(videoInfo == null) {
      return _fail("VideoInfo cannot be null");
    }

    String errorString =  _getVideoInfoErrorString(videoInfo);
    // True when valid; otherwise _fail calls the callback and yields false.
    return errorString == null || _fail(errorString);
  }

  /**
   * allowNull is unboxed in the check, so passing null for the flag itself throws a
   * NullPointerException.
   */
  public Boolean sanitizeAdBreakInfo(AdBreakInfo adBreakInfo, Boolean allowNull)
  {
    // With allowNull set, a null argument passes, because the error-string helpers return null for
    // null input.
    if(!allowNull && adBreakInfo == null) {
      return _fail("AdBreakInfo cannot be null");
    }

    // Example: with allowNull true and a null adBreakInfo, the helper returns null and the method
    // returns true without calling the callback.
    String errorString = _getAdBreakInfoErrorString(adBreakInfo);
    return errorString == null || _fail(errorString);
  }

  public Boolean sanitizeAdInfo(AdInfo adInfo, Boolean allowNull)
  {
    if(!allowNull && adInfo == null) {
      return _fail("AdInfo cannot be null");
    }

    // An ad with an empty id and a NaN length reports only the id message, since id is checked
    // first.
    String errorString = _getAdInfoErrorString(adInfo);
    return errorString == null || _fail(errorString);
  }

  public Boolean sanitizeChapterInfo(ChapterInfo chapterInfo, Boolean allowNull)
  {
    if(!allowNull && chapterInfo == null) {
      return _fail("ChapterInfo cannot be null");
    }

    // Chapter position only has to be non-null; any value it holds passes.
    String errorString = _getChapterInfoErrorString(chapterInfo);
    return errorString == null || _fail(errorString);
  }

  // Private ---------------------------------------------------------------------------------------------------------

  private Boolean _fail(String errorString)
  {
    // The callback runs synchronously on the calling thread.
    _invalidDataCallback.call(new ErrorInfo("Invalid input data", errorString));

    // Always false, so each sanitize method can use the call as the right operand of its || and
    // return the result directly.
    return false;
  }

  private static String _getVideoInfoErrorString(VideoInfo videoInfo)
  {
    if(videoInfo != null)
    {
      // Checks run in this order, and only the first failure is reported.
      if(videoInfo.id == null || videoInfo.id.equals(""))
      {
        // Only the exact empty string is rejected; an id of " " passes.
        return "Video ID cannot be null or empty string.";
      }

      // Compared case-sensitively; only the video and audio stream types MediaHeartbeat offers pass.
      if(videoInfo.streamType == null || !videoInfo.streamType.equals("vod") && !videoInfo.streamType.equals("live")
      && !videoInfo.streamType.equals("linear") && !videoInfo.streamType.equals("podcast")
      && !videoInfo.streamType.equals("audiobook") && !videoInfo.streamType.equals("aod"))
      {
        return "Video streamType must be one of vod, live, linear, podcast, audiobook, aod";
      }

      // Only null and NaN are rejected; negative or infinite values pass.
      if(videoInfo.length == null || videoInfo.length.isNaN())
      {
        return "Video length cannot be null or NaN";
      }

      // Playhead is not compared with length, so a playhead of 500 with a length of 300 passes.
      if(videoInfo.playhead == null || videoInfo.playhead.isNaN())
      {
        return "Video playhead cannot be null or NaN";
      }

      // Checked last, so a video with a bad stream type and no player name reports only the
      // stream-type message.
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

      // Only a null position fails; any value it holds is accepted.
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

      // startTime and length are checked separately, so a chapter with startTime 50 and length 100
      // passes even when the video is shorter than 150.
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
