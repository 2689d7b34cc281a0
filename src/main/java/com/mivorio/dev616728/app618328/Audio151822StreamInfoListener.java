package com.mivorio.dev616728.app618328;

/**
 * Passes loaded item details back to the activity for the item captured at construction.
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
    public final void getEntry_Failed(String reason, int statusCode) {
        // Only status codes -3 and -1 record the reason. Any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastHtml = reason;
                break;
        }
    }
}
