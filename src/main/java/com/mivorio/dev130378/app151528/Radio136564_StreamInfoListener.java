/*
 * Forwards a stream-info result for one AudioItem to Radio136564.showTrackInfo, and on error keeps
 * the downloaded text in lastBad7Html for codes -3 and -1.
 */
package com.mivorio.dev130378.app151528;

final class Radio136564_StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio136564 outer;
  final AudioItem item;

  Radio136564_StreamInfoListener(Radio136564 paramRadio136564, AudioItem paramAudioItem)
  {
    this.outer = paramRadio136564;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String downloadedContent, int errorCode)
  {
    // The default case returns at once, while -3 and -1 fall out of the switch to the assignment
    // below; for example, -1 stores the text and -2 does nothing.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBad7Html = downloadedContent;
  }
}
