package com.elnonex.monkey.androapp2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's ad manager, which is not rebuilt: no ads are loaded or shown.
 * loadContentAd leaves the ad layout empty and refresh does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
