/*
 * Shows the shipping addresses screen from its layout and adds a plus item to the options menu.
 * The up arrow closes the screen, and the plus item opens AddShippingAddressActivity.
 */
package ec.unomas.app.shipping;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Holds the user's shipping addresses (ShippingAddressesFragment); the plus action adds one.
 */
public class ShippingAddressesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_addresses);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            // This branch does not return, so after the add screen starts the method returns
            // whatever the superclass gives for this item.
            startActivity(new Intent(getApplicationContext(), AddShippingAddressActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
