/*
 * Shows dialog 2 on Audio151594 for an item without tag data. Only the item's title and
 * description are filled in.
 */
package com.mivorio.dev616728.app618328;

final class Audio151648PlainInfoRunnable implements Runnable
{
  final AudioItem item;
  final Audio151594 audio;

  Audio151648PlainInfoRunnable(Audio151594 audio, AudioItem item)
  {
    this.audio=audio;
    this.item=item;
  }

  @Override
  public final void run()
  {
    // Same steps as the track-info callback with no info, so every tag field is cleared.
    this.audio.removeDialog(3);
    this.audio.removeDialog(2);
    // The scroll offset is reset before the fields are set, so the dialog opens at offset 0.
    this.audio.trackInfoScrollY = 0;
    this.audio.trackTitle=this.item.title;
    this.audio.trackArtist="";
    this.audio.trackAlbum="";
    this.audio.trackYear="";
    this.audio.trackShoutcast="";
    this.audio.trackDescription=this.item.description;
    // Removing dialog 2 again right before showDialog makes it be created afresh from the fields
    // above.
    this.audio.removeDialog(2);
    this.audio.showingTrackInfo=true;
    this.audio.showDialog(2);
  }
}
