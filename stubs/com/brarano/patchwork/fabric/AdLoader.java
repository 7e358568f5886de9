package com.brarano.patchwork.fabric;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.brarano.patchwork.fabric.ads.AdConfig;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is loaded, and the given ad slot
 * is left empty and hidden.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig config) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }
}
