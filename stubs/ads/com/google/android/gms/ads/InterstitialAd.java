// Stand-in for AdMob's InterstitialAd (no registry serves the ads SDK): loadAd makes an ad
// ready; show() shows it and closes it at once, as a user would. It counts loads and shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int loads;
    public static int shows;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Ready at once with no onAdLoaded call; AdMob loads asynchronously, then calls it.
     */
    public void loadAd(AdRequest adRequest) {
        loads++;
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        shows++;
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
