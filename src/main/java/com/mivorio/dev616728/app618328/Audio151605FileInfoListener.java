/*
 * Copies a finished tag lookup for one AudioItem into Audio151626's track info fields, then
 * rebuilds dialog 2 from them. The item is captured at construction, so the result always goes
 * with the item whose lookup produced it.
 */
package com.mivorio.dev616728.app618328;

final class Audio151605FileInfoListener
        implements GetRemoteMetadataTaskListener {
    Audio151605FileInfoListener(Audio151626 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info) {
        outer.removeDialog(3);
        outer.removeDialog(2);
        outer.trackInfoTitle = item.title;
        // With no result, artist, album and year become empty strings instead of keeping an
        // earlier track's values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A second removal right before showDialog makes dialog 2 be created again from the fields
        // just set.
        outer.removeDialog(2);
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    private final Audio151626 outer;

    private final AudioItem item;
}
