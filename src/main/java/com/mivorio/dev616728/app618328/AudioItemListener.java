package com.mivorio.dev616728.app618328;

/**
 * Forwards a live stream's statistics for one item to its owner, and records a stream without
 * a readable /7.html page.
 */
final class AudioItemListener implements GetRemoteMetadataTaskListener {
    final Audio151626 owner;
    final AudioItem item;

    AudioItemListener(Audio151626 owner, AudioItem item)
    {
        this.owner=owner;
        this.item=item;
    }

    @Override
    public final void getEntry_Complete(Entry entry) {
        owner.showTrackInfo(item, entry);
    }

    @Override
    public final void getEntry_Failed(String url, int code) {
        switch (code) {
            case Listeners.MALFORMED:
            case Listeners.NO_PAGE:
                owner.lastBadHtml = url;
                break;
        }
    }

}
