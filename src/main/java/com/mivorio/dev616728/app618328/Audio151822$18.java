package com.mivorio.dev616728.app618328;

/**
 * Shows dialog 2 with only the title and path, all other info fields empty.
 */
final class Audio151822$18 implements Runnable {
    final Audio151822 activity;
    final AudioItem item;

    Audio151822$18(Audio151822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // refreshControls runs here before showingTrackInfo is set, unlike the callback path.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.refreshControls();
        activity.infoTitle = item.title;
        // Cleared so values from an earlier track do not appear.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
