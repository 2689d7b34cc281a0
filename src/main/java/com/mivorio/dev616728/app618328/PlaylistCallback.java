/*
 * Receives remote metadata results for one audio item: a success passes the entry to the owner's
 * showTrackInfo, and a malformed or missing-page failure stores the URL in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev616728.app618328;

final class PlaylistCallback implements GetRemoteMetadataTaskListener {

    private final Audio151594 owner;
    private final AudioItem item;

    PlaylistCallback(Audio151594 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void getEntry_Failed(String url, int code) {
        if (code == Listeners.MALFORMED || code == Listeners.NO_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}
