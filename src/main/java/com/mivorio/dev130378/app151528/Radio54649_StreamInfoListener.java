/*
 * Hands a stream lookup's result for the stored track to Radio54649.showStreamInfo.
 */
package com.mivorio.dev130378.app151528;

// Callback for a track's stream metadata lookup
/*package*/ final class Radio54649_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio54649 owner;
  final AudioItem track;

  Radio54649_StreamInfoListener(Radio54649 radio54649, AudioItem personalTrack) {
    this.owner = radio54649;
    this.track = personalTrack;
  }

  @Override
  public final void onResult(StreamMetadata streamMetadata) {
    Radio54649.showStreamInfo(this.owner, this.track, streamMetadata);
  }

  @Override
  public final void onError(String lastCallError, int downloadError) {
    // Only codes -3 and -1 record the error string in lastBadHtml; any other code leaves the
    // earlier value in place.
    if(downloadError == -3 || downloadError == -1) {
      this.owner.lastBadHtml = lastCallError;
    }
  }
}
