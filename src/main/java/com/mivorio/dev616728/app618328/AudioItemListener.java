package com.mivorio.dev616728.app618328;

/**
 * Forwards entries for one item to its owner, and records the filename for selected result codes.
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
    public final void getEntry_Failed(String filename, int result) {
        switch (result) {
            // Only results -3 and -1 record the filename. All other codes are ignored.
            case -3:
            case -1:
                owner.lastBadHtml = filename;
                break;
        }
    }

}
