/*
 * Rebuilds dialog 2 on Audio151838 for an item without tag data, taking the title and description
 * straight from the AudioItem.
 */
package com.mivorio.dev616728.app618328;

/**
 * Shows dialog 2 with only the title and description, all other info fields empty.
 */
final class Audio151822PlainInfoRunnable implements Runnable {
    final Audio151838 activity;
    final AudioItem item;

    Audio151822PlainInfoRunnable(Audio151838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Both dialogs are closed before the fields change, so neither one shows half-updated
        // values.
        activity.removeDialog(3);
        activity.removeDialog(2);
        // The scroll offset is reset, so the new content starts at 0.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Cleared so values from an earlier track do not appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Removed again so showDialog(2) builds a fresh dialog from the new fields.
        activity.removeDialog(2);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
