/*
 * Sets the layout, the chat rooms title and an up arrow in the action bar; the up arrow finishes
 * the activity.
 */
package ec.unomas.app.biz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Hosts BizChatFragment, which lists the chats of the business in unomas.myBiz.
 */
public class BizChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_chat);
        setTitle(R.string.nav_chat_rooms);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is the up arrow enabled in onCreate; finishing returns to whatever screen started
        // this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
