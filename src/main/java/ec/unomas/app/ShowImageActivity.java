/*
 * Titles the action bar from the "title" extra, loads the "image" address into the single
 * ImageView with Picasso, and closes when the up arrow is pressed.
 */
package ec.unomas.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at the "image" extra full size, under the "title" extra.
 */
public class ShowImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }

        ImageView image = findViewById(R.id.image);
        String url = getIntent().getStringExtra("image");
        // An absent or empty address leaves the ImageView as the layout defines it; otherwise the
        // placeholder shows while loading and default_image replaces it if the load fails.
        if (url != null && !url.equals("")) {
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.mipmap.default_image).into(image);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
