/*
 * Fills Audio151838's track info fields from a tag lookup for the captured item. Both dialogs are
 * closed before any field changes.
 */
package com.mivorio.dev616728.app618328;

/**
 * Shows dialog 2 with track info for the captured item once the lookup returns.
 */
final class Audio151822FileInfoListener implements GetRemoteMetadataTaskListener {
    final Audio151838 activity;
    final AudioItem item;

    Audio151822FileInfoListener(Audio151838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream field is always blanked, and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A second removal just before showDialog makes dialog 2 be built again from the fields
        // just set.
        activity.removeDialog(2);
        activity.showingTrackInfo = true;
        // The scroll offset is reset, so the new content starts at 0.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
