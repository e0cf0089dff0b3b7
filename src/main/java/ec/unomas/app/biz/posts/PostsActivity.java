/*
 * Toolbar screen around the news post list, which the layout supplies. The menu offers up, which
 * closes the screen, and add, which opens AddPostActivity.
 */
package ec.unomas.app.biz.posts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts PostsFragment, the news posts of the business in unomas.myBiz. The add action opens
 * AddPostActivity.
 */
public class PostsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_posts);
        setTitle(R.string.news);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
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
            // This screen is left open underneath, so back returns to the list.
            startActivity(new Intent(getApplicationContext(), AddPostActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
