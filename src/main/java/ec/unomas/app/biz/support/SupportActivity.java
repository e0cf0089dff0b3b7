/*
 * Shows the support screen. Its layout holds a SupportFragment, which is told to add its own menu
 * items next to the activity's menu_support items. The up arrow closes the screen. The search item
 * opens a text dialog, and the answer is written into the fragment's _search field before the
 * fragment reloads.
 */
package ec.unomas.app.biz.support;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import ec.unomas.app.R;

/**
 * Hosts SupportFragment, the support inbox. The fragment handles the compose action itself, so it
 * is given a part in the options menu; the search action filters its list.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_support);
        setTitle(R.string.support);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Looked up by its id in the layout. If it is not there, the screen still opens, only
        // without the fragment's menu items.
        SupportFragment fragment = (SupportFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            // Without this, the fragment's own menu entries would not be added to the action bar.
            fragment.setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_support, menu);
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
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty text clears the filter.
     */
    private void showSearchBox() {
        SupportFragment fragment = (SupportFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) return;
        // The input box starts with the current _search text and accepts an empty entry, so the
        // user can clear the filter by submitting nothing.
        new MaterialDialog.Builder(this)
                .title(R.string.search)
                .positiveText(R.string.search)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.search), fragment._search, true, (dialog, input) -> {
                    // Trimmed, so a search of "  abc " filters by "abc" and one made only of
                    // spaces becomes empty. The field is set before reload is called.
                    fragment._search = input.toString().trim();
                    fragment.reload();
                })
                .show();
    }
}
