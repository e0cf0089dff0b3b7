/*
 * Shows a YouTube player that fills the screen and cues one fixed video in minimal style, with the
 * fullscreen button hidden. onCreate initializes the player view with this activity as the
 * callback, so onInitializationSuccess receives the player once the service is ready. doLayout
 * stretches the view to its parent in both directions.
 */
package ec.unomas.app.video;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ec.unomas.app.R;
import ec.unomas.app.YouTubeFailureRecoveryActivity;

public class VideoFullscreenActivity extends YouTubeFailureRecoveryActivity {

    private YouTubePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fullscreen);
        playerView = (YouTubePlayerView) findViewById(R.id.player);
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
        doLayout();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        player.setShowFullscreenButton(false);
        // A restored player keeps its earlier video and style, so the video is cued only on a
        // first initialization. Cueing loads the video without starting playback.
        if (!wasRestored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            player.cueVideo("AQsXbJSYj6o");
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return this.playerView;
    }

    /**
     * The cast assumes the player view sits in a RelativeLayout; any other parent type would throw
     * ClassCastException here.
     */
    private void doLayout() {
        RelativeLayout.LayoutParams playerParams =
                (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        playerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        playerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    }
}
