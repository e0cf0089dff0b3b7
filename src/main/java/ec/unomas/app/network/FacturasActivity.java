/*
 * A screen that only inflates activity_facturas, the layout holding the invoice list. It finishes
 * when the action bar's home or up item is selected.
 */
package ec.unomas.app.network;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Holds the list of the user's invoices (FacturasFragment).
 */
public class FacturasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facturas);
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
