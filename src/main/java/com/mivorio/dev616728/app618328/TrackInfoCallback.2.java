package com.mivorio.dev616728.app618328;

/**
 * Fills the owner's track fields from info, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio151626 owner;
    final AudioItem item;

    TrackInfoCallback(Audio151626 owner, AudioItem item)
    {
        this.owner=owner;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.setKeepScreenOn();
        owner.itemTitle=item.title;
        // Null info leaves artist, album and year blank instead of null.
        if (info!=null) {
            owner.artist=info.artist;
            owner.album=info.album;
            owner.year=info.year;
        } else {
            owner.artist="";
            owner.album="";
            owner.year="";
        }
        owner.comment="";
        owner.itemPath=item.path;
        owner.showArtwork();
        // The fields are set before showDialog(2) so the dialog is built with this item's data.
        owner.hasTrackInfo=true;
        owner.dismissWaitDialog();
        owner.showDialog(2);
    }
}
