package com.mivorio.dev616728.app618328;

/**
 * Bound to one activity and one item. A loaded result goes to applyPlaylist.
 */
final class AudioItemCallback
        implements Listeners.ItemCallback
{
    private final AudioItem item;

    AudioItemCallback(Audio151639 audio, AudioItem item)
    {

        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onError(String value, int code)
    {
        // keep the message only for these error codes
        if((code == -3) ||
                (code == -1))
        {
            // Any other code leaves the previous message in place.
            outer.errorMessage = value;
        }
    }

    @Override
    public final void onLoaded(final ItemResult result)
    {
        Audio151639.applyPlaylist(outer, this.item, result);
    }

    private final Audio151639 outer;
}
