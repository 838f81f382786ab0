// Stand-in for AppBrain's InterstitialBuilder (no registry serves it): counts the shows.
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {
    public static int shows;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public boolean show(Context context) {
        shows++;
        return true;
    }
}
