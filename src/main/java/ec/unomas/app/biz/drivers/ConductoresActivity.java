/*
 * Only sets the layout holding the drivers list, its title and an up arrow. The arrow finishes
 * this activity, so it returns to the screen that opened it rather than to a declared parent.
 */
package ec.unomas.app.biz.drivers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts ConductoresFragment, which lists the drivers of the taxi business in unomas.myBiz.
 */
public class ConductoresActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conductores);
        setTitle(R.string.nav_drivers);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item is passed to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
