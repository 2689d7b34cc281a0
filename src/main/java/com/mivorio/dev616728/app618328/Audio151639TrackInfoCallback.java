/*
 * Handles a completed tag lookup for one AudioItem on Audio151628. It rewrites the owner's track
 * info fields and then recreates dialog 2 so the dialog reads them.
 */
package com.mivorio.dev616728.app618328;

/**
 * Fills the info fields from a lookup result. Artist, album and year become empty strings when the
 * result is null.
 */
final class Audio151639TrackInfoCallback
        implements GetRemoteMetadataTaskListener
{

    Audio151639TrackInfoCallback(Audio151628 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info)
    {
        // Both dialogs are closed before any field changes.
        outer.removeDialog(3);
        outer.removeDialog(2);

        outer.trackInfoTitle = item.title;

        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The stream field is blanked in every case, and title and description always come from
        // the captured item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription  = item.description;

        // Removed again after the fields are set, so showDialog(2) creates the dialog anew from
        // them.
        outer.removeDialog(2);

        // Set only after the fields and the view are updated, and before the dialog is refreshed
        // and shown.
        outer.showingTrackInfo = true;
        // The new content starts from scroll offset 0.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Audio151628 outer;
}
