package com.mivorio.dev616728.app618328;

/**
 * Passes loaded item details back to the activity for the item captured at construction.
 */
final class Audio151822$16 implements Listeners.ItemCallback {
    final Audio151822 activity;
    final AudioItem item;

    Audio151822$16(Audio151822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ItemDetails details) {
        activity.handleItemDetails(item, details);
    }

    @Override
    public final void onError(String reason, int statusCode) {
        // Only status codes -3 and -1 record the reason. Any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastErrorMessage = reason;
                break;
        }
    }
}
