/*
 * Switches between two fragments in one container using a two-tab bar. onCreate adds the tabs and,
 * when the restored container already holds PedidosConfigFragment, selects the second tab. Only
 * after that does it start listening for selections, so the select made during restore does not
 * replace anything. show builds a fresh fragment for the chosen tab each time.
 */
package ec.unomas.app.biz.orders;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import ec.unomas.app.R;

/**
 * Orders of the business in unomas.myBiz. The first tab shows PedidosFragment, the orders
 * received; the second shows PedidosConfigFragment, the employees who receive them.
 */
public class PedidosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);
        setTitle(R.string.pedidos);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.pedidos));
        tabs.addTab(tabs.newTab().setText(R.string.config));
        // Selecting before the listener exists changes only the highlighted tab and keeps the
        // fragment that the fragment manager restored.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof PedidosConfigFragment) {
            tabs.getTabAt(1).select();
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // On a recreate, the fragment manager brings the last fragment back itself, so only a
        // first launch puts the orders tab in explicitly.
        if (savedInstanceState == null) {
            show(0);
        }
    }

    private void show(int position) {
        // A new instance is made on every selection, and replace removes the old one, so switching
        // tabs does not keep the previous fragment.
        Fragment fragment = position == 0 ? PedidosFragment.newInstance() : PedidosConfigFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
