/*
 * Answers the stream task that Radio89957.startTrackInfo starts for a live stream. A result goes
 * to RadioPage.showTrackInfo, which fills the fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio89957_StreamInfoListener implements StreamInfoTask.ResultListener
{
  private final AudioItem item;
  private final Radio89957 radio;
  
  Radio89957_StreamInfoListener(Radio89957 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String badHtml, int errorCode)
  {
    // Only error codes -3 and -1 record the HTML. All other codes are ignored.
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    // Kept for startStreamInfo: a later request whose item url equals this value gets the empty
    // result at once, and no task is started.
    radio.lastBadHtml = badHtml;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    radio.showTrackInfo(item, metadata);
  }
}
