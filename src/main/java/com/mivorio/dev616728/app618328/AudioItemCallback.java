package com.mivorio.dev616728.app618328;

/**
 * Bound to one activity and one item. A loaded result goes to applyPlaylist.
 */
final class AudioItemCallback
        implements GetRemoteMetadataTaskListener
{
    private final AudioItem item;

    AudioItemCallback(Audio151628 audio, AudioItem item)
    {

        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void getEntry_Failed(String value, int code)
    {
        // keep the message only for these error codes
        if((code == -3) ||
                (code == -1))
        {
            // Any other code leaves the previous message in place.
            outer.lastBad7Html = value;
        }
    }

    @Override
    public final void getEntry_Complete(final Entry result)
    {
        outer.showTrackInfo(this.item, result);
    }

    private final Audio151628 outer;
}
