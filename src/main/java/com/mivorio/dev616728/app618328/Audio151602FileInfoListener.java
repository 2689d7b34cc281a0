/*
 * Receives a finished tag lookup for one AudioItem, copies it into Audio151626's track info
 * fields, and then reopens dialog 2 so it is built from them. The owner and item are fixed at
 * construction, so the title and description always belong to the item the lookup started for.
 */
package com.mivorio.dev616728.app618328;

final class Audio151602FileInfoListener
        implements GetRemoteMetadataTaskListener {
    Audio151602FileInfoListener(Audio151626 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every track field has been
        // set.
        outer.removeDialog(3);
        outer.removeDialog(2);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the previous track's values are not
        // kept.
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
        // Removing dialog 2 again right before showDialog makes the activity create a new dialog
        // from these fields instead of reusing the old one.
        outer.removeDialog(2);
        outer.showingTrackInfo = true;
        // The saved scroll offset goes back to 0 for the new content.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    private final Audio151626 outer;

    private final AudioItem item;
}
