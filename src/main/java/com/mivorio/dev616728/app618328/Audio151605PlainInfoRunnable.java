/*
 * Shows dialog 2 for an item without any tag lookup. Title and description come from the item, and
 * artist, album, year and stream fields are blanked.
 */
package com.mivorio.dev616728.app618328;

final class Audio151605PlainInfoRunnable
    implements Runnable {
    Audio151605PlainInfoRunnable(Audio151626 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Both dialogs are closed before the fields change, and dialog 2 is removed again at the
        // end so showDialog builds it anew.
        outer.removeDialog(3);
        outer.removeDialog(2);
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.removeDialog(2);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio151626 outer;
    private final AudioItem item;
}
