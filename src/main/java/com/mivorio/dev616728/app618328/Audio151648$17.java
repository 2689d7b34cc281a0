package com.mivorio.dev616728.app618328;

final class Audio151648$17 implements DialogCallback
{
  final AudioItem item;
  final Audio151648 audio;

  Audio151648$17(Audio151648 audio, AudioItem item)
  {
    this.audio=audio;
    this.item=item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio151648.access$5300(this.audio);
    this.audio.trackTitle=this.item.title;
    // Artist, album and genre are cleared when info is null, so values from an earlier track are
    // never shown.
    if (info!=null)
    {
      this.audio.trackArtist=info.artist;
      this.audio.trackAlbum=info.album;
      this.audio.trackGenre=info.genre;
    }
    else
    {
      this.audio.trackArtist="";
      this.audio.trackAlbum="";
      this.audio.trackGenre="";
    }
    // Comment is always cleared, and showingTrackInfo is set before dialog 2 opens.
    this.audio.trackComment="";
    this.audio.trackDescription=this.item.description;
    Audio151648.access$5100(this.audio);
    this.audio.showingTrackInfo=true;
    Audio151648.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
