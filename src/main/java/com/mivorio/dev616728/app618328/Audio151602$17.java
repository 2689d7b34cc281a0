package com.mivorio.dev616728.app618328;

final class Audio151602$17
        implements DialogCallback {
    Audio151602$17(Audio151602 audio151602, AudioItem audioitem) {
        outer = audio151602;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every track field has been
        // set.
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

    private final Audio151602 outer;

    private final AudioItem item;
}
