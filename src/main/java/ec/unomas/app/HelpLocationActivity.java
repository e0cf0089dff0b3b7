/*
 * Shows the requester's "title" and "description" extras from the launching intent; the map button
 * passes them, with "lat" and "lng", to DirectionsActivity as a "user" destination with no image.
 */
package ec.unomas.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a help push message: who asks for help ("title", "description") and a button that
 * shows the place ("lat", "lng") on the map.
 */
public class HelpLocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_location);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.help_request);
        }

        // Final so that the click lambda reads this same intent when it runs later.
        final Intent data = getIntent();
        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);
        // A missing extra gives null, which a TextView shows as empty text.
        title.setText(data.getStringExtra("title"));
        description.setText(data.getStringExtra("description"));

        Button map_btn = findViewById(R.id.map_btn);
        map_btn.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), DirectionsActivity.class);
            // "_title" carries the screen title, separate from "title", which carries the
            // requester text.
            intent.putExtra("_title", getString(R.string.help_request));
            intent.putExtra("type", "user");
            intent.putExtra("title", data.getStringExtra("title"));
            intent.putExtra("description", data.getStringExtra("description"));
            intent.putExtra("image", "");
            // The coordinates must have been put as doubles: getDoubleExtra returns the default 0
            // when a key is absent or holds another type.
            intent.putExtra("lat", data.getDoubleExtra("lat", 0));
            intent.putExtra("lng", data.getDoubleExtra("lng", 0));
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
