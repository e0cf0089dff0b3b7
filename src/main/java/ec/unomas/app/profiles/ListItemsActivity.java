package ec.unomas.app.profiles;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

/**
 * Hosts ListItemsFragment (held in its layout) for the application's current business. The "type"
 * extra (products, services, menu, rooms, vehicles, courses, casas, departamentos) picks the list:
 * it becomes the application's _type, which the fragment sends. The cart starts empty when there
 * is none, as the fragment adds to it.
 */
public class ListItemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UNOMAS unomas = (UNOMAS) getApplication();
        String type = getIntent().getStringExtra("type");
        unomas._type = type == null ? "" : type;
        if (unomas.currentCart == null) unomas.currentCart = new ArrayList<>();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_items);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title(unomas._type));
        }
    }

    private int title(String type) {
        switch (type) {
            case "services": return R.string.services;
            case "menu": return R.string.menu;
            case "rooms": return R.string.rooms;
            case "vehicles": return R.string.vehicles;
            case "courses": return R.string.courses;
            case "casas": return R.string.casas;
            case "departamentos": return R.string.departamentos;
            default: return R.string.products;
        }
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
