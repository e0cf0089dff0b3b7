/*
 * Toolbar screen around the product list: the layout supplies the list fragment, and the menu
 * handles up, search and add. Search writes straight into the fragment's _search field and then
 * calls its reload, so the fragment is expected to read that field whenever it loads.
 */
package ec.unomas.app.biz.items;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import ec.unomas.app.R;

/**
 * Hosts ItemsFragment, which lists the products of the business in unomas.myBiz. The menu adds a
 * product and searches the list.
 */
public class ItemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        setTitle(R.string.products);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_search) {
            showSearchBox();
            return true;
        } else if (id == R.id.action_add) {
            startActivity(new Intent(getApplicationContext(), AddItemActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty text clears the filter.
     */
    private void showSearchBox() {
        // The fragment is looked up by the container id R.id.fragment; if the layout did not
        // attach it, the search action does nothing.
        ItemsFragment fragment = (ItemsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) return;
        new MaterialDialog.Builder(this)
                .title(R.string.search)
                .positiveText(R.string.search)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.search), fragment._search, true, (dialog, input) -> {
                    // Surrounding spaces are dropped, so " rice " is stored as "rice" and an entry
                    // of only spaces counts as empty.
                    fragment._search = input.toString().trim();
                    fragment.reload();
                })
                .show();
    }
}
