/*
 * Keeps two values that every activity shares. getDefaultTracker builds the Analytics tracker from
 * R.string.tracker_id on its first call and returns that same tracker afterwards; it is
 * synchronized so that two concurrent first calls build only one tracker.
 */
package pk.briralix.video.activities;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import pk.briralix.video.R;

/**
 * The application: holds the Google Analytics tracker and the time the last interstitial was
 * shown, so that every screen shares the interval.
 */
public class GlobalActivity extends Application {

    private Tracker mTracker;
    /**
     * Zero until setLastTimeAdShown is first called; it lives only in memory and starts again at
     * zero in each new process.
     */
    private long mLastTimeAdShown = 0;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.tracker_id));
        }
        return mTracker;
    }

    public long getLastTimeAdShown() {
        return mLastTimeAdShown;
    }

    public void setLastTimeAdShown(long lastTimeAdShown) {
        mLastTimeAdShown = lastTimeAdShown;
    }
}
