package ec.unomas.app.biz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts ShowActivityFragment for the employee whose id comes in the "employee_id" extra. The
 * fragment loads nothing until init gives it the id, which happens once its view exists.
 */
public class ShowActivityActivity extends AppCompatActivity {

    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_activity);
        setTitle(R.string.activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            ShowActivityFragment fragment = (ShowActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            String employeeId = getIntent().getStringExtra("employee_id");
            if (fragment != null && employeeId != null) {
                started = true;
                fragment.init(employeeId);
            }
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
