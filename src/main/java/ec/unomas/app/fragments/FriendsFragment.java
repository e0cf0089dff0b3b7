/*
 * Hosts the friends screen as two swipeable tabs, a friends list and suggestions, and drives the
 * toolbar's people search. onCreateView reads the session token and two server base strings,
 * builds the pager and selects the first tab. onPrepareOptionsMenu then hides the other toolbar
 * actions and keeps references to the search and add-friend items, which the search handler relies
 * on. Opening search wires a SearchView that posts each text change to the server. Each reply
 * becomes both people_list and a cursor of suggestion rows in the same order, so a clicked row's
 * position indexes people_list. Submitting or collapsing search pushes the query, or an empty one,
 * into the friends list held on the application object and reloads it.
 */
package ec.unomas.app.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.SearchSuggestionAdapter;
import ec.unomas.app.friends.AddFriendActivity;
import ec.unomas.app.friends.FriendsListFragment;
import ec.unomas.app.friends.SuggestionsFragment;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {
    /**
     * Session storage from which onCreateView reads the saved user details.
     */
    SessionManager session;
    private boolean isSearchOpened = false;
    private MenuItem mSearchAction, mAddFriendAction;
    private MenuItem actionFacebook;
    private String host;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; used only to delay showDefaultToolbar after search collapses.
     */
    private Handler handler = new Handler();
    private UNOMAS unomas;
    /**
     * Users from the latest successful suggestions reply, in the same order as the suggestion
     * cursor rows; rebuilt on each such reply and read by position when a suggestion is clicked.
     */
    private List<User> people_list;
    private ViewPager viewPager;
    /**
     * Carries only the auth token taken from the session, which getSuggestions sends as the token
     * parameter.
     */
    private User usuario = new User();
    private SearchView searchView;
    /**
     * Base for avatar URLs in suggestion rows; filled from a string resource in onCreateView,
     * before any search can run.
     */
    private String s3 = "";

    public FriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The session's auth_token entry is copied here so the suggestions request can send it
        // later.
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // The pager must have its adapter before changeTab runs, since changeTab only moves the
        // current item; "F" selects the friends list at position 0.
        setupViewPager(viewPager);
        changeTab("F");
        // Without this, the framework does not call this fragment's onPrepareOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity's menu must contain every id looked up here, because findItem returns null
        // for a missing one and the setVisible calls below would then throw a
        // NullPointerException.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem addPublicationItem = menu.findItem(R.id.action_add_publication);
        MenuItem addFriendItem = menu.findItem(R.id.action_add_friend);
        MenuItem editProfileItem = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem addClient = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        addClient.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        suscribirNegocio.setVisible(false);
        datosCliente.setVisible(false);
        // Of the items this screen touches, only search and add-friend end up visible.
        searchItem.setVisible(true);
        addPublicationItem.setVisible(false);
        addFriendItem.setVisible(true);
        editProfileItem.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);

        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        actionFacebook = menu.findItem(R.id.action_facebook);
        actionFacebook.setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);

        // These references must be set before the search item is tapped, since the search case and
        // the collapse runnable use them without looking them up again.
        mSearchAction = searchItem;
        mAddFriendAction = addFriendItem;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Take appropriate action for each action item click
        switch (id) {
            case R.id.action_add_friend:
                Intent intent = new Intent(getActivity().getApplicationContext(), AddFriendActivity.class);
                startActivity(intent);
                break;
            case R.id.action_search:
                // The SearchView is configured again on each tap of the search item, and its
                // listeners are replaced each time.
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                searchView = (SearchView) mSearchAction.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setQueryHint(getResources().getString(R.string.search) + "...");
                searchView.setIconifiedByDefault(true);
                SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The query reaches the friends list only if that fragment has registered
                        // itself on the application object. Returning false lets the SearchView go
                        // on with its default submit handling.
                        if (unomas.friendsListFragment != null) {
                            unomas.friendsListFragment._search = query;
                            unomas.friendsListFragment.reload();
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // One suggestions request is sent per text change, including when the text
                        // is cleared; returning true marks the change as handled.
                        FriendsFragment.this.getSuggestions(newText);
                        return true;
                    }
                };
                searchView.setOnQueryTextListener(listener);
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {
                        // position is the suggestion cursor row, which getSuggestions builds from
                        // people_list in the same order, so it picks the matching user.
                        Intent intent = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", people_list.get(position).getId());
                        startActivity(intent);
                        return false;
                    }
                });
                mSearchAction.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Search stays visible while add-friend and Facebook are hidden for as
                        // long as the view is expanded.
                        mSearchAction.setVisible(true);
                        mAddFriendAction.setVisible(false);
                        actionFacebook.setVisible(false);
                        isSearchOpened = true;
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Restore the default toolbar shortly after collapsing
                        handler.postDelayed(showDefaultToolbar, 50);
                        return true;
                    }
                });
                break;
            case R.id.action_facebook:
                // Registers a callback that only logs the outcome. No login is started here, and
                // the manager is not stored anywhere after this call.
                CallbackManager callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Log.e("FB", "onSuccess");
                            }

                            @Override
                            public void onCancel() {
                                Log.e("FB", "onCancel");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Log.e("FB", "onError");
                            }
                        });
        }
        // Each case falls through to the superclass call, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void getSuggestions(String searchText) {
        // host is joined to the path with no separator added.
        String _url = host + "search/suggestions";
        Log.e("URL", _url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        final String finalSearchText = searchText;
        StringRequest sr = new StringRequest(Request.Method.POST, _url, response -> {
            // Volley delivers responses on the main thread. The early return covers a reply that
            // arrives after the fragment has left its activity.
            if (getActivity() == null) return;
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iterator = jsonObj.keys();
                Map<String, String> jsonObjects = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each top-level value is read with getString, so a nested array or object is
                    // kept as its JSON text; this is why people is parsed again as a JSONArray
                    // below.
                    String value = jsonObj.getString(key);
                    jsonObjects.put(key, value);
                }
                // A reply without a status key is handled as a failure.
                if ("OK".equals(jsonObjects.get("status"))) {
                    // Rebuilt from this reply only, so its order matches the cursor rows created
                    // below.
                    people_list = new ArrayList<>();
                    JSONArray array = new JSONArray(jsonObjects.get("people"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject user = array.getJSONObject(i);
                        iterator = user.keys();
                        jsonObjects = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Each person is flattened the same way. A missing key gives null in
                            // the map and therefore a null field on the User.
                            String value = user.getString(key);
                            jsonObjects.put(key, value);
                        }
                        User u = new User();
                        u.setId(jsonObjects.get("id"));
                        u.setFirstName(jsonObjects.get("fullname"));
                        u.setUsername(jsonObjects.get("username"));
                        u.getProfile().setAvatar(jsonObjects.get("avatar"));
                        people_list.add(u);
                    }
                    // The columns follow SearchManager's suggestion contract: row id, first and
                    // second text lines, and icon.
                    MatrixCursor matrixCursor= new MatrixCursor(new String[]{BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_TEXT_1,SearchManager.SUGGEST_COLUMN_TEXT_2,
                            SearchManager.SUGGEST_COLUMN_ICON_1});
                    for(User u : people_list){
                        String s_icon_url = "";
                        // For example, avatar "a.png" gives s3 + "/avatars/a.png". A null or empty
                        // avatar leaves the icon as an empty string.
                        if(u.getProfile().getAvatar() != null && !u.getProfile().getAvatar().isEmpty()){
                            s_icon_url = s3 + "/avatars/" + u.getProfile().getAvatar();
                        }
                        matrixCursor.addRow(new String[] {
                                u.getId(),
                                u.getFirstName(),
                                u.getUsername(),
                                s_icon_url
                        });
                    }
                    // searchView is non-null here because requests are only started from the
                    // listener that was installed when searchView was assigned.
                    searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(getActivity().getApplicationContext(),matrixCursor));
                }
                else{
                    // A reply whose status is not OK shows the server's error text. If the reply
                    // has no error key, the toast is given null text.
                    Toast.makeText(getActivity().getApplicationContext(), jsonObjects.get("error") ,Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON is reported with the same connection-error message as a network
                // failure.
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion) ,Toast.LENGTH_SHORT).show();
            }
        }, error -> { if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion) ,Toast.LENGTH_SHORT).show(); }) {
            @Override
            protected Map<String, String> getParams()
            {
                // Sent as form fields. tipo is always user.
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("text", finalSearchText);
                params.put("tipo", "user");
                return params;
            }

        };
        // The arguments are the initial timeout in milliseconds, the retry count and the backoff
        // multiplier. With zero retries, a failed request goes straight to the error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(sr);
    }

    /**
     * Runs 50 ms after search collapses. It marks search closed, restores the add-friend action,
     * keeps Facebook hidden, and clears the friends list filter before reloading it.
     */
    private Runnable showDefaultToolbar = new Runnable() {
        public void run() {
            isSearchOpened = false;
            mAddFriendAction.setVisible(true);
            actionFacebook.setVisible(false);
            if (unomas.friendsListFragment != null) {
                unomas.friendsListFragment._search = "";
                unomas.friendsListFragment.reload();
            }
        }
    };

    public void changeTab(String _fragment){
        // Any code other than "F" or "S" falls back to tab 0.
        int _tab = 0;
        if(_fragment.equals("F")){
            _tab = 0;
        }
        else if(_fragment.equals("S")){
            _tab = 1;
        }
        viewPager.setCurrentItem(_tab);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used so the tab fragments are held inside this fragment.
        FriendsFragment.ViewPagerAdapter adapter = new FriendsFragment.ViewPagerAdapter(getChildFragmentManager());
        Fragment friendsListFragment = new FriendsListFragment();
        // One empty Bundle is shared as the arguments of both tabs.
        Bundle bundle = new Bundle();
        friendsListFragment.setArguments(bundle);
        // The order of the addFragment calls fixes tab positions: the friends list is 0 and
        // suggestions is 1, matching changeTab. Titles are upper-cased with the default locale.
        adapter.addFragment(friendsListFragment, getResources().getString(R.string.friends).toUpperCase());

        Fragment suggestionsFragment = new SuggestionsFragment();
        suggestionsFragment.setArguments(bundle);
        adapter.addFragment(suggestionsFragment, getResources().getString(R.string.suggestions).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i in each describes the same tab.
     * getItem returns the instance created in setupViewPager rather than building a new one.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
