/*
 * Forwards stream lookup results to Audio151838.showTrackInfo and remembers the url of a stream
 * whose page could not be read.
 */
package com.mivorio.dev616728.app618328;

/**
 * Passes a live stream's statistics to the activity for the item captured at construction.
 */
final class Audio151822StreamInfoListener implements GetRemoteMetadataTaskListener {
    final Audio151838 activity;
    final AudioItem item;

    Audio151822StreamInfoListener(Audio151838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry details) {
        activity.showTrackInfo(item, details);
    }

    @Override
    public final void getEntry_Failed(String url, int code) {
        // A stream without a readable /7.html page is not asked again.
        switch (code) {
            case Listeners.MALFORMED:
            case Listeners.NO_PAGE:
                // Only MALFORMED and NO_PAGE store the url in lastHtml. Other codes leave it
                // unchanged.
                activity.lastHtml = url;
                break;
        }
    }
}
