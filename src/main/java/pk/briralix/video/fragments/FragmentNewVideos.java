/*
 * Shows the newest video of each channel or playlist passed in the fragment arguments, fetched
 * from the YouTube Data API with Volley. onCreateView reads three parallel arrays, sets up banner,
 * interstitial and analytics, builds the list, then calls getVideoData. getVideoData sends one
 * request per source, and each answer appends rows to mTempVideoData and ids to mVideoIds. When
 * the count of answers reaches the number of sources, getDuration asks for all durations at once
 * and moves the finished rows into mVideoData, which backs the adapter. The hosting activity must
 * implement OnVideoSelectedListener: it receives the first video found and every tapped row.
 */
package pk.briralix.video.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pk.briralix.video.R;
import pk.briralix.video.activities.GlobalActivity;
import pk.briralix.video.adapters.AdapterList;
import pk.briralix.video.utils.MySingleton;
import pk.briralix.video.utils.Utils;

/**
 * Fragment that loads the newest videos of the selected channels and playlists.
 */
public class FragmentNewVideos extends Fragment implements View.OnClickListener{

    /**
     * Sent to the analytics tracker as the screen name, but only when a tracker id is configured.
     */
    public static final String screenName = "New Videos";
    GlobalActivity globalVariable;
    private AdapterList mAdapterList = null;
    private UltimateRecyclerView mUltimateRecyclerView;
    private TextView mLblNoResult;
    private LinearLayout mLytRetry;
    private CircleProgressBar mPrgLoading;
    /**
     * Rows gathered during the current round while they wait for their durations; getDuration
     * reads them by index, so their order must match the ids in mVideoIds.
     */
    private ArrayList<HashMap<String, String>> mTempVideoData = new ArrayList<>();
    /**
     * Rows backing the adapter; replaced in onCreateView before the adapter is built and
     * afterwards only appended to, so adapter positions equal indices here.
     */
    private ArrayList<HashMap<String, String>> mVideoData = new ArrayList<>();
    /**
     * Together with mVideoTypes and mChannelIds this forms parallel lists: index i in all three
     * describes the same source.
     */
    private ArrayList<String> mChannelNames;
    private ArrayList<String> mVideoTypes;
    private ArrayList<String> mChannelIds;
    /**
     * Appended to every source URL; the empty string asks the API for the first page.
     */
    private String mNextPageToken = "";
    /**
     * Counts the success answers of the current round, compared against mChannelIds.size() to know
     * when every source has answered.
     */
    private int mNumberOfLooping = 0;
    /**
     * Comma-separated ids in arrival order; after answers with ids a and b it reads "a,b," with a
     * trailing comma.
     */
    private String mVideoIds = "";
    private boolean mIsAdmobVisible;
    private String mDuration = "00:00";
    /**
     * Stays true until some source returns at least one item; while it is true and the adapter is
     * empty, an empty answer switches to the no-result label.
     */
    private boolean mIsAppFirstLaunched = true;
    /**
     * Set once per fragment instance and never reset, so the activity is auto-sent a video only
     * for the first item of the first round.
     */
    private boolean mIsFirstVideo = true;
    private OnVideoSelectedListener mCallback;
    private AdView mAdView;
    /**
     * Minutes between interstitial shows, read from resources and converted to milliseconds at the
     * click check.
     */
    int interstitial_time = 0;
    private InterstitialAd interstitialAd;
    /**
     * Kept so onAdClosed can reload the interstitial with the same request.
     */
    private AdRequest interstitialAdRequest;

    private static final String TAG = "FragmentNewVideos";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public FragmentNewVideos() {
    }

