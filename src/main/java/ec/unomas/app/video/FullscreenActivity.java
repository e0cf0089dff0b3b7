/*
 * Plays one video file full screen. The file name arrives as the "filename" intent extra and is
 * appended to the s3 string resource under "/videos/". A spinner shows until the player is
 * prepared, and the activity closes itself when playback ends.
 */
package ec.unomas.app.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

public class FullscreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.video_loading);
        progressBar.setVisibility(View.VISIBLE);
        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        Uri videoUrl = Uri.parse(getString(R.string.s3)+"/videos/"+getIntent().getStringExtra("filename"));

        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        videoView.setVideoURI(videoUrl);

        // Playback starts only after the stream is prepared, and hiding the spinner here is the
        // only thing that ends the loading state.
        videoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            videoView.requestFocus();
            videoView.start();
        });

        videoView.setOnCompletionListener(mp -> {
            finish();
        });
    }
}
