/*
 * Runnable that resets the owner's track fields to the item's title and description, with the
 * other fields blank, then shows the track info dialog.
 */
package com.mivorio.dev616728.app618328;

final class ShowTrackInfoTask implements Runnable {

    private final Audio151594 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio151594 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description.
        owner.removeDialog(3);

        // Removing dialog 2 makes the next showDialog build it again through the Activity, so it
        // picks up the fields set below.
        owner.removeDialog(2);
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
