package com.mivorio.dev616728.app618328;

final class Audio151838$16
    implements Listeners.ItemCallback
{

    final Audio151838 owner;
    final AudioItem item;

    Audio151838$16(Audio151838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ItemInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            owner.lastHtml = html;
        }
    }
}
