/*
 * Completes a tag lookup for one AudioItem on Audio151626. It closes dialogs 3 and 2, fills the
 * owner's track fields from the item and the result, and then shows dialog 2 again. Only the
 * completion callback is implemented here.
 */
package com.mivorio.dev616728.app618328;

/**
 * Fills the owner's track fields from info, then shows dialog 2.
 */
final class Audio151626TrackInfoCallback implements GetRemoteMetadataTaskListener {
    final Audio151626 owner;
    final AudioItem item;

    Audio151626TrackInfoCallback(Audio151626 owner, AudioItem item)
    {
        this.owner=owner;
        this.item=item;
    }

    @Override
    public final void getEntry_Complete(Entry info) {
        // Dialog 2 is removed before its fields change, so the later showDialog(2) creates a new
        // dialog instead of reusing the cached one.
        owner.removeDialog(3);
        owner.removeDialog(2);
        owner.trackInfoTitle=item.title;
        // Null info leaves artist, album and year blank instead of null.
        if (info!=null) {
            owner.trackInfoArtist=info.artist;
            owner.trackInfoAlbum=info.album;
            owner.trackInfoYear=info.year;
        } else {
            owner.trackInfoArtist="";
            owner.trackInfoAlbum="";
            owner.trackInfoYear="";
        }
        // The stream field is blanked whether or not info arrived, and the description always
        // comes from the item.
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        // The rebuilt dialog starts from scroll offset 0.
        owner.trackInfoScrollY=0;
        // The fields are set before showDialog(2) so the dialog is built with this item's data.
        owner.showingTrackInfo=true;
        owner.removeDialog(3);
        owner.showDialog(2);
    }
}
