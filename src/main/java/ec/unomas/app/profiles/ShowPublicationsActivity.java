/*
 * Opens a screen titled from the launching intent and passes its user_id and type to the
 * showPublicationsFragment held on the UNOMAS application object. Without a user_id extra it
 * closes at once.
 */
package ec.unomas.app.profiles;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

public class ShowPublicationsActivity extends AppCompatActivity {
    // app context - for global variables.
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_publications);

        // type and title are read only when user_id is present. getStringExtra gives null for
        // either one if it is absent.
        if (getIntent().hasExtra("user_id")) {
            String userId = getIntent().getStringExtra("user_id");
            String type = getIntent().getStringExtra("type");
            String title = getIntent().getStringExtra("title");
            setTitle(title);
            unomas = (UNOMAS) this.getApplication();
            // init relies on showPublicationsFragment already being set on the application object,
            // since this activity never creates it.
            unomas.showPublicationsFragment.init(userId, type);
        } else {
            // Without user_id the activity is useless.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home, the up arrow, finishes the activity and returns true to mark the event
            // handled. Any other item goes to the superclass.
            case android.R.id.home: {
                // close activity
                finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
