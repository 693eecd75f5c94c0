/*
 * Forwards a stream lookup's result to Radio5578.showStreamInfo and records some failures in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio5578_StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio5578 owner;
  final AudioItem item;

  Radio5578_StreamInfoListener(Radio5578 paramRadio5578, AudioItem paramAudioItem)
  {
    this.owner = paramRadio5578;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata paramMediaResult)
  {
    Radio5578.showStreamInfo(this.owner, this.item, paramMediaResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Labels match by value, not by order: -3 and -1 leave the switch and reach the assignment,
    // and every other code returns first.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = paramString;
  }
}