    /**
     * Load the durations of the collected videos and move them into the list.
     */
    private void getDuration() {
        // One videos request with contentDetails for every id in mVideoIds; getVideoData must have
        // filled mVideoIds and mTempVideoData before this runs.
        String url = "https://www.googleapis.com/youtube/v3/videos?part=contentDetails&fields=pageInfo(totalResults),items(contentDetails(duration))&&key="
                + getResources().getString(R.string.youtube_apikey) + "&id=" + mVideoIds;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    JSONArray dataItemArrays;
                    JSONObject itemContentObject;

                    @Override
                    public void onResponse(JSONObject response) {
                        // Answers can arrive after the fragment is detached, when getResources and
                        // the views can no longer be used.
                        if (getActivity() == null || !isAdded()) return;

                        try {
                            haveResultView();
                            // Parse the JSON response array by order
                            dataItemArrays = response.getJSONArray("items");
                            // Item n is paired with mTempVideoData entry n; with three items and
                            // three entries, three rows are built and inserted at positions size-1
                            // after each add.
                            if (dataItemArrays.length() > 0 && !mTempVideoData.isEmpty()) {
                                for (int n = 0; n < dataItemArrays.length(); n++) {
                                    HashMap<String, String> map = new HashMap<>();
                                    itemContentObject = dataItemArrays.getJSONObject(n);
                                    itemContentObject = itemContentObject.getJSONObject("contentDetails");
                                    mDuration = itemContentObject.getString("duration");

                                    map.put("duration", Utils.getTimeFromString(mDuration));
                                    map.put("url", mTempVideoData.get(n).get("url"));
                                    map.put("title", mTempVideoData.get(n).get("title"));
                                    map.put("videoId", mTempVideoData.get(n).get("videoId"));
                                    map.put("publishedAt", mTempVideoData.get(n).get("publishedAt"));
                                    mVideoData.add(map);

                                    // Notifying one insertion per row at the end of the list keeps
                                    // adapter positions aligned with mVideoData.
                                    mAdapterList.notifyItemInserted(mVideoData.size() - 1);
                                }
                                // Clear temporary array container
                                mTempVideoData.clear();
                                // A fresh list so the next round starts empty.
                                mTempVideoData = new ArrayList<>();
                            } else if (mIsAppFirstLaunched && mAdapterList.getAdapterItemCount() <= 0) {
                                noResultView();
                            }
                        } catch (JSONException e) {
                            Log.d("Devstudio:" + TAG, "JSON Parsing error: " + e.getMessage());
                            mPrgLoading.setVisibility(View.GONE);
                        }

                        // The progress bar is hidden on success and also after a parse error.
                        mPrgLoading.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) return;

                Log.d("Devstudio:" + TAG, "on Error Response get duration: " + error.getMessage());

                try {
                    if (error instanceof NoConnectionError) {
                        getResources().getString(R.string.no_internet_connection);
                    } else {
                        getResources().getString(R.string.response_error);
                    }

                    // Switch to Retry View if no results
                    if (mVideoData.size() == 0) {
                        retryView();
                    }
                    mPrgLoading.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.d("Devstudio:" + TAG, "failed catch volley " + ex.toString());
                    mPrgLoading.setVisibility(View.GONE);
                }

            }
        });

        // Retry policy
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.ARG_TIMEOUT_MS,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add this to request queue to send to volley / server
        MySingleton.getInstance(getActivity()).getRequestQueue().add(jsObjRequest);
    }

    /**
     * Request the newest video of every channel or playlist.
     */
    private void getVideoData() {
        // One request per channel or playlist. Each asks for a single item (maxResults=1), so a
        // round yields at most one video per source.
        // A round starts with no answers, ids or entries left from an earlier one.
        mNumberOfLooping = 0;
        // Each round starts with no ids and no pending rows, so getDuration sees only this round's
        // videos.
        mVideoIds = "";
        mTempVideoData.clear();
        for (int i = 0; i < mChannelIds.size(); i++) {
            // The type strings must parse as integers; 2 selects the playlistItems endpoint, any
            // other value a date-ordered channel search.
            final int videoType = Integer.parseInt(mVideoTypes.get(i));
            String url;
            if (videoType == 2) {
                url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,id&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,thumbnails,publishedAt,resourceId(videoId)))&key="
                        + getResources().getString(R.string.youtube_apikey)
                        + "&" + "playlistId=" + mChannelIds.get(i)
                        + "&" + "pageToken=" + mNextPageToken
                        + "&" + "maxResults=" + 1;
            } else {
                url = "https://www.googleapis.com/youtube/v3/search?part=snippet,id&order=date&type=video&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(title,thumbnails,publishedAt))&key="
                        + getResources().getString(R.string.youtube_apikey)
                        + "&" + "channelId=" + mChannelIds.get(i)
                        + "&" + "pageToken=" + mNextPageToken
                        + "&" + "maxResults=" + 1;
            }
            // Captured as final so each listener labels its rows with the name of its own source.
            final String channelName = mChannelNames.get(i);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        JSONArray dataItemArray;
                        JSONObject itemIdObject;
                        JSONObject itemSnippetObject;
                        JSONObject itemSnippetResourceIdObject;
                        JSONObject itemSnippetThumbnailsObject;

                        @Override
                        public void onResponse(JSONObject response) {
                            // Counted before the detach check, so an answer that arrives after
                            // detaching still counts toward the total.
                            mNumberOfLooping++;
                            if (getActivity() == null || !isAdded()) return;

                            try {
                                // Parse the JSON response array by order
                                dataItemArray = response.getJSONArray("items");

                                if (dataItemArray.length() > 0) {
                                    haveResultView();
                                    for (int n = 0; n < dataItemArray.length(); n++) {
                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject jsonObject = dataItemArray.getJSONObject(n);

                                        itemSnippetObject = jsonObject.getJSONObject("snippet");
                                        String videoId;
                                        // Playlist items carry the video id under
                                        // snippet.resourceId, while search results carry it under
                                        // id.
                                        if (videoType == 2) {
                                            itemSnippetResourceIdObject = itemSnippetObject.getJSONObject("resourceId");

                                            map.put("videoId", itemSnippetResourceIdObject.getString("videoId"));

                                            videoId = itemSnippetResourceIdObject.getString("videoId");
                                        } else {
                                            itemIdObject = jsonObject.getJSONObject("id");

                                            map.put("videoId", itemIdObject.getString("videoId"));

                                            videoId = itemIdObject.getString("videoId");
                                        }

                                        // Only the first item of whichever source answers first
                                        // with items is sent to the activity; the order depends on
                                        // network timing.
                                        if (mIsFirstVideo && n == 0) {
                                            mIsFirstVideo = false;
                                            mCallback.onVideoSelected(videoId);
                                        }

                                        map.put("title", itemSnippetObject.getString("title"));
                                        // The channel name is shown in place of the publish date
                                        map.put("publishedAt", channelName);

                                        // A missing medium thumbnail throws JSONException, which
                                        // stops reading the remaining items of this answer.
                                        itemSnippetThumbnailsObject = itemSnippetObject.getJSONObject("thumbnails");
                                        itemSnippetThumbnailsObject = itemSnippetThumbnailsObject.getJSONObject("medium");
                                        map.put("url", itemSnippetThumbnailsObject.getString("url"));
                                        // Appended in step with mTempVideoData, once the item has
                                        // been read whole, which keeps the two in the same order
                                        // for getDuration.
                                        mVideoIds = mVideoIds + videoId + ",";
                                        mTempVideoData.add(map);

                                    }

                                    // The token is kept only when an answer holds exactly 8 items;
                                    // otherwise the next round starts again from the first page.
                                    if (dataItemArray.length() == 8) {
                                        mNextPageToken = response.getString("nextPageToken");
                                    } else {
                                        mNextPageToken = "";
                                    }
                                    // Once any source has returned items, later empty answers no
                                    // longer switch to the no-result label.
                                    mIsAppFirstLaunched = false;
                                } else if (mIsAppFirstLaunched && mAdapterList.getAdapterItemCount() <= 0) {
                                    noResultView();
                                }
                            } catch (JSONException e) {
                                Log.d("Devstudio:" + TAG, "JSON Parsing error: " + e.getMessage());
                                mPrgLoading.setVisibility(View.GONE);
                            }
                            // Load the durations once every channel has answered
                            if (mNumberOfLooping == mChannelIds.size()) {
                                // With three sources, the third success answer raises the count to
                                // 3 and starts one duration request for all collected ids.
                                getDuration();
                            }
                            // Hidden after every success answer, even before the duration request
                            // finishes.
                            mPrgLoading.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null || !isAdded()) return;

                    Log.d("Devstudio:" + TAG, "on Error Response get video data: " + error.getMessage());

                    try {
                        if (error instanceof NoConnectionError) {
                            getResources().getString(R.string.no_internet_connection);
                        } else {
                            getResources().getString(R.string.response_error);
                        }

                        // Switch to Retry View if no results
                        if (mVideoData.size() == 0) {
                            retryView();
                        } else {
                            // With rows already shown, the load-more footer is removed and the
                            // list redrawn instead of hiding it.
                            mAdapterList.setCustomLoadMoreView(null);
                            mAdapterList.notifyDataSetChanged();
                        }
                        mPrgLoading.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        Log.d("Devstudio:" + TAG, "failed catch volley " + ex.toString());
                        mPrgLoading.setVisibility(View.GONE);
                    }

                }
            });

            // Retry policy
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.ARG_TIMEOUT_MS,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add this to request queue to send to volley / server
            MySingleton.getInstance(getActivity()).getRequestQueue().add(jsObjRequest);

        }
    }

    // Switch between layout views when has result view
    private void haveResultView() {
        // Shows the list and hides the retry layout and the no-result label.
        mLytRetry.setVisibility(View.GONE);
        mUltimateRecyclerView.setVisibility(View.VISIBLE);
        mLblNoResult.setVisibility(View.GONE);
    }

    // Switch between layout views when no result view
    private void noResultView() {
        // Shows only the no-result label.
        mLytRetry.setVisibility(View.GONE);
        mUltimateRecyclerView.setVisibility(View.GONE);
        mLblNoResult.setVisibility(View.VISIBLE);
    }

    // Switch between layout views when retry view
    private void retryView() {
        // Shows only the retry layout, whose button calls onClick.
        mLytRetry.setVisibility(View.VISIBLE);
        mUltimateRecyclerView.setVisibility(View.GONE);
        mLblNoResult.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails fast with a readable message when the activity lacks the listener,
        // instead of failing later at the first callback.
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnVideoSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoSelectedListener");
        }
    }

    // OnItemClickListener for handling video selection on the list
    public interface OnVideoSelectedListener {
        /**
         * Receives the YouTube video id of the auto-selected first video or of a tapped row.
         */
        void onVideoSelected(String videoId);
    }


    @Override
    public void onClick(View v) {
        // Only the retry button is handled; it shows the progress bar and the list and starts a
        // new round, while rows already in mVideoData are kept and new ones are appended.
        switch (v.getId()) {
            case R.id.raisedRetry:
                mPrgLoading.setVisibility(View.VISIBLE);
                haveResultView();

                // HTTP Request getVideoData();
                getVideoData();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must hold the three string arrays, each with the same length.
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
        Bundle bundle = this.getArguments();
        setHasOptionsMenu(true);

        // The first entry of each array is skipped
        mChannelNames = new ArrayList<>(Arrays.asList(bundle.getStringArray("channel_names")));
        mVideoTypes = new ArrayList<>(Arrays.asList(bundle.getStringArray("video_type")));
        mChannelIds = new ArrayList<>(Arrays.asList(bundle.getStringArray("channel_ids")));
        mChannelNames.remove(0);
        mVideoTypes.remove(0);
        mChannelIds.remove(0);

        mUltimateRecyclerView = (UltimateRecyclerView) rootView.findViewById(R.id.ultimate_recycler_view);
        mLblNoResult = (TextView) rootView.findViewById(R.id.lblNoResult);
        mLytRetry = (LinearLayout) rootView.findViewById(R.id.lytRetry);
        mPrgLoading = (CircleProgressBar) rootView.findViewById(R.id.prgLoading);
        Button btnRetry = (Button) rootView.findViewById(R.id.raisedRetry);
        mAdView = (AdView) rootView.findViewById(R.id.adView);

        btnRetry.setOnClickListener(this);

        mPrgLoading.setColorSchemeResources(R.color.accent_color);


        // Start showing progress loading
        mPrgLoading.setVisibility(View.VISIBLE);

        // A new view starts in first-launch mode, so an empty first answer can show the no-result
        // label.
        mIsAppFirstLaunched = true;

        // Check for admob visibility
        mIsAdmobVisible = Utils.admobVisibility(mAdView, true);

        // Sync Load ad
        new SyncShowAd(mAdView).execute();

        // Read before the click listener that converts it to milliseconds.
        interstitial_time = getResources().getInteger(R.integer.admob_interstitial_time);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getActivity().getResources().getString(R.string.interstitial_ad_unit_id));
        Log.d("Interstitial", "release");
        interstitialAdRequest = new AdRequest.Builder()
                .addTestDevice(getActivity().getResources().getString(R.string.test_device_id))
                .build();
        interstitialAd.loadAd(interstitialAdRequest);
        // On close, the interstitial reloads so one is ready for the next interval; load failures
        // are ignored.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(interstitialAdRequest);
            }
        });

        String tracker = getString(R.string.tracker_id);
        // The application context must be GlobalActivity or the cast throws; it stores the last
        // interstitial time shared across screens.
        globalVariable = (GlobalActivity)getActivity().getApplicationContext();
        // An empty tracker id turns off the screen view hit.
        if (tracker.length()!=0) {
            Tracker t = globalVariable.getDefaultTracker();
            // Set screen name.
            t.setScreenName(screenName);

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        AppBrain.init(getActivity());
        // The AppBrain interstitial shows only on a fresh creation, not when the fragment is
        // restored from saved state.
        if(savedInstanceState == null) {
            InterstitialBuilder.create().show(getActivity());
        }

        // A new list for each created view, handed to the adapter so both share the same rows.
        mVideoData = new ArrayList<>();
        mAdapterList = new AdapterList(getActivity(), mVideoData);
        mUltimateRecyclerView.setAdapter(mAdapterList);
        mUltimateRecyclerView.setHasFixedSize(false);
        mUltimateRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mUltimateRecyclerView.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(mUltimateRecyclerView.mRecyclerView,
                new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, View clickedView, int position) {
                        // Positions past the data, such as a footer row, select nothing but can
                        // still trigger the ad check.
                        if(position <mVideoData.size()) {
                            mCallback.onVideoSelected(mVideoData.get(position).get("videoId"));
                        }

                        // Show ads on every interval
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            long now = System.currentTimeMillis();
                            // With interstitial_time 3 the gap is 180000 ms; the ad shows only
                            // when more than three minutes have passed since the time stored in
                            // globalVariable.
                            if (now > globalVariable.getLastTimeAdShown() + interstitial_time*60*1000) {
                                interstitialAd.show();
                                globalVariable.setLastTimeAdShown(now);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(RecyclerView parent, View clickedView, int position) {
                    }
                }));

        // Starts the first round once the adapter exists, because the listeners insert into it.
        getVideoData();

        return rootView;
    }

    /**
     * Builds the banner request on a background thread, then loads it in onPostExecute on the main
     * thread, where the ad view may be used.
     */
    public class SyncShowAd extends AsyncTask<Void, Void, Void> {
        AdView ad;
        AdRequest adRequest;
        int interstitialTrigger;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // No request is built when the banner is hidden, and onPostExecute then skips loading.
            if (mIsAdmobVisible) {
                adRequest = new AdRequest.Builder()
                        .addTestDevice(getActivity().getResources().getString(R.string.test_device_id))
                        .build();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (mIsAdmobVisible) {
                // Load Admob banner ad
                ad.loadAd(adRequest);
            }
        }

        /**
         * Keeps the banner view that onPostExecute loads.
         */
        public SyncShowAd(AdView a) {
            this.ad = a;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner when the fragment is destroyed.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner along with the fragment.
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
