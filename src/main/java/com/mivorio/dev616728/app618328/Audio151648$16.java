package com.mivorio.dev616728.app618328;

final class Audio151648$16 implements Listeners.ItemCallback
{
  final AudioItem item;
  final Audio151648 audio;

  Audio151648$16(Audio151648 audio, AudioItem item)
  {
    this.audio=audio;
    this.item=item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio151648.access$3300(this.audio, item, result);
  }

  @Override
  public final void onStatus(String prevItemId, int prevDirection)
  {
    // Only directions -1 and -3 record prevItemId; any other value leaves it unchanged.
    switch (prevDirection)
    {
      case -3:
      case -1:
        audio.prevItemId=prevItemId;
        break;
    }
  }
}
