package ec.unomas.app.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

/**
 * Records a video with the device's camera app and hands it to the screen named by the "origen"
 * extra (VideoFragment of a new post, ChatActivity, or the album's GalleryActivity, which opens it
 * as "SearchFragment"), then closes.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int RECORD_VIDEO_REQUEST = 41;

    private UNOMAS unomas;
    private String origen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getApplication();
        origen = getIntent().getStringExtra("origen");
        if (origen == null) origen = "";

        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, RECORD_VIDEO_REQUEST);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RECORD_VIDEO_REQUEST) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (origen.equals("VideoFragment") && unomas.videoFragment != null) {
                unomas.videoFragment.videoSelected(uri);
            } else if (origen.equals("ChatActivity") && unomas.chatActivity != null) {
                unomas.chatActivity.videoSelected(uri);
            } else if (origen.equals("SearchFragment") && unomas.galleryActivity != null) {
                unomas.galleryActivity.videoSelected(uri);
            }
        }
        finish();
    }
}
