/*
 * Only sets the layout holding the archived list, its title and an up arrow. Pressing the arrow
 * finishes this activity, which returns to whatever screen started it rather than to a fixed
 * parent.
 */
package ec.unomas.app.biz.dealers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts ArchivedRepartidoresFragment, which lists the archived dealers of the business in unomas.myBiz.
 */
public class ArchivedRepartidoresActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_repartidores);
        setTitle(R.string.archived_dealers);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other menu item is left to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
