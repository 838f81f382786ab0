/*
 * Static helpers that FragmentNewVideosTest imports, plus run(), which prints one screen. launch
 * builds the activity the manifest names for the launcher and takes it through setup; waitFor
 * pumps the main looper and real time until a condition holds. rows, shown and list read only
 * views, so they report what is laid out rather than adapter data, and tap sends touch events to a
 * row by its child index.
 */
package pk.briralix.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pk.briralix.video.activities.ActivityHome;
import youtube.YouTubeStandIn;

/**
 * Starts the app's launcher activity under Robolectric against the YouTube stand-in and prints
 * what the screen shows: mvn test -Dtest=RunApp. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Loads the data and redirects the JVM's https URLs, so the app's requests run unchanged.
        YouTubeStandIn.start();
        ActivityHome activity = launch().get();
        // Stops at the first of three end states: rows, the no-result label or the retry layout;
        // if none comes in time, it prints whatever is shown.
        waitFor(() -> !rows(activity).isEmpty() || shown(activity, R.id.lblNoResult) || shown(activity, R.id.lytRetry));
        System.out.println("Rows (title | channel | duration): " + rows(activity));
        System.out.println("No result shown: " + shown(activity, R.id.lblNoResult)
                + ", retry shown: " + shown(activity, R.id.lytRetry));
        System.out.println("Player: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webPlayer)).getLastLoadedUrl());
    }

    /** Starts the activity that the manifest names for the launcher. */
    @SuppressWarnings("unchecked")
    static ActivityController<ActivityHome> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // getComponent then throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked: a launcher that isn't ActivityHome fails later, where get() is
        // assigned to ActivityHome.
        Class<ActivityHome> launcher = (Class<ActivityHome>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so onCreate has run and the
        // fragment transaction is committed.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Lets the main looper and the layout run until the condition holds, ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, and no error is raised if it never holds.
        // Each round advances the looper clock 20 ms and sleeps 30 ms of real time so server and
        // Volley threads can answer: 200 rounds give at most 4 s of looper time and 6 s of sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
        // Runs even when the condition already held, so work posted by the last change runs before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean shown(ActivityHome activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static RecyclerView list(ActivityHome activity) {
        // The inner RecyclerView holds the row views that rows and tap read.
        return ((UltimateRecyclerView) activity.findViewById(R.id.ultimate_recycler_view)).mRecyclerView;
    }

    /** The rows on screen, each as "title | channel | duration". */
    static List<String> rows(ActivityHome activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(activity);
        // Reads child views, so only rows laid out on screen count, in screen order; a hidden list
        // gives an empty result.
        for (int i = 0; shown(activity, R.id.ultimate_recycler_view) && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.lblTitle) + " | " + text(row, R.id.lblChannelName) + " | " + text(row, R.id.lblDuration));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row with touch events, as ItemTouchListenerAdapter reads them. */
    static void tap(ActivityHome activity, int position) {
        RecyclerView list = list(activity);
        View row = list.getChildAt(position);
        // getX and getY are relative to the list, so this is the row's centre in the list's
        // coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point 50 ms apart make a short tap rather than a long press or a
        // scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
