/*
 * Shows three videos streamed from the s3 base URL, each with a play image laid over it, plus a
 * button that opens a web page in whatever app handles the link. Only the first video starts by
 * itself once it is prepared. Tapping any video toggles pause and play, and the play image is
 * visible exactly while that video is paused or finished. The Up arrow closes the screen.
 */
package ec.unomas.app.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

public class MasBingoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mas_bingo);

        String s3 = getString(R.string.s3);

        final ImageView play1Btn = findViewById(R.id.play1_btn);
        final ImageView play2Btn = findViewById(R.id.play2_btn);
        final ImageView play3Btn = findViewById(R.id.play3_btn);

        final VideoView videoView1 = findViewById(R.id.video1_view);
        videoView1.setVideoURI(Uri.parse(s3 + "/videos/mas_bingo_1.webm"));
        // videoView1 is the only video with a prepared listener, so it starts playing as soon as
        // it is ready; the other two wait for a tap.
        videoView1.setOnPreparedListener(mediaPlayer -> {
            videoView1.start();
            play1Btn.setVisibility(View.GONE);
        });
        // Toggles playback on tap and keeps the play image in step: it is shown while paused and
        // hidden while playing.
        videoView1.setOnClickListener(view -> {
            if (videoView1.isPlaying()) {
                videoView1.pause();
                play1Btn.setVisibility(View.VISIBLE);
            } else {
                videoView1.start();
                play1Btn.setVisibility(View.GONE);
            }
        });
        // Brings the play image back when the video reaches its end, so it matches the paused
        // state.
        videoView1.setOnCompletionListener(mediaPlayer -> play1Btn.setVisibility(View.VISIBLE));

        final VideoView videoView2 = findViewById(R.id.video2_view);
        videoView2.setVideoURI(Uri.parse(s3 + "/videos/mas_bingo_2.webm"));
        videoView2.setOnClickListener(view -> {
            if (videoView2.isPlaying()) {
                videoView2.pause();
                play2Btn.setVisibility(View.VISIBLE);
            } else {
                videoView2.start();
                play2Btn.setVisibility(View.GONE);
            }
        });
        videoView2.setOnCompletionListener(mediaPlayer -> play2Btn.setVisibility(View.VISIBLE));

        final VideoView videoView3 = findViewById(R.id.video3_view);
        videoView3.setVideoURI(Uri.parse(s3 + "/videos/mas_bingo_3.webm"));
        videoView3.setOnClickListener(view -> {
            if (videoView3.isPlaying()) {
                videoView3.pause();
                play3Btn.setVisibility(View.VISIBLE);
            } else {
                videoView3.start();
                play3Btn.setVisibility(View.GONE);
            }
        });
        videoView3.setOnCompletionListener(mediaPlayer -> play3Btn.setVisibility(View.VISIBLE));

        Button goWebsite = findViewById(R.id.go_website);
        goWebsite.setOnClickListener(view -> {
            // An ACTION_VIEW intent with a web URI lets the system choose the app that opens the
            // page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play-portal.example"));
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow in the action bar; finish() closes this screen and
        // returns to the one below it instead of going through parent navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
