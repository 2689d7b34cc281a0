package com.mivorio.dev616728.app618328;

/**
 * Shows the info dialog with only the item's title and description. Every other field is cleared to an
 * empty string.
 */
final class TrackInfoResetRunnable implements Runnable
{

    TrackInfoResetRunnable(Audio151628 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeDialog(2);
        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.removeDialog(2);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Audio151628 outer;
}
