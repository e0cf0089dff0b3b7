/*
 * Only sets up the layout that holds the list fragment, the title and an up arrow. The arrow
 * finishes this activity instead of navigating to a declared parent, so it returns to whichever
 * screen opened it.
 */
package ec.unomas.app.biz.buses;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts BusesFragment, which lists the buses of the business in unomas.myBiz.
 */
public class BusesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buses);
        setTitle(R.string.buses);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item falls through to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
