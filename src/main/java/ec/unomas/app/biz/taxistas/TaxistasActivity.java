/*
 * Only sets up the screen. It inflates activity_taxistas with its title and up arrow, and closes
 * itself when that arrow is pressed.
 */
package ec.unomas.app.biz.taxistas;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts TaxistasFragment, which lists the taxi drivers of the business in unomas.myBiz.
 */
public class TaxistasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxistas);
        setTitle(R.string.taxistas);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow is the single item handled; other items go to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
