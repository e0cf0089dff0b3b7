/*
 * Shows the activity_videos_pub layout and has no other logic of its own.
 */
package ec.unomas.app.pub;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

public class VideosPubActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_pub);
    }
}
