package com.mivorio.dev616728.app618328;

final class Audio151602StreamInfoListener
        implements GetRemoteMetadataTaskListener {
    Audio151602StreamInfoListener(Audio151626 audio151602, AudioItem audioitem) {
        outer = audio151602;
        item = audioitem;
    }

    @Override
    public final void getEntry_Complete(Entry details) {
        outer.showTrackInfo(item, details);
    }

    @Override
    public final void getEntry_Failed(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; every other code is dropped
        // without effect.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;

            default:
                break;
        }
    }

    private final Audio151626 outer;

    private final AudioItem item;
}
