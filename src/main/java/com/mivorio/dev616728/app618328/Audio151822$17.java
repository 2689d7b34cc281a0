package com.mivorio.dev616728.app618328;

/**
 * Shows dialog 2 with track info for the captured item once the lookup returns.
 */
final class Audio151822$17 implements DialogCallback {
    final Audio151822 activity;
    final AudioItem item;

    Audio151822$17(Audio151822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        // Set before refreshControls so the controls reflect the open info view.
        activity.showingTrackInfo = true;
        activity.refreshControls();
        activity.showDialog(2);
        return;
    }
}
