/*
 * Shows the logged-in user's network as a top-to-bottom tree and lets the user search for another
 * member's tree. When the view is created, it reads the user id and auth token from the session
 * and posts them to the tree endpoint. getNode and getChildrens turn the nested JSON reply into a
 * tree of User objects, fillNodes turns that tree into graph edges, and fillTree binds each User
 * to a card and sets a Buchheim-Walker layout. The options menu shows only a topic search: typing
 * fetches suggestions into people_list and a cursor in the same order, and submitting runs a
 * search. A picked suggestion, a search hit or a node's see-more link each open
 * NetworkTreeActivity with a user_id extra.
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import de.blox.graphview.BaseGraphAdapter;
import de.blox.graphview.Graph;
import de.blox.graphview.GraphView;
import de.blox.graphview.Node;
import de.blox.graphview.ViewHolder;
import de.blox.graphview.tree.BuchheimWalkerAlgorithm;
import de.blox.graphview.tree.BuchheimWalkerConfiguration;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.SearchSuggestionAdapter;
import ec.unomas.app.dialogs.ViewNetworkerFragment;
import ec.unomas.app.models.Combo;
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Rango;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled in onCreateView or onPrepareOptionsMenu and read later by menu listeners
 * and network callbacks, so those callbacks rely on the view having been created first.
 */
public class NetworkTreeFragment extends Fragment{

    private FragmentActivity activity;
    /**
     * Set in onPrepareOptionsMenu and used in onOptionsItemSelected to reach the SearchView, so
     * the menu must have been prepared before the search item is tapped.
     */
    private MenuItem mSearchTopic;
    SessionManager session;
    /**
     * Assigned only when the search item is selected, and read by getSuggestions when it installs
     * a new suggestions adapter.
     */
    private SearchView searchView;

    /**
     * Replaced by every showProgress call; the response and error handlers dismiss whichever
     * dialog is stored here at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Base API address from resources; each request appends a path such as "network/tree" to it.
     */
    private String host;
    private GraphView graphView;
    /**
     * Filled by fillNodes with parent-to-child edges and handed to the adapter built in fillTree.
     */
    private Graph graph;

    /**
     * Results of the latest suggestions request, stored in the same order as the cursor rows, so a
     * clicked suggestion position indexes straight into this list.
     */
    private List<User> people_list;
    /**
     * Holds only the session user's id and auth token; the token is sent as the "token" parameter
     * of every request.
     */
    private User usuario;
    /**
     * Base for avatar URLs in suggestions; it stays empty until onCreateView reads it from
     * resources.
     */
    private String s3;

    private FragmentManager fm;
    private UNOMAS unomas;


    public NetworkTreeFragment() {
        // Created here so onCreateView can set the id and token on it without a null check.
        usuario = new User();
        s3 = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network_tree, container, false);

        // Keeps the application object so a tapped node can be stored in its shared currentUser
        // field.
        unomas = (UNOMAS) getActivity().getApplication();

        activity = getActivity();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Takes the id and token from the stored session map under the "_id" and "auth_token"
        // keys; the id also selects whose tree is loaded below.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        fm = getActivity().getSupportFragmentManager();

        graphView = rootView.findViewById(R.id.graph);
        graphView.setMaxZoom(20f,0);
        // The graph starts empty; edges are added only after the tree response arrives, in
        // fillNodes.
        graph = new Graph();

        // Without this call the fragment would not receive onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Loads the session user's own tree as soon as the view exists; the request is
        // asynchronous, so the view is returned before any nodes are drawn.
        loadNodes(usuario.getId());

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem mSearch = menu.findItem(R.id.action_search);
        MenuItem mAdvancedSearch = menu.findItem(R.id.action_advanced_search);
        MenuItem mNearMe = menu.findItem(R.id.action_near_me);
        MenuItem mResults = menu.findItem(R.id.action_results);
        MenuItem mAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem mSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mSend = menu.findItem(R.id.action_send);
        MenuItem mScan = menu.findItem(R.id.action_scann);
        MenuItem mBankTransfer = menu.findItem(R.id.bank_transfer);
        MenuItem mBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem mFollow = menu.findItem(R.id.follow);
        MenuItem mAddClient = menu.findItem(R.id.action_add_client);
        MenuItem mFiles = menu.findItem(R.id.files);
        MenuItem mListeners = menu.findItem(R.id.action_listeners);
        MenuItem mAddListening = menu.findItem(R.id.action_add_listening);
        MenuItem mAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem mFriendTransfer = menu.findItem(R.id.friend_transfer);
        MenuItem mComponer = menu.findItem(R.id.componer);
        MenuItem mInvite = menu.findItem(R.id.action_invite);

