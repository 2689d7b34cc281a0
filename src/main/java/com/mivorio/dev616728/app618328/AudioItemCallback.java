package com.mivorio.dev616728.app618328;

/**
 * Bound to one activity and one item. A live stream's statistics go to showTrackInfo.
 */
final class AudioItemCallback
        implements GetRemoteMetadataTaskListener
{
    private final AudioItem item;

    AudioItemCallback(Audio151628 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void getEntry_Failed(String url, int code)
    {
        // keep the address only for these error codes
        if((code == Listeners.MALFORMED) ||
                (code == Listeners.NO_PAGE))
        {
            // Any other code leaves the previous address in place.
            outer.lastBad7Html = url;
        }
    }

    @Override
    public final void getEntry_Complete(final Entry result)
    {
        outer.showTrackInfo(this.item, result);
    }

    private final Audio151628 outer;
}
