package ec.unomas.app.banks;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Holds the bank accounts list of the user or, with type "biz", of the business biz_id; the
 * fragment reads both extras from this screen's intent. The plus action opens the add form with
 * the same extras.
 */
public class BankAccountsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_accounts);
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
            Intent intent = new Intent(getApplicationContext(), AddBankAccountActivity.class);
            intent.putExtra("type", getIntent().getStringExtra("type"));
            intent.putExtra("biz_id", getIntent().getStringExtra("biz_id"));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
