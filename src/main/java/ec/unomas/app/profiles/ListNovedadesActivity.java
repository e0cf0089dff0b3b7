/*
 * Shows the news posts screen. The layout provides the list fragment, and this activity only sets
 * up the action bar, with an up arrow and the novedades title. Pressing up finishes the activity
 * rather than opening a parent screen.
 */
package ec.unomas.app.profiles;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts ListNovedadesFragment (held in its layout): the posts of the application's current business.
 */
public class ListNovedadesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_novedades);
        // The action bar is configured only when the theme provides one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.novedades);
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
