package ec.unomas.app.biz.vouchers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import ec.unomas.app.R;

/**
 * Hosts VouchersFragment, which lists the payment vouchers received by the business in unomas.myBiz. The search action passes the typed text to the fragment and reloads it.
 */
public class VouchersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vouchers);
        setTitle(R.string.vouchers);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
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
        VouchersFragment fragment = (VouchersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) return;
        new MaterialDialog.Builder(this)
                .title(R.string.search)
                .positiveText(R.string.search)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.search), fragment._search, true, (dialog, input) -> {
                    fragment._search = input.toString().trim();
                    fragment.reload();
                })
                .show();
    }
}
