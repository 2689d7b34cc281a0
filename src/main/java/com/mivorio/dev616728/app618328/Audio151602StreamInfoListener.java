/*
 * Passes stream lookup results for the captured item to Audio151626.showTrackInfo.
 */
package com.mivorio.dev616728.app618328;

final class Audio151602StreamInfoListener
        implements GetRemoteMetadataTaskListener {
    Audio151602StreamInfoListener(Audio151626 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void getEntry_Complete(Entry details) {
        outer.showTrackInfo(item, details);
    }

    @Override
    public final void getEntry_Failed(String url, int code) {
        // MALFORMED and NO_PAGE record the failing url in lastBadHtml. Any other code is ignored,
        // and a failure shows no dialog or toast.
        switch (code) {
            case Listeners.MALFORMED:
            case Listeners.NO_PAGE:
                outer.lastBadHtml = url;
                break;

            default:
                break;
        }
    }

    private final Audio151626 outer;

    private final AudioItem item;
}
