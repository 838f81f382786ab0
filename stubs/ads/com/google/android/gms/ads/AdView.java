// Stand-in for AdMob's AdView (no registry serves the ads SDK): an empty banner that keeps
// the request it was loaded with and whether it was resumed or destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdRequest request;
    public boolean resumed;
    public boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the request; AdMob's AdView would fetch and draw a banner.
     */
    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public void resume() {
        resumed = true;
    }

    public void destroy() {
        destroyed = true;
    }
}