        // The topic search is the only item this screen makes visible; every other item found
        // below is hidden, and the reference is kept for onOptionsItemSelected.
        mSearchTopic = menu.findItem(R.id.action_search_topic);
        mSearchTopic.setVisible(true);
        MenuItem mAddTopic = menu.findItem(R.id.action_add_topic);
        MenuItem mTransferPaypal = menu.findItem(R.id.action_transfer_paypal);

        mTransferPaypal.setVisible(false);
        mAddTopic.setVisible(false);
        mInvite.setVisible(false);
        mComponer.setVisible(false);
        mFriendTransfer.setVisible(false);
        mAddAlbum.setVisible(false);
        mAddListening.setVisible(false);
        mListeners.setVisible(false);
        mFiles.setVisible(false);
        mAddClient.setVisible(false);
        mFollow.setVisible(false);
        mBankAccounts.setVisible(false);
        mBankTransfer.setVisible(false);
        mScan.setVisible(false);
        mSend.setVisible(false);
        mSuscribirNegocio.setVisible(false);
        mDatosCliente.setVisible(false);
        mSearch.setVisible(false);
        mAdvancedSearch.setVisible(false);
        mNearMe.setVisible(false);
        mResults.setVisible(false);
        mAddPublication.setVisible(false);
        mAddFriend.setVisible(false);
        mEditProfile.setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_transfer_bitcoin).setVisible(false);
        menu.findItem(R.id.action_transfer_ethereum).setVisible(false);
        menu.findItem(R.id.action_transfer_paypal).setVisible(false);
        menu.findItem(R.id.action_transfer_airtm).setVisible(false);
        menu.findItem(R.id.action_patrocinar).setVisible(false);
        menu.findItem(R.id.action_transfers).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_herederos).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_coin).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The SearchView is wired up each time the topic search item is selected, replacing any
        // listeners set on an earlier tap.
        if (id == R.id.action_search_topic) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) mSearchTopic.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setQueryHint(getResources().getString(R.string.search)+"...");
            searchView.setIconifiedByDefault(true);
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {

                    // Every keystroke sends its own suggestions request, and each reply replaces
                    // people_list and the suggestions adapter.
                    getSuggestions(newText);

                    return true;
                }

                public boolean onQueryTextSubmit(String query) {

                    doSearch(query);

                    // Returning false leaves SearchView's own submit handling in place after
                    // doSearch starts.
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {

                    Intent nt = new Intent(activity.getApplicationContext(), NetworkTreeActivity.class);
                    // position is the cursor row index, which matches people_list because both
                    // were built in the same loop order in getSuggestions.
                    nt.putExtra("user_id", people_list.get(position).getId());
                    startActivity(nt);

                    // Returning false lets SearchView's default suggestion handling run as well.
                    return false;
                }
            });

            mSearchTopic.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Both handlers return true so the action view is allowed to expand and
                    // collapse.
                    return true;
                }
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }
            });

        }

        return super.onOptionsItemSelected(item);
    }

    private void getSuggestions(final String text){

        // Posts the typed text with the auth token and turns the returned people into SearchView
        // suggestion rows.
        String url = host+"network/tree/suggestions";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;

                    try {
                        // Every top-level value is copied into a string map; nested arrays come
                        // out in their JSON text form and are parsed again below, as with
                        // "people".
                        JSONObject json = new JSONObject(response);

                        Iterator<String> iter = json.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            data.put(key, json.getString(key));
                        }

                        if ("OK".equals(data.get("status"))) {

                            // A fresh list per successful reply, so stale suggestions never mix
                            // with new ones.
                            people_list = new ArrayList<>();

                            JSONArray people = new JSONArray(data.get("people"));

                            for(int i=0; i<people.length(); i++){

                                JSONObject person = people.getJSONObject(i);

                                Iterator<String> iter2 = person.keys();
                                Map<String, String> data2 = new HashMap<>();
                                while (iter2.hasNext()) {
                                    String key2 = iter2.next();
                                    data2.put(key2, person.getString(key2));
                                }

                                User u = new User();
                                u.setId(data2.get("id"));
                                u.setFirstName(data2.get("fullname"));
                                u.getProfile().setAvatar(data2.get("avatar"));

                                people_list.add(u);

                            }

                            // Four columns: row id, main text, second line and icon, which
                            // SearchSuggestionAdapter reads from the cursor.
                            String[] columns = new String[] {
                                    BaseColumns._ID,
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                                    SearchManager.SUGGEST_COLUMN_ICON_1
                            };

                            MatrixCursor cursor = new MatrixCursor(columns);

                            for (User user : people_list){

                                String avatar = "";
                                // An empty avatar name gives an empty icon column; otherwise the
                                // URL is built as s3 + "/avatars/" + name, so "a.png" becomes s3 +
                                // "/avatars/a.png".
                                if (user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().isEmpty()) {
                                    avatar = s3 + "/avatars/" + user.getProfile().getAvatar();
                                }

                                // The user's id becomes the row's _ID value, and rows are added in
                                // people_list order.
                                cursor.addRow(new String[] {user.getId(), user.getFirstName(), user.getUsername(), avatar});

                            }

                            searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(activity.getApplicationContext(), cursor));

                        }else{

                            // The server reply was not "OK", so its "error" text is shown as the
                            // message.
                            Toast toast = Toast.makeText(activity.getApplicationContext(),data.get("error"),Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON is reported with the same generic
                        // connection message as a network failure.
                        Toast toast = Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("text", text);

                Log.e("PARAMS", "text=" + text);

                return params;
            }
        };
        // Zero initial timeout, zero retries and zero backoff multiplier, so a failed request
        // reaches the error callback once and is not resent.
        postRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0,
                        0f
                )
        );
        queue.add(postRequest);
    }

    /**
     * Builds a new indeterminate dialog with a fully transparent window background; it cannot be
     * dismissed by back or by an outside touch, so only the request callbacks, or the fragment's
     * destruction, close it.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void doSearch(final String code) {

        // The dialog is shown before the request is queued, and both the success and error paths
        // dismiss it first thing.
        showProgress(getResources().getString(R.string.searching));

        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        String url = host+"network/tree/search";

        Log.e("URL", url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Dismissed before parsing, so the dialog also closes when the JSON handling
                    // fails.
                    progressDialog.dismiss();
                    if (getActivity() == null) return;

                    try {
                        JSONObject json = new JSONObject(response);

                        Iterator<String> iter = json.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            data.put(key, json.getString(key));
                        }

                        if ("OK".equals(data.get("status"))) {
                            // On success the server's "user_id", not the typed code, is used to
                            // open that member's tree in a new NetworkTreeActivity.
                            Intent nt = new Intent(activity.getApplicationContext(), NetworkTreeActivity.class);
                            nt.putExtra("user_id", data.get("user_id"));
                            startActivity(nt);
                        }else{

                            Toast toast = Toast.makeText(getActivity(),data.get("error"),Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {

                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                // non-numeric codes carry a two-character prefix before the user id
                String e_code = code;
                // For example, "AB123" is sent as "123", while an all-digit code such as "123" is
                // sent unchanged.
                if (!Utils.isNumeric(code)) {
                    e_code = code.substring(2);
                }

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", e_code);

                return params;
            }
        };
        postRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0,
                        0f
                )
        );
        queue.add(postRequest);
    }

    private void loadNodes(final String user_id) {

        // Loads the tree rooted at user_id; the onCreateView call passes the session user's own
        // id.
        showProgress(getResources().getString(R.string.loading));

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        String url = host+"network/tree";

        Log.e("URL", url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    try {
                        JSONObject json = new JSONObject(response);

                        Iterator<String> iter = json.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            data.put(key, json.getString(key));
                        }

                        if ("OK".equals(data.get("status"))) {
                            // "nodes" was flattened to its JSON text by the loop above, so it is
                            // parsed back into an object before the recursive walk.
                            JSONObject nodes = new JSONObject(data.get("nodes"));
                            User parent = getNode(nodes);
                            // The graph is filled before fillTree creates the adapter that wraps
                            // it, so the adapter sees the complete set of edges.
                            fillNodes(parent);
                            fillTree();

                        }else{

                            Toast toast = Toast.makeText(getActivity(),data.get("error"),Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {

                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", user_id);

                return params;
            }
        };
        postRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0, 0,
                        0f
                )
        );
        queue.add(postRequest);
    }

    /**
     * Builds one User, with its Profile, Network, Rango and, when active, a Combo, from a node
     * object, then recurses into the "children" array through getChildrens. Numbers come in as
     * strings and are parsed with Double.parseDouble, and "is_active" is parsed with
     * Boolean.parseBoolean, so any text other than "true" (case-insensitive) counts as inactive.
     */
    private User getNode(JSONObject json){

        User u = new User();

        try {

            Iterator<String> iter = json.keys();
            Map<String, String> data = new HashMap<>();
            while (iter.hasNext()) {
                String key = iter.next();
                // getString coerces nested values to text, so "children" arrives as a JSON array
                // string and is parsed again further down.
                data.put(key, json.getString(key));
            }

            u.setId(data.get("id"));
            u.setFirstName(data.get("first_name"));
            u.setLastName(data.get("last_name"));
            u.setUsername(data.get("username"));
            u.setEmail(data.get("email"));

            Profile p = new Profile();
            p.setAvatar(data.get("avatar"));
            p.setGender(data.get("gender"));
            p.setPhone(data.get("phone"));
            p.setRank(Utils.toDouble(data.get("rank")));
            u.setProfile(p);

            Network n = new Network();
            n.setCode(data.get("code"));
            n.setNivel(data.get("nivel"));
            n.setPuntosLeft(Double.parseDouble(data.get("puntos_left")));
            n.setPuntosRight(Double.parseDouble(data.get("puntos_right")));
            n.setPuntos(Double.parseDouble(data.get("puntos")));
            n.setDirecto(data.get("directo"));
            n.setActive(Boolean.parseBoolean(data.get("is_active")));

            // A plan and its color are set only for active nodes; onBindViewHolder reads getPlan()
            // only when isActive() is true, so both places must keep this same condition.
            if(n.isActive()) {
                Combo c = new Combo();
                c.setColor(data.get("color"));
                n.setPlan(c);
            }

            Rango r = new Rango();
            r.setName(data.get("rango"));
            n.setRango(r);
            u.setNetwork(n);
            // getNode and getChildrens call each other, so the depth of the recursion equals the
            // depth of the tree the server returns.
            u.setChildrens(getChildrens(new JSONArray(data.get("children"))));

        } catch (JSONException e) {
            // Any JSONException stops filling at that field, so a partly filled User, without the
            // fields after the failing one, is still returned.
            e.printStackTrace();
        }
        return u;
    }

    /**
     * Keeps the array order, so siblings reach the graph in the order the server sent them.
     */
    private List<User> getChildrens(JSONArray children){

        List<User> hijos = new ArrayList<>();
        try {
            for (int i = 0; i < children.length(); i++) {
                hijos.add(getNode(children.getJSONObject(i)));
            }

        } catch (JSONException e) {
            // If one child fails to parse, the children already built are kept and the rest are
            // skipped.
            e.printStackTrace();
        }
        return hijos;
    }

    /**
     * Walks the tree depth-first and adds one edge per parent-child pair, parent before
     * descendants; a root with no children adds no edges at all.
     */
    private void fillNodes(User parent){

        // A new Node wrapping the same User is created on each call, so the parent Node here and
        // the child Node made one level up wrap the same object.
        Node n1 = new Node(parent);

        List<User> children = parent.getChildrens();

        for (User child : children){
            Node n2 = new Node(child);
            graph.addEdge(n1,n2);
            fillNodes(child);
        }

    }

    /**
     * Creates the adapter that inflates R.layout.node for each graph node and binds its User, then
     * sets a Buchheim-Walker tree layout on it.
     */
    private void fillTree() {

        BaseGraphAdapter<ViewHolder> adapter = new BaseGraphAdapter<ViewHolder>(graph) {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.node, parent, false);
                return new SimpleViewHolder(view);

            }

            @Override
            public void onBindViewHolder(de.blox.graphview.ViewHolder viewHolder, final Object data, int position) {
                // The graph stores User objects as node data, as put there by fillNodes, so the
                // cast holds for every node.
                final User u = (User) data;

                // Direct members ("directo" equal to "SI") get the success color; every other
                // value, "NO" included, gets turquoise.
                if(u.getNetwork().getDirecto().equals("SI")) {
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.success));
                }else{
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.turquoise));
                }

                // The colored strip shows only for active members and takes the plan color string,
                // which must be in a form that Color.parseColor accepts.
                if(u.getNetwork().isActive()) {
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.VISIBLE);
                    ((SimpleViewHolder) viewHolder).linea.setBackgroundColor(Color.parseColor(u.getNetwork().getPlan().getColor()));
                }else {
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.GONE);
                }
                // The card text is code, first name and last name on separate lines; active
                // members other than the logged-in user get a fourth line with their points
                // followed by " PTS".
                String nombres = u.getNetwork().getCode()+"\n"+u.getFirstName()+"\n"+u.getLastName();
                if(u.getNetwork().isActive() && !u.getId().equals(usuario.getId()))
                    nombres+= "\n"+u.getNetwork().getPuntos()+" PTS";

                ((SimpleViewHolder) viewHolder).textView.setText(nombres);

                ((SimpleViewHolder) viewHolder).cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tapped User is stored in the application-wide field before the
                        // dialog is shown, so the shared field already holds this node when the
                        // dialog opens.
                        unomas.currentUser = u;

                        ViewNetworkerFragment dialog = new ViewNetworkerFragment();
                        dialog.show(fm, "view_networker");
                    }});

                ((SimpleViewHolder) viewHolder).see_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens a separate NetworkTreeActivity for this member instead of
                        // redrawing the current graph.
                        Intent nt = new Intent(getActivity().getApplicationContext(), NetworkTreeActivity.class);
                        nt.putExtra("user_id", u.getId());
                        startActivity(nt);
                    }});



            }
        };

        // The layout algorithm is set on the adapter right after it is attached to the view.
        graphView.setAdapter(adapter);

        // Spacing: 100 between siblings, 300 between levels and 300 between subtrees, with the
        // root at the top.
        final BuchheimWalkerConfiguration nodeLayout = new BuchheimWalkerConfiguration.Builder()
                .setSiblingSeparation(100)
                .setLevelSeparation(300)
                .setSubtreeSeparation(300)
                .setOrientation(BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM).build();

        adapter.setAlgorithm(new BuchheimWalkerAlgorithm(nodeLayout));
    }

    /**
     * Holds the views of one node card from R.layout.node: the text, the clickable card, the
     * plan-colored strip and the see-more link.
     */
    class SimpleViewHolder extends ViewHolder {
        TextView textView;
        CardView cardView;
        View linea;
        LinearLayout see_more;

        SimpleViewHolder(View itemView) {
            super(itemView);
            linea = itemView.findViewById(R.id.linea);
            textView = itemView.findViewById(R.id.username);
            cardView =itemView.findViewById(R.id.card_view);
            see_more = itemView.findViewById(R.id.see_more);
        }
    }
}
