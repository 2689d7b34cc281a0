/*
 * Test helper registered with the app's LocalBroadcastManager for chosen actions; it keeps every
 * intent it receives in arrival order, and names() turns them into short labels so tests can
 * compare whole sequences.
 */
package com.mivorio.dev616728.app618328;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in order. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Tests also read its size to wait until a given number have arrived.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }

        // An IntentFilter with the default category matches intents that carry that category as
        // well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions' last segments and, for state changes, the state: "STATE_CHANGED:Playing". */
    List<String> names() {
        List<String> names = new ArrayList<>();

        for (Intent intent : received) {
            String action = intent.getAction();
            String state = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.STATE");
            // Example: an action ending in FileDownloader.broadcast.PROGRESS with no state extra
            // gives PROGRESS, while STATE_CHANGED with state Preparing gives
            // STATE_CHANGED:Preparing.
            names.add(action.substring(action.lastIndexOf('.') + 1) + ((state != null) ? ":" + state : ""));
        }

        return names;
    }
}
