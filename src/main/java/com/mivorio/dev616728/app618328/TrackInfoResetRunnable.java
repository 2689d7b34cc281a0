package com.mivorio.dev616728.app618328;

/**
 * Shows the info dialog with only the item's title and path. Every other field is cleared to an
 * empty string.
 */
final class TrackInfoResetRunnable implements Runnable
{

    TrackInfoResetRunnable(Audio151639 audio, AudioItem item)
    {

        super();
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio151639.resetTrackState(outer);
        // The dialog is refreshed here before the fields are filled, unlike in TrackInfoCallback.
        Audio151639.refreshDialog(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;

        Audio151639.updateTrackView(outer);

        outer.infoLoaded = true;
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Audio151639 outer;
}
