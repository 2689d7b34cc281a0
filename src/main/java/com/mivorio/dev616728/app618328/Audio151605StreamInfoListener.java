package com.mivorio.dev616728.app618328;

final class Audio151605StreamInfoListener
        implements GetRemoteMetadataTaskListener {
    Audio151605StreamInfoListener(Audio151626 audio151605, AudioItem audioitem) {
        outer = audio151605;
        item = audioitem;
    }

    @Override
    public final void getEntry_Complete(Entry details) {
        outer.showTrackInfo(item, details);
    }

    @Override
    public final void getEntry_Failed(String s, int i) {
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
