/*
 * On a metadata result, fills the owner's track fields with the item's title and description plus
 * the entry's artist, album and year, then shows the track info dialog. A null entry leaves those
 * three blank.
 */
package com.mivorio.dev616728.app618328;

final class TrackInfoCallback implements GetRemoteMetadataTaskListener {
    private final Audio151594 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio151594 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry meta) {
        owner.removeDialog(3);

        owner.removeDialog(2);
        owner.trackTitle = item.title;

        if (meta != null) {
            owner.trackArtist = meta.artist;
            owner.trackAlbum = meta.album;
            owner.trackYear = meta.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Removed again just before showDialog, so the Activity builds the dialog anew from the
        // fields set above.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
