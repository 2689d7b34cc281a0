/*
 * Shows dialog 2 on Audio151838 for an item without any tag lookup, after closing dialog 3.
 */
package com.mivorio.dev616728.app618328;

final class Audio151838PlainInfoRunnable
    implements Runnable
{

    final Audio151838 owner;
    final AudioItem item;

    Audio151838PlainInfoRunnable(Audio151838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Both dialogs are closed and the scroll offset is reset before any field changes.
        owner.removeDialog(3);
        owner.removeDialog(2);
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item. The other fields are blanked so no
        // earlier values remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Removed again right before showDialog, so the dialog is created anew from the blanked
        // fields.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
