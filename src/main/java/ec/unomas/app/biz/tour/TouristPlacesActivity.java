/*
 * Sets up the tourist places screen around the fragment in activity_tourist_places, with its
 * title, up arrow and a menu inflated from menu_plus. onOptionsItemSelected handles two items: the
 * up arrow, which closes the screen, and the add item. All other items go to the superclass.
 */
package ec.unomas.app.biz.tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts TouristPlacesFragment, the tourist places of the business in unomas.myBiz. The add action opens
 * AddTouristPlaceActivity.
 */
public class TouristPlacesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist_places);
        setTitle(R.string.tourist_places);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the menu, and so the add item, visible.
        getMenuInflater().inflate(R.menu.menu_plus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add) {
            // The add screen is started without extras, so it gets no data from this activity.
            startActivity(new Intent(getApplicationContext(), AddTouristPlaceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
