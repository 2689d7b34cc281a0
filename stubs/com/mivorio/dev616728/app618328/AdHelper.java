// Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad layout empty.
package com.mivorio.dev616728.app618328;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
