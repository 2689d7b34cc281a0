/*
 * Turns a completed tag lookup for one AudioItem into the track info that Audio151838 shows in
 * dialog 2. Both dialogs are closed, the fields rewritten, and dialog 2 recreated. The item is
 * fixed at construction, so the title and description shown are always those of the item the
 * lookup started for.
 */
package com.mivorio.dev616728.app618328;

final class Audio151838FileInfoListener
    implements GetRemoteMetadataTaskListener
{

    final Audio151838 owner;
    final AudioItem item;

    Audio151838FileInfoListener(Audio151838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.removeDialog(2);
        // The title always comes from the item, never from the lookup result.
        owner.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier track are not
        // shown.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The displayed info is refreshed before showingTrackInfo is set and the dialog is shown.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        // The scroll offset is reset to 0 for the new content.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
