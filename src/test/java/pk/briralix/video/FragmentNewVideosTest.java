/*
 * Robolectric tests that start the real launcher through RunApp's helpers and run it against
 * YouTubeStandIn, which setUp reloads before every test along with zeroing the ad counters. The
 * tests read the screen only: rows as text, visibility of the spinner, the no-result label and the
 * retry layout, and the WebView's last URL. Because the sources answer in no fixed order, row
 * checks compare sets, and taps map a row back to its video id through its text. Other tests check
 * duration formatting, banner lifecycle, interstitial counts and the Analytics screen name.
 */
package pk.briralix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.briralix.video.RunApp.launch;
import static pk.briralix.video.RunApp.rows;
import static pk.briralix.video.RunApp.shown;
import static pk.briralix.video.RunApp.tap;
import static pk.briralix.video.RunApp.waitFor;

import android.webkit.WebView;

import com.appbrain.InterstitialBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pk.briralix.video.activities.ActivityHome;
import pk.briralix.video.activities.GlobalActivity;
import pk.briralix.video.utils.MySingleton;
import pk.briralix.video.utils.Utils;
import youtube.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class FragmentNewVideosTest {

    /**
     * The key in YouTubeStandIn.sources whose videos sourcesWithoutVideos rewrites.
     */
    private static final String PLAYLIST = "PLcooking0000000000000000000000000c";
    /**
     * Rows as RunApp.rows formats them, title, channel and duration, with durations already in
     * clock form.
     */
    private static final String WORKSHOP = "Fitting drawer runners | Daily Workshop | 04:13";
    private static final String GARDEN = "Putting the garden to bed | Garden Notes | 01:02:03";
    private static final String COOKING = "Bread without kneading | Cooking Playlist | 00:45";
    private static final String EMBED = "https://www.youtube.com/embed/";

    @Before
    public void setUp() throws Exception {
        YouTubeStandIn.start();
        // The counters are static, so zeroing them here makes each test count only its own loads
        // and shows.
        InterstitialAd.loads = InterstitialAd.shows = InterstitialBuilder.shows = 0;
    }

    private ActivityHome loaded() throws Exception {
        ActivityHome activity = launch().get();
        // Waits for all three sources' newest videos; if they never arrive, waitFor returns anyway
        // and the caller's asserts report it.
        waitFor(() -> rows(activity).size() == 3);
        return activity;
    }

    private static String played(ActivityHome activity) {
        // Robolectric's shadow keeps the last URL passed to loadUrl; it is null when nothing has
        // been loaded.
        return shadowOf((WebView) activity.findViewById(R.id.webPlayer)).getLastLoadedUrl();
    }

    private static void assertRows(ActivityHome activity, String... expected) {
        List<String> rows = rows(activity);
        assertEquals(expected.length, rows.size());
        // Order is not checked, since the sources answer in any order; comparing the size as well
        // catches an extra row that repeats an expected one.
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(rows));
    }

    @Test
    public void launcherStartsWithGlobalActivityAndShowsTheSpinner() throws Exception {
        // Every API path contains "/youtube/", so all list requests are held and the screen stays
        // in its loading state for the checks below; the next setUp releases them.
        YouTubeStandIn.holdOn = "/youtube/";
        ActivityHome activity = launch().get();
        assertTrue(activity.getApplication() instanceof GlobalActivity);
        assertTrue(shown(activity, R.id.prgLoading));
        assertTrue(shown(activity, R.id.ultimate_recycler_view));
    }

    @Test
    public void listShowsTheNewestVideoOfEachSource() throws Exception {
        ActivityHome activity = loaded();
        assertRows(activity, WORKSHOP, GARDEN, COOKING);
        assertFalse(shown(activity, R.id.prgLoading));
    }

    @Test
    public void firstLoadedVideoPlays() throws Exception {
        ActivityHome activity = loaded();
        // Any source's newest video is accepted, since which one arrives first is not fixed.
        assertTrue(Arrays.asList(EMBED + "wkDrawer002", EMBED + "gdWinter001", EMBED + "ckBread0001")
                .contains(played(activity)));
    }

    @Test
    public void tappedRowPlaysAndInterstitialWaitsForTheInterval() throws Exception {
        ActivityHome activity = loaded();
        // The test expects the first tap to show an interstitial and the second, right after, to
        // fall inside the interval, so the count stays at 1.
        tap(activity, 1);
        // Row order on screen varies, so the expected id is derived from the tapped row's text.
        assertEquals(EMBED + id(rows(activity).get(1)), played(activity));
        assertEquals(1, InterstitialAd.shows);
        tap(activity, 2);
        assertEquals(EMBED + id(rows(activity).get(2)), played(activity));
        assertEquals(1, InterstitialAd.shows);
    }

    private static String id(String row) {
        // For example GARDEN gives "gdWinter001"; any row that is neither WORKSHOP nor GARDEN
        // falls through to the cooking id.
        return row.equals(WORKSHOP) ? "wkDrawer002" : row.equals(GARDEN) ? "gdWinter001" : "ckBread0001";
    }

    @Test
    public void sourcesWithoutVideos() throws Exception {
        // The playlist answers last, with a video that has no medium thumbnail, then with none:
        // the channels' videos still show
        YouTubeStandIn.sources.getJSONArray(PLAYLIST).getJSONObject(0).put("thumbnails", new JSONObject());
        // Two rounds: first the playlist with the edited video, then an empty playlist.
        for (JSONArray playlist : new JSONArray[]{YouTubeStandIn.sources.getJSONArray(PLAYLIST), new JSONArray()}) {
            YouTubeStandIn.sources.put(PLAYLIST, playlist);
            // Only the playlist request is held, so the two channels answer before it.
            YouTubeStandIn.holdOn = "playlistId";
            ActivityHome activity = launch().get();
            int[] finished = {0};
            MySingleton.getInstance(activity).getRequestQueue().addRequestFinishedListener(request -> finished[0]++);
            // Waits for two finished requests on the app's queue while the playlist is still held,
            // and only then releases it.
            waitFor(() -> finished[0] == 2);
            YouTubeStandIn.release();
            // Two rows in both rounds: the playlist's video adds none.
            waitFor(() -> rows(activity).size() == 2);
            assertRows(activity, WORKSHOP, GARDEN);
        }

        // No source has videos: the label shows
        for (String source : new String[]{"UCworkshop0000000000000a", "UCgarden000000000000000b"}) {
            // The playlist is still the empty array from the loop's last round, so with both
            // channels emptied no source has videos.
            YouTubeStandIn.sources.put(source, new JSONArray());
        }
        ActivityHome empty = launch().get();
        waitFor(() -> shown(empty, R.id.lblNoResult) && !shown(empty, R.id.prgLoading));
        assertTrue(shown(empty, R.id.lblNoResult));
        assertFalse(shown(empty, R.id.ultimate_recycler_view));
    }

    @Test
    public void retryLoadsTheListAfterFailedRequests() throws Exception {
        // Every request fails; then only the durations fail, after every source has answered
        for (String failing : new String[]{"", "/videos"}) {
            YouTubeStandIn.failOn = failing;
            ActivityHome activity = launch().get();
            waitFor(() -> shown(activity, R.id.lytRetry) && !shown(activity, R.id.prgLoading));
            assertTrue(shown(activity, R.id.lytRetry));
            // The failure is cleared before Retry is clicked so the reload can succeed.
            YouTubeStandIn.failOn = null;
            activity.findViewById(R.id.raisedRetry).performClick();
            waitFor(() -> rows(activity).size() == 3);
            assertRows(activity, WORKSHOP, GARDEN, COOKING);
        }
    }

    @Test
    public void durationsTurnIntoClockTime() {
        assertEquals("04:13", Utils.getTimeFromString("PT4M13S"));
        assertEquals("01:02:03", Utils.getTimeFromString("PT1H2M3S"));
        assertEquals("00:45", Utils.getTimeFromString("PT45S"));
        // PT2H7S has no minutes group, which reads as 0, giving 02:00:07.
        assertEquals("02:00:07", Utils.getTimeFromString("PT2H7S"));
        assertEquals("10:00", Utils.getTimeFromString("PT10M"));
    }

    @Test
    public void bannerIsLoadedForTheTestDeviceResumedAndDestroyed() throws Exception {
        ActivityController<ActivityHome> controller = launch();
        AdView adView = controller.get().findViewById(R.id.adView);
        // Waits until the activity has passed a request to adView.loadAd, which keeps it in
        // adView.request.
        waitFor(() -> adView.request != null);
        assertTrue(shown(controller.get(), R.id.adView));
        assertTrue(adView.request.testDevices.contains(controller.get().getString(R.string.test_device_id)));
        assertTrue(adView.resumed);
        // Drives the lifecycle to the end in order, so the activity's destroy handling has run
        // before destroyed is checked.
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
        // Also calls Utils.admobVisibility directly: false hides the banner with GONE and returns
        // false.
        assertFalse(Utils.admobVisibility(adView, false));
        assertEquals(android.view.View.GONE, adView.getVisibility());
    }

    @Test
    public void interstitialsLoadReloadAndShowOnFreshStartOnly() throws Exception {
        ActivityController<ActivityHome> controller = launch();
        // Expected right after setup: one interstitial loaded and one AppBrain interstitial shown.
        assertEquals(1, InterstitialAd.loads);
        assertEquals(1, InterstitialBuilder.shows);
        ActivityHome activity = controller.get();
        waitFor(() -> rows(activity).size() == 3);
        tap(activity, 0);
        assertEquals(1, InterstitialAd.shows);
        // show() here calls onAdClosed at once, and the test expects the app to load the next
        // interstitial from there.
        assertEquals(2, InterstitialAd.loads);
        // recreate gives onCreate a saved state, and the unchanged AppBrain count shows it is
        // displayed only on a fresh start.
        controller.recreate();
        assertEquals(1, InterstitialBuilder.shows);
    }

    @Test
    public void screenViewGoesThroughTheTracker() throws Exception {
        ActivityHome activity = launch().get();
        // "&cd" is the Analytics parameter that holds the screen name; the test expects "New
        // Videos" to be set on the shared tracker.
        assertEquals("New Videos", ((GlobalActivity) activity.getApplication()).getDefaultTracker().get("&cd"));
    }
}
