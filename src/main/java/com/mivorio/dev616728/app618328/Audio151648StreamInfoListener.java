/*
 * Passes stream lookup results for the captured item to Audio151594.showTrackInfo.
 */
package com.mivorio.dev616728.app618328;

final class Audio151648StreamInfoListener implements GetRemoteMetadataTaskListener
{
  final AudioItem item;
  final Audio151594 audio;

  Audio151648StreamInfoListener(Audio151594 audio, AudioItem item)
  {
    this.audio=audio;
    this.item=item;
  }

  @Override
  public final void getEntry_Complete(Entry result)
  {
    this.audio.showTrackInfo(item, result);
  }

  @Override
  public final void getEntry_Failed(String url, int code)
  {
    // MALFORMED and NO_PAGE save the url in lastBadHtml. Other codes match no case and change
    // nothing.
    switch (code)
    {
      case Listeners.MALFORMED:
      case Listeners.NO_PAGE:
        audio.lastBadHtml=url;
        break;
    }
  }
}
