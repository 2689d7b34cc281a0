/*
 * Shows a track-info dialog built only from an item's own title and description, clearing any
 * previous info first; each field is set on owner before dialog 2 is shown.
 */
package com.mivorio.dev616728.app618328;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio151626 owner;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio151626 owner, AudioItem item)
    {
        this.owner=owner;
        this.item=item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeDialog(2);
        owner.removeDialog(3);
        owner.trackInfoTitle=item.title;
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        // The scroll position is reset so the dialog opens at the top.
        owner.trackInfoScrollY=0;
        owner.showingTrackInfo=true;
        owner.showDialog(2);
    }
}
