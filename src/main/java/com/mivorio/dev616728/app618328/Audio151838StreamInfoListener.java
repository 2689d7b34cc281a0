/*
 * Passes stream lookup results for the captured item to Audio151838.showTrackInfo.
 */
package com.mivorio.dev616728.app618328;

final class Audio151838StreamInfoListener
    implements GetRemoteMetadataTaskListener
{

    final Audio151838 owner;
    final AudioItem item;

    Audio151838StreamInfoListener(Audio151838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void getEntry_Failed(String url, int code)
    {
        // Only MALFORMED and NO_PAGE record the url in lastHtml. Any other failure code is
        // ignored.
        if (code == Listeners.MALFORMED || code == Listeners.NO_PAGE)
        {
            owner.lastHtml = url;
        }
    }
}
