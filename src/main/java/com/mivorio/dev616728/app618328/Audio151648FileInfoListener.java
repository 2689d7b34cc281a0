/*
 * Copies a finished tag lookup for one AudioItem into Audio151594's track fields, then reopens
 * dialog 2. On this activity the fields are named trackTitle, trackArtist and so on, while the
 * scroll offset is still trackInfoScrollY.
 */
package com.mivorio.dev616728.app618328;

final class Audio151648FileInfoListener implements GetRemoteMetadataTaskListener
{
  final AudioItem item;
  final Audio151594 audio;

  Audio151648FileInfoListener(Audio151594 audio, AudioItem item)
  {
    this.audio=audio;
    this.item=item;
  }

  @Override
  public final void getEntry_Complete(Entry info)
  {
    // Both dialogs are closed before any field changes.
    this.audio.removeDialog(3);
    this.audio.removeDialog(2);
    this.audio.trackTitle=this.item.title;
    // Artist, album and year are cleared when info is null, so values from an earlier track are
    // never shown.
    if (info!=null)
    {
      this.audio.trackArtist=info.artist;
      this.audio.trackAlbum=info.album;
      this.audio.trackYear=info.year;
    }
    else
    {
      this.audio.trackArtist="";
      this.audio.trackAlbum="";
      this.audio.trackYear="";
    }
    // The stream field is always cleared, and showingTrackInfo is set before dialog 2 opens.
    this.audio.trackShoutcast="";
    this.audio.trackDescription=this.item.description;
    // Removed again after the fields change, so showDialog(2) rebuilds the dialog from them.
    this.audio.removeDialog(2);
    this.audio.showingTrackInfo=true;
    // The scroll offset is reset, so the new content starts at 0.
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
  }
}
