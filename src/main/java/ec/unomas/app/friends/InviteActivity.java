/*
 * Lists the device's contacts that have a phone number and lets the user narrow them by name
 * through a search field in the action bar. onCreate reads the stored session into a User. It then
 * starts loading if READ_CONTACTS is already granted, or asks for the permission if not; the load
 * button repeats that check on each tap. Loading runs LoadContactsTask off the main thread, and
 * fillList stores its result in two lists: lstBkp keeps every loaded contact, and lstCp holds the
 * current filtered view. Each display update goes to the application object's inviteFragment
 * through init, but only when that fragment is set.
 */
package ec.unomas.app.friends;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Contact;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUESTS = 1;
    /**
     * Created on the main thread together with the activity, so the delayed filter that
     * handleMenuSearch posts also runs on the main thread.
     */
    private Handler handler = new Handler();
    private LoadContactsTask loadContactsTask;
    SessionManager session;
    private UNOMAS unomas;
    private EditText edtSeach;
    /**
     * Holds the filtered contacts currently shown; filter rebuilds it from lstBkp.
     */
    private ArrayList<Contact> lstCp;
    /**
     * Holds every contact from the last load. filter reads from it and never changes it.
     */
    private ArrayList<Contact> lstBkp;
    /**
     * Set each time the menu is prepared. handleMenuSearch swaps its icon between search and
     * close.
     */
    private MenuItem mSearchAction;
    /**
     * True while the search field replaces the custom title in the action bar; handleMenuSearch
     * flips it on each tap.
     */
    private boolean isSearchOpened = false;

    private User usuario = new User();

    @BindView(R.id.load_contacts_button)
    Button _load_contacts_btn;
    @BindView(R.id.load_contacts_form)
    LinearLayout _load_contacts_form;
    @BindView(R.id.contacts_wrapper)
    LinearLayout _contacts_wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        unomas = (UNOMAS) getApplication();
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());

        // Session values arrive as a string map. Any key missing from the map gives null, and that
        // null is stored as is.
        HashMap<String,String> userDetails = session.getUserDetails();

        usuario.setAuthToken(userDetails.get("auth_token"));

        Country country = new Country();
        country.setId(userDetails.get("country_id"));
        country.setName(userDetails.get("country_name"));
        country.setExt(userDetails.get("country_ext"));
        usuario.getProfile().setCountry(country);

        // The permission is checked again on each tap instead of being cached, so a grant made
        // after onCreate is picked up here.
        _load_contacts_btn.setOnClickListener(v -> {
            if (allPermissionsGranted()) {
                loadContacts();
            } else {
                getRuntimePermissions();
            }
        });

        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        // The contact list stays hidden until loadContacts shows it, so the load form is what
        // appears while the permission is missing.
        _contacts_wrapper.setVisibility(View.GONE);

        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        } else {
            loadContacts();
        }
    }

    /**
     * Swaps the load form for the contact list and starts a new background task. Each call starts
     * another task and replaces the reference held in loadContactsTask.
     */
    private void loadContacts() {
        setToolbar();
        _load_contacts_form.setVisibility(View.GONE);
        _contacts_wrapper.setVisibility(View.VISIBLE);
        loadContactsTask = new LoadContactsTask();
        loadContactsTask.execute((Void) null);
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
        }

        if (id==R.id.action_search){
            handleMenuSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu mnu) {
        mSearchAction = mnu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(mnu);
    }

    public void setToolbar(){
        View view = getLayoutInflater().inflate(R.layout.custom_action_bar_layout2, null);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.invite));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(view);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the action bar between the custom title and a search field. Closing restores the
     * title view, hides the keyboard, and after 300 ms calls filter with an empty string; that
     * refills lstCp from lstBkp, so every contact shows again. Opening installs the search bar
     * layout and focuses the field. It runs filter with the typed text only when the keyboard's
     * search action is pressed. mSearchAction must already have been set by onPrepareOptionsMenu.
     */
    protected void handleMenuSearch(){
        ActionBar action = getSupportActionBar(); //get the actionbar

        if(isSearchOpened){ //test if the search is open

            setToolbar();
            //hides the keyboard
            hideKeyboard(this);
            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_search_white_48));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filter("");
                }
            }, 300);

            isSearchOpened = false;
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowHomeEnabled(false); //hide the icon
            edtSeach = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //this is a listener to do a search when the user clicks on search button
            edtSeach.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        filter(edtSeach.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
            edtSeach.requestFocus();
            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);
            //add the close icon
            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_close_white_48));
            isSearchOpened = true;
        }
    }

    /**
     * Both lists receive the same Contact objects, not copies, so the filtered view and the full
     * list share their entries.
     */
    public void fillList(ArrayList<Contact> result){
        lstCp.clear();
        lstBkp.clear();
        for (Contact rs : result){
            lstCp.add(rs);
            lstBkp.add(rs);
        }
    }

    /**
     * Matches contact names as case-insensitive substrings. For example, with lstBkp holding "Ana
     * Lopez" and "Juan", the text "AN" becomes "an" and matches both, since "juan" also contains
     * "an". An empty text puts every contact back.
     */
    public void filter(String name){
        String txtFind = name.toLowerCase();

        lstCp.clear();

        if (txtFind.length()==0){
            lstCp.addAll(lstBkp);
            if (unomas.inviteFragment != null) unomas.inviteFragment.init(lstCp);
        }else {
            for (int z=0; z<lstBkp.size();z++) {
                String d = lstBkp.get(z).getName().toLowerCase();
                if (d.contains(txtFind)){
                    lstCp.add(lstBkp.get(z));
                }
            }
            if (unomas.inviteFragment != null) unomas.inviteFragment.init(lstCp);
        }
    }

    /**
     * Reads contacts on a background thread and hands them to the main thread in onPostExecute. A
     * failure is reported by returning false, with the exception's message kept in error.
     */
    public class LoadContactsTask extends AsyncTask<Void, Void, Boolean> {
        private String error = "";
        ArrayList<Contact> contacts = new ArrayList<>();
        LoadContactsTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                // A null or empty cursor is not an error: the task still succeeds, with an empty
                // list.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        // HAS_PHONE_NUMBER is read as text and parsed. Only rows with a value
                        // above 0, meaning at least one number, become contacts, and each contact
                        // keeps the row's _ID and DISPLAY_NAME.
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            Contact contact = new Contact();
                            contact.setId(id);
                            contact.setName(name);

                            contacts.add(contact);
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } catch (Exception e) {
                error = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the reference so that a finished task is not kept.
            loadContactsTask = null;

            if (success) {
                fillList(contacts);
                // Here the fragment gets the task's own list, while later updates from filter pass
                // lstCp. At this point both lists hold the same contacts.
                if (unomas.inviteFragment != null) unomas.inviteFragment.init(contacts);
            }else{
                // On failure the lists keep their previous contents, and only the error message is
                // shown.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            loadContactsTask = null;
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * True only when every permission from getRequiredPermissions is granted. Here that is a
     * single READ_CONTACTS check.
     */
    private boolean allPermissionsGranted() {

        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions that are not yet granted, and sends no request at all when
     * none are missing.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    private String[] getRequiredPermissions() {
        return new String[] { Manifest.permission.READ_CONTACTS };
    }
}
