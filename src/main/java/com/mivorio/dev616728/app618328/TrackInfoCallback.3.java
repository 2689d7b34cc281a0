package com.mivorio.dev616728.app618328;

/**
 * Fills the info fields from a lookup result. Artist, album and year become empty strings when the
 * result is null.
 */
final class TrackInfoCallback
        implements DialogCallback
{

    TrackInfoCallback(Audio151639 audio, AudioItem item)
    {

        super();
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        Audio151639.resetTrackState(outer);

        outer.infoTitle = item.title;

        if(info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoComment = "";
        outer.infoPath  = item.path;

        Audio151639.updateTrackView(outer);

        // Set only after the fields and the view are updated, and before the dialog is refreshed
        // and shown.
        outer.infoLoaded = true;
        Audio151639.refreshDialog(outer);
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Audio151639 outer;
}
