package com.mivorio.dev616728.app618328;

final class Audio151602$18
    implements Runnable {
    Audio151602$18(Audio151602 audio151602, AudioItem audioitem) {
        outer = audio151602;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.updateRefreshMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio151602 outer;
    private final AudioItem item;
}
