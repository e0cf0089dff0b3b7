/*
 * Sets the layout that carries the orders list, its title and an up arrow. The arrow calls finish,
 * so the user goes back to the screen that launched this one and not to a declared parent.
 */
package ec.unomas.app.biz.deliveries;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts DeliveryOrdersFragment, which lists the delivery orders of the business in unomas.myBiz.
 */
public class DeliveryOrdersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_orders);
        setTitle(R.string.delivery_orders);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item goes to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
