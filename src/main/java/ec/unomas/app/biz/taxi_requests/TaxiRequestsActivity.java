/*
 * Only sets up the screen. It inflates activity_taxi_requests, sets the rides title and up arrow,
 * and closes itself when the up arrow is pressed.
 */
package ec.unomas.app.biz.taxi_requests;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts TaxiRequestsFragment, which lists the rides requested from the taxi business in unomas.myBiz.
 */
public class TaxiRequestsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_requests);
        setTitle(R.string.nav_carreras);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up arrow is handled here; every other item is left to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
