/*
 * Plays one video from a URL passed in the launching intent and puts the intent's "title" and
 * "subtitle" extras in the action bar. A media controller anchored to the video gives play, pause
 * and seek controls. A progress bar stays visible until the player reports it is prepared. The
 * action bar's up arrow closes the screen.
 */
package ec.unomas.app.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Plays the video at the "url" extra; "title" and "subtitle" (its author and age) go in the
 * action bar.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // The action bar can be absent, for example under a theme without one, so the title,
        // subtitle and up arrow are set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            getSupportActionBar().setSubtitle(getIntent().getStringExtra("subtitle"));
        }

        VideoView video = findViewById(R.id.video);
        ProgressBar loading = findViewById(R.id.loading_progress);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // The spinner is hidden only once the player has prepared the stream, so it covers the
        // whole time the video is buffering.
        video.setOnPreparedListener(player -> loading.setVisibility(View.GONE));
        String url = getIntent().getStringExtra("url");
        // With no "url" extra nothing is played and the spinner stays on screen.
        if (url != null) {
            video.setVideoURI(Uri.parse(url));
            video.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
