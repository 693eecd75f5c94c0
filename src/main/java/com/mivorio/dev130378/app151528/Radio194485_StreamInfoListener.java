/*
 * Passes a stream info result for one item to Radio194485.showTrackInfo. On error -1 or -3 the
 * reported string is kept in lastBadTrackInfoUrl, and other errors are ignored.
 */
package com.mivorio.dev130378.app151528;

final class Radio194485_StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio194485 radio;
  final AudioItem item;

  Radio194485_StreamInfoListener(Radio194485 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    Radio194485.showTrackInfo(radio, item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -1) || (code == -3))
      radio.lastBadTrackInfoUrl = url;
  }
}
