/*
 * Lets the user tick friends from a list loaded from the server and passes the ticked ones to the
 * open chat screen. onCreate reads the session's auth token and country, shows the spinner and
 * posts the token to the friends endpoint. The response fills amigos_bkp, the full list, and
 * fillList copies it into amigos, which the adapter displays. Search in the action bar narrows
 * amigos by a case-insensitive match on full name while amigos_bkp stays whole. Row taps flip each
 * Friend's checked flag and the shared counter seleccionados, which must be above zero before the
 * send button calls completeContactsAndSend.
 */
package ec.unomas.app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity {

    /**
     * True while the search field replaces the custom toolbar; it decides what the search menu
     * item does and whether a row tap rebuilds the toolbar.
     */
    private boolean isSearchOpened = false;
    private Handler handler = new Handler();
    /**
     * The list the adapter shows. It stays the same object for the activity's life: fillList and
     * filter clear and refill it rather than replace it, so the adapter's reference to it stays
     * current.
     */
    private ArrayList<Friend> amigos = new ArrayList<>();
    /**
     * Every friend parsed from the server, never filtered; filter draws matches from it and
     * completeContactsAndSend reads checks from it. loadFriends appends to it, and it is called
     * once from onCreate, so the list starts empty.
     */
    private ArrayList<Friend> amigos_bkp = new ArrayList<>();
    private ListView list_contacts;
    private View mProgressView;
    private MenuItem mSearchAction;
    private EditText edtSeach;
    SessionManager session;
    /**
     * host holds the api_url resource; endpoint paths such as friends are appended to it directly.
     */
    private String host, s3;
    private FloatingActionButton sendBtn;
    private CustomListAdapter adapterNormal;
    /**
     * Count of checked friends, kept by the row click handler (+1 on check, -1 on uncheck) rather
     * than recounted from the list; the toolbar subtitle and the send button read it.
     */
    private int seleccionados = 0;
    /**
     * Holds only the session's token and country, not a friend; the token is what getParams sends.
     */
    private User usuario = new User();
    /**
     * Application object through which the open chat screen is reached when sending.
     */
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        // Session details are read by the keys auth_token, country_id, country_name and
        // country_ext.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        Country pais = new Country();
        pais.setId(user.get("country_id"));
        pais.setName(user.get("country_name"));
        pais.setExt(user.get("country_ext"));
        usuario.getProfile().setCountry(pais);
        list_contacts = (ListView) findViewById(R.id.list_contacts);
        mProgressView = findViewById(R.id.loading_progress);
        host = getString(R.string.api_url);
        // Called before loading, so the subtitle starts at 0 with the plural string.
        setToolbar();
        sendBtn =  (FloatingActionButton) findViewById(R.id.sendBtn);
        // With nothing checked the button only shows a toast and the screen stays open.
        sendBtn.setOnClickListener(view -> {
            if(seleccionados>0){
                completeContactsAndSend();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.contacts_no_selected), Toast.LENGTH_SHORT).show();
            }
        });
        // The list stays hidden behind the progress view until fillList runs or a server or
        // network error hides the spinner.
        showProgress(true);
        loadFriends();
    }

    /**
     * Rebuilds the custom action bar from scratch each time, so it is called again after every
     * check toggle outside search and after closing search to refresh the count. Exactly 1 uses the singular
     * string; 0 and 2 and above use the plural.
     */
    public void setToolbar(){
        View v = getLayoutInflater().inflate(R.layout.custom_action_bar_layout1, null);
        TextView texto = (TextView) v.findViewById(R.id.toolbar_title);
        texto.setText(getResources().getString(R.string.contacts_to_send));
        TextView texto2 = (TextView) v.findViewById(R.id.toolbar_subtitle);
        if(seleccionados==1) {
            texto2.setText(seleccionados + " " + getResources().getString(R.string.seleccionado));
        }
        else{
            texto2.setText(seleccionados + " " + getResources().getString(R.string.seleccionados));
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Swaps the list and the spinner: show=true hides the list and shows the progress view, false
     * does the reverse.
     */
    public void showProgress(final boolean show) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again when each fade ends, so the final state
            // matches show even after the alpha animation.
            list_contacts.setVisibility(show ? View.GONE : View.VISIBLE);
            list_contacts.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_contacts.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older platforms get the same swap without the fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_contacts.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The home button closes the screen without sending anything.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_search) {
            handleMenuSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Caches the search item so handleMenuSearch can swap its icon; handleMenuSearch depends
        // on this having run first.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides the soft keyboard via the focused view's window token; the fallback view lets the call
     * run even when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles search. Closing restores the toolbar with the current count, hides the keyboard,
     * restores the search icon and runs filter("") to show every friend again. Opening puts a
     * search field in the action bar, filters on each keystroke and raises the keyboard.
     */
    protected void handleMenuSearch(){
        final ActionBar action = getSupportActionBar(); //get the actionbar

        if(isSearchOpened){ //test if the search is open

            // Replaces the search field with the toolbar; this is also where the count changed
            // during search becomes visible.
            setToolbar();
            hideKeyboard(this);
            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_search_white_48));
            // An empty query refills amigos with all of amigos_bkp, so closing search always shows
            // the whole list.
            filter("");
            isSearchOpened = false;
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowHomeEnabled(false);

            edtSeach = (EditText)action.getCustomView().findViewById(R.id.edtSearch); //the text editor
            //filter the list as the user types
            edtSeach.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Filters on every change, so the list follows the text letter by letter.
                    filter(String.valueOf(charSequence));
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Focus plus showSoftInput lets the user type at once without tapping the field.
            edtSeach.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);

            // The same menu item now shows a close icon; pressing it again takes the closing
            // branch.
            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_close_white_48));  //change the drawable image

            isSearchOpened = true;
        }
    }

    /**
     * Run by filter() right after it changes the list, so the adapter is told about the change at
     * once. It assumes fillList has already created adapterNormal.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Posts the token to host + "friends" and, on status OK, builds one Friend per element of the
     * friends array into amigos_bkp, then shows them through fillList.
     */
    private void loadFriends(){

        String URL = host +"friends";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);

                        // Every top-level value is turned into a string with getString, so the
                        // friends array arrives as JSON text and is parsed again below.
                        final Iterator<String> keys = obj.keys();
                        Map<String, String> codeMap = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            final String key = keys.next();
                            final String value = obj.getString(key);
                            codeMap.put(key, value);
                        }
                        // A response without a status key is handled as a failure.
                        if( "OK".equals(codeMap.get("status"))){
                            // Each element's fields are flattened the same way; its nested user
                            // object is again stored as JSON text and parsed a second time.
                            JSONArray gruposJSON = new JSONArray(codeMap.get("friends"));
                            for(int i=0; i<gruposJSON.length(); i++){
                                JSONObject grupo = gruposJSON.getJSONObject(i);
                                final Iterator<String> keys1 = grupo.keys();
                                Map<String, String> group = new HashMap<String, String>();
                                while (keys1.hasNext()) {
                                    final String key = keys1.next();
                                    final String value = grupo.getString(key);
                                    group.put(key, value);
                                }
                                Friend amigo = new Friend();
                                amigo.setId(group.get("id"));
                                amigo.setUserId(group.get("user_id"));
                                amigo.setEstado(group.get("estado"));
                                // This local usuario is the friend's JSON and hides the field of
                                // the same name that holds the session token.
                                JSONObject usuario = new JSONObject(group.get("user"));
                                final Iterator<String> keys2 = usuario.keys();
                                Map<String, String> user = new HashMap<String, String>();
                                while (keys2.hasNext()) {
                                    final String key = keys2.next();
                                    final String value = usuario.getString(key);
                                    user.put(key, value);
                                }
                                User usuario1 = new User();
                                Profile perfil1 = new Profile();
                                usuario1.setFirstName(user.get("first_name"));
                                usuario1.setLastName(user.get("last_name"));
                                usuario1.setEmail(user.get("email"));
                                perfil1.setAvatar(user.get("avatar"));
                                perfil1.setPhone(user.get("phone"));
                                perfil1.setGender(user.get("gender"));
                                // rank is read with Utils.toDouble; a missing or
                                // non-numeric value leaves the Profile default in place.
                                perfil1.setRank(Utils.toDouble(user.get("rank")));

                                Profession profesion = new Profession();
                                profesion.setName(user.get("profession"));
                                perfil1.setProfession(profesion);

                                usuario1.setProfile(perfil1);
                                amigo.setUser(usuario1);

                                // Appended in server order; that order is the list's display
                                // order.
                                amigos_bkp.add(amigo);
                            }
                            // fillList also hides the spinner, so the list appears only after
                            // every friend is parsed.
                            fillList(amigos_bkp);
                        }
                        else{
                            // On a non-OK status the toast shows the server's error text.
                            Toast.makeText(getApplicationContext(), codeMap.get("error"), Toast.LENGTH_SHORT ).show();
                        }

                    } catch (JSONException e) {
                        // Malformed JSON shows the generic connection error instead of the server
                        // message.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                    }

                },
                error -> {
                    // On a network error the spinner is hidden so the (empty) list shows.
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();

                // The token goes as a form field named token in the POST body.
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        // A 0 ms initial timeout, zero retries and a zero backoff multiplier: the request is sent
        // once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Copies the given friends into amigos, attaches a new adapter over it and hides the spinner.
     */
    public void fillList (ArrayList<Friend> friends) {
        // Clear and refill instead of assigning, so amigos stays the one object that filter
        // changes and the adapter reads.
        amigos.clear();
        for(Friend item : friends) {
            amigos.add(item);
        }
        // the adapter shows the filtered list
        adapterNormal = new CustomListAdapter(this, amigos);
        list_contacts.setAdapter(adapterNormal);
        showProgress(false);
    }

    /**
     * Inner class so the row click handler can change the activity's counter and rebuild its
     * toolbar. It keeps the passed list itself, so changes to amigos show up after
     * notifyDataSetChanged.
     */
    public class CustomListAdapter extends BaseAdapter{
        private ArrayList<Friend> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Friend> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when there is none to reuse; its holder is kept in the
            // tag so reused rows skip findViewById.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_contacts, null);
                holder = new ViewHolder();
                holder.check = (ImageView) convertView.findViewById(R.id.check);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's friend is reset on every bind, so a reused row's click acts on the
            // friend it now shows.
            holder.contact = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFullname());

            // The icon follows the Friend's own flag, so checks survive scrolling, row reuse and
            // filtering.
            if (holder.contact.isChecked()) {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_white_24));
            } else {
                holder.check.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_outline_blank_white_24));
            }

            // The click handler reads the holder from the tag when clicked rather than capturing
            // this bind's friend.
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();

                // Counter, icon and flag change together; e.g. with 2 checked, tapping a checked
                // row makes it 1 and the subtitle switches to the singular.
                if (holder1.contact.isChecked()) {
                    seleccionados--;
                    holder1.check.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_outline_blank_white_24));
                    holder1.contact.setChecked(false);
                }
                else {
                    seleccionados++;
                    holder1.check.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_white_24));
                    holder1.contact.setChecked(true);
                }
                // While search is open the action bar holds the search field, so rebuilding the
                // toolbar would replace it; the count is refreshed when search closes.
                if (!isSearchOpened) {
                    setToolbar();
                }
            });
            return convertView;
        }

        class ViewHolder {
            Friend contact;
            TextView name;
            ImageView check;
        }
    }

    /**
     * Case-insensitive substring match on full name: "AN" becomes "an", so "Ana Ruiz" and "Juan
     * Vera" stay and "Pedro Gil" is dropped.
     */
    private void filter(String text){
        String charText = text.toLowerCase();
        // With no friends loaded it does nothing, leaving amigos as it is.
        if(amigos_bkp.size()>0){
            amigos.clear();
            if (charText.length() == 0) {
                amigos.addAll(amigos_bkp);
                // Runs the notify directly on the calling thread instead of posting it, so the
                // adapter updates before filter returns.
                runnable.run();
            }
            else {
                for(int i=0; i<amigos_bkp.size(); i++){
                    if (amigos_bkp.get(i).getUser().getFullname().toLowerCase().contains(charText)) {
                        amigos.add(amigos_bkp.get(i));
                    }
                }
                runnable.run();
            }
        }
    }

    /**
     * Collects checked friends from the full list, so a contact hidden by the current search is
     * still sent. It hands them to the chat screen held by the application object, if one is open,
     * with 0 as its first argument, then closes.
     */
    public void completeContactsAndSend(){
        ArrayList<Friend> contactos = new ArrayList<>();
        for(Friend amigo : amigos_bkp){
            if(amigo.isChecked()){
                contactos.add(amigo);
            }
        }

        if (unomas.chatActivity != null) {
            unomas.chatActivity.sendContacts(0,contactos);
        }
        finish();
    }
}
