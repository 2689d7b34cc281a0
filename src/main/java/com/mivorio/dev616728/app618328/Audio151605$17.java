package com.mivorio.dev616728.app618328;

final class Audio151605$17
        implements DialogCallback {
    Audio151605$17(Audio151605 audio151605, AudioItem audioitem) {
        outer = audio151605;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.updateRefreshMenu();
        outer.showDialog(2);
    }

    private final Audio151605 outer;

    private final AudioItem item;
}
