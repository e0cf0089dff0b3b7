/*
 * Shows the current user's point total for one side of their network, chosen by the "lado" intent
 * extra, and lets them search people from the action bar. onCreate reads the session id and auth
 * token, then posts to network/puntos and writes the returned total into the points label. Typing
 * in the search view posts the text to network/tree/suggestions. The reply fills people_list and a
 * suggestion cursor in the same order, so a clicked suggestion's position indexes people_list. A
 * submitted query or a picked suggestion goes to the puntosFragment held on the application
 * object, which is then reloaded.
 */
package ec.unomas.app.network;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.SearchSuggestionAdapter;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuntosActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private TextView points;
    // Para la busqueda
    private SearchView searchView;
    private MenuItem mSearchAction;
    private List<User> people_list;
    private boolean isSearchOpened = false;

    // Información del usuario actual
    SessionManager session;
    /**
     * Only the id and auth token are filled from the session; the token goes with every request
     * this activity sends.
     */
    private User usuario = new User();
    // Leer desde los recursos
    private String host;
    /**
     * Base address that avatar file names are appended to when building suggestion icons.
     */
    private String s3Url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntos);

        //  Get the application instance
        unomas = (UNOMAS) getApplication();

        // Información del usuario actual
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));
        
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);

        points = (TextView) findViewById(R.id.points);
        // Placeholder that remains if loadPuntos fails or the server does not answer "OK".
        points.setText("0 PTS");

        String lado = getIntent().getStringExtra("lado");

        TextView lado_view = (TextView) findViewById(R.id.lado);
        // Any value other than "L" shows the side B label; the raw value is still passed unchanged
        // to loadPuntos.
        if (lado.equals("L")) {
            lado_view.setText(getResources().getString(R.string.lado_a));
        } else {
            lado_view.setText(getResources().getString(R.string.lado_b));
        }

        loadPuntos(lado);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mSearchAction is cached here, and handleMenuSearch and doSearch both use it, so they
        // work only after the menu has been prepared.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // There is no return here, so after the search is set up the item also reaches the
        // superclass handler.
        if (id == R.id.action_search)
        {
            handleMenuSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call reads the action view again and replaces its searchable info and listeners, so
     * repeated calls reset the setup rather than stacking listeners.
     */
    protected void handleMenuSearch(){

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) mSearchAction.getActionView();
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

        searchView.setSearchableInfo(searchableInfo);

        searchView.setQueryHint(getResources().getString(R.string.search) + "...");

        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                getSuggestions(newText);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                doSearch(query);

                // Returning false lets the SearchView also run its default submit action after
                // doSearch.
                return false;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);

        SearchView.OnSuggestionListener onSuggestionListener = new SearchView.OnSuggestionListener() {

            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The position is a cursor row index, and the rows were added from people_list in
                // the same order, so it selects that person; their id, not their name, becomes the
                // search value.
                String searchValue = people_list.get(position).getId();
                doSearch(searchValue);

                return false;
            }
        };

        searchView.setOnSuggestionListener(onSuggestionListener);

        mSearchAction.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            // Called when SearchView is collapsing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse or expansion go ahead.
                return true;
            }
            // Called when SearchView is expanding
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {

        // While isSearchOpened is true, back runs the search setup again instead of leaving the
        // activity.
        if(isSearchOpened) {
            handleMenuSearch();

            return;
        }

        super.onBackPressed();
    }

    private void getSuggestions(String text) {

        // Each keystroke sends one suggestion request.
        String url = host + "network/tree/suggestions" ;
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST,
                url,
                response -> {

                    try {
                        // Hash map para almacenar los valores de busqueda
                        Map<String, String> response_map = new HashMap<>();

                        // Each top-level value is stored as a string, so an array such as "people"
                        // is kept as JSON text and parsed again below; for example
                        // {"status":"OK","people":[{"id":"7","fullname":"Ana","avatar":"a.png"}]}
                        // yields a people entry holding the text of that array.
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iterator = jsonObject.keys();

                        while (iterator.hasNext()) {

                            String key = iterator.next();

                            response_map.put(key, jsonObject.getString(key));
                        }
                        // A response without "status" is handled as a failure.
                        if("OK".equals(response_map.get("status"))) {

                            // A new list replaces the previous one on each reply, so suggestion
                            // positions refer to the latest results.
                            people_list = new ArrayList<>();

                            JSONArray people = new JSONArray(response_map.get("people"));

                            for (int i = 0; i < people.length(); i++) {

                                JSONObject objectInArray = people.getJSONObject(i);

                                iterator = objectInArray.keys();
                                Map<String, String> map = new HashMap<>();

                                while (iterator.hasNext()) {

                                    String key = iterator.next();

                                    map.put(key, objectInArray.getString(key));
                                }

                                // The server's fullname goes into the first-name slot, which
                                // becomes the main suggestion text below.
                                User temp = new User();
                                temp.setId(map.get("id"));
                                temp.setFirstName(map.get("fullname"));
                                temp.getProfile().setAvatar(map.get("avatar"));

                                people_list.add(temp);
                            }

                            String[] columnas;

                            // The _ID column is needed by cursor adapters; the two text columns
                            // and the icon column feed the suggestion rows.
                            columnas = new String[4];
                            columnas[0] = BaseColumns._ID;
                            columnas[1] = SearchManager.SUGGEST_COLUMN_TEXT_1;
                            columnas[2] = SearchManager.SUGGEST_COLUMN_TEXT_2;
                            columnas[3] = SearchManager.SUGGEST_COLUMN_ICON_1;

                            MatrixCursor matrixCursor = new MatrixCursor(columnas);

                            for(User item : people_list) {

                                String url_icon = "";
                                // With no avatar the icon stays an empty string; for "a.png" it
                                // becomes s3Url + "/avatars/a.png".
                                if(item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().isEmpty()) {
                                    // Imagen del avatar
                                    url_icon = s3Url + "/avatars/" + item.getProfile().getAvatar();
                                }
                                matrixCursor.addRow(new String[] { item.getId(), item.getFirstName(), item.getUsername(), url_icon });
                            }

                            // A new adapter is built for each reply and replaces the previous one
                            // on the search view.
                            SearchSuggestionAdapter searchSuggestionAdapter = new SearchSuggestionAdapter(getApplicationContext(), matrixCursor);

                            searchView.setSuggestionsAdapter(searchSuggestionAdapter);

                        } else {
                            // Error on creation
                            Toast.makeText(getApplicationContext(), response_map.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported with the same toast as a network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields: the session token and the current query text.
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("token", usuario.getAuthToken());
                parameters.put("text", text);

                return parameters;
            }
        };

        // Sistema para realizar la petición post al servidor
        //  Sin reintentos
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        requestQueue.add(jsonArrayRequest);
    }

    /**
     * The parameter shadows the usuario field, so inside this method usuario is the search text,
     * not the session user.
     */
    private void doSearch(String usuario) {
        // With no fragment registered, the search only collapses the search view.
        if (unomas.puntosFragment != null) {
            unomas.puntosFragment._search = usuario.trim();
            unomas.puntosFragment.reload();
        }

        mSearchAction.collapseActionView();
    }

    private void loadPuntos(String lado) {
        
        String url = host + "network/puntos" ;
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST,
                url,
                response -> {

                    try {
                        // Hash map para almacenar los valores de respuesta
                        Map<String, String> response_map = new HashMap<>();

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iterator = jsonObject.keys();

                        while (iterator.hasNext()) {

                            String key = iterator.next();

                            response_map.put(key, jsonObject.getString(key));
                        }

                        // The total is shown exactly as the server sends it, so "120" becomes "120
                        // PTS".
                        if("OK".equals(response_map.get("status"))) {
                            points.setText(response_map.get("puntos") + " PTS");

                        } else {
                            // Error on creation
                            Toast.makeText(getApplicationContext(), response_map.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // A parse failure is only logged, and a network error is ignored, so in
                        // both cases the label keeps its placeholder.
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Error de conexión
                }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> parameters = new HashMap<>();
                // Sent as POST form fields: the session token and the side value taken from the
                // intent.
                parameters.put("token", usuario.getAuthToken());
                parameters.put("lado", lado);

                return parameters;
            }
        };

        // Sistema para realizar la petición post al servidor
        //  Sin reintentos
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        requestQueue.add(jsonArrayRequest);
    }
}
