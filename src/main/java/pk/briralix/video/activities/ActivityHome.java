/*
 * Lays out a WebView player above a FragmentNewVideos list and connects the two. onCreate switches
 * on JavaScript in the player, then, on a fresh start only, passes the fragment three string
 * arrays from resources as arguments and adds it to fragment_container. The fragment reports a
 * chosen video id through onVideoSelected, which points the WebView at YouTube's embed page for
 * that id.
 */
package pk.briralix.video.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import pk.briralix.video.R;
import pk.briralix.video.fragments.FragmentNewVideos;

/**
 * The launcher activity: shows the newest videos and plays the selected one.
 */
public class ActivityHome extends FragmentActivity implements FragmentNewVideos.OnVideoSelectedListener {

    private WebView mWebPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mWebPlayer = (WebView) findViewById(R.id.webPlayer);
        mWebPlayer.getSettings().setJavaScriptEnabled(true);

        // On a restore the fragment manager brings the fragment back with its arguments
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // These keys must match the ones FragmentNewVideos reads from its arguments; a renamed
            // key would reach the fragment as a missing array.
            bundle.putStringArray("channel_names", getResources().getStringArray(R.array.channel_names));
            bundle.putStringArray("video_type", getResources().getStringArray(R.array.video_type));
            bundle.putStringArray("channel_ids", getResources().getStringArray(R.array.channel_ids));
            FragmentNewVideos fragment = new FragmentNewVideos();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onVideoSelected(String videoId) {
        // The id is appended as it stands, so a null id would be concatenated as the text "null".
        mWebPlayer.loadUrl("https://www.youtube.com/embed/" + videoId);
    }
}
