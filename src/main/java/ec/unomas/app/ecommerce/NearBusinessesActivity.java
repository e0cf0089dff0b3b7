package ec.unomas.app.ecommerce;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.SearchSuggestionAdapter;
import ec.unomas.app.dialogs.CategoryFragment;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearBusinessesActivity extends AppCompatActivity {
    /**
     * Application object cast to UNOMAS. Its searchParameters, responseParam and searchFragment
     * fields are the shared state this activity edits and drives, and nothing here keeps its own
     * copy of them.
     */
    private UNOMAS unomas;
    /**
     * Read only once, in onCreate, to fill usuario with the saved token and location.
     */
    SessionManager session;

    /**
     * Assigned only in the action_search branch of onOptionsItemSelected. The suggestion handler,
     * doSearch and the dialog's positive button all use it after that.
     */
    private SearchView searchView;
    /**
     * Each of these menu items is looked up again in onPrepareOptionsMenu and stays null until the
     * menu has been prepared.
     */
    private MenuItem mSearchAction;

    private MenuItem mAdvancedSearchAction;
    private MenuItem mResultsAction;

    /**
     * True while the search action view is expanded. It decides which action onPrepareOptionsMenu
     * hides and whether back restores the toolbar or leaves the activity.
     */
    private boolean isSearchOpened = false;
    /**
     * Built anew by every call to showAdvanceSearchDialog. Every picker callback and visibility
     * helper reads its views through this field.
     */
    private MaterialDialog advancedSearchDialog = null;
    private ViewPager viewPager;
    /**
     * Support fragment manager used to show the category, country, province and city picker
     * dialogs.
     */
    private FragmentManager fm;

    /**
     * Replaced on each "OK" suggestion response. Its order matches the suggestion cursor rows,
     * which is what lets onSuggestionClick use a row position as a list index.
     */
    private List<Business> biz_list;
    /**
     * API base URL taken from resources. Paths such as "search/suggestions" are appended with no
     * separator added, so the value has to end with one.
     */
    private String host;
    /**
     * Created when the activity is constructed, on the main thread, so Runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the auth token and the country, province and city copied from the session. These serve
     * as request credentials and as the advanced dialog's location defaults.
     */
    private User usuario    = new User();

    /**
     * Base for logo image URLs. A logo named "a.png" becomes s3 + "/companies/a.png".
     */
    private String s3 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_businesses);

        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());

        // HashMap.get returns null for a missing key, so any detail absent from the session is
        // stored as a null id, name or token.
        HashMap<String, String> user = session.getUserDetails();

        // Sent as the "token" form field with every suggestion request.
        usuario.setAuthToken(user.get("auth_token"));
        // The profile's country, province and city become the advanced dialog's defaults whenever
        // the matching search parameter is empty.
        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));
        usuario.getProfile().setCountry(country);
        Province province = new Province();
        province.setId(user.get("province_id"));
        province.setName(user.get("province_name"));
        usuario.getProfile().setProvince(province);
        City city = new City();
        city.setId(user.get("city_id"));
        city.setName(user.get("city_name"));
        usuario.getProfile().setCity(city);

        fm = getSupportFragmentManager();
        s3 = getString(R.string.s3);
        // Read from resources once and reused for every request this activity builds.
        host = getString(R.string.api_url);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // This must run before changeTab so the pager already has its two pages when a page is
        // selected.
        setupViewPager(viewPager);

        // Opens on the search page, index 0.
        changeTab("S");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu provides the action_search, action_advanced_search and action_results items
        // that onPrepareOptionsMenu looks up.
        getMenuInflater().inflate(R.menu.menu_ecommerce, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The fields are refreshed every time the menu is prepared, so they point at items of the
        // menu currently shown.
        mSearchAction   = menu.findItem(R.id.action_search);
        mAdvancedSearchAction = menu.findItem(R.id.action_advanced_search);
        mResultsAction  = menu.findItem(R.id.action_results);

        // While collapsed, the advanced-search action is hidden. While expanded, the plain search
        // icon is hidden instead. This method only hides items; the expand listener and
        // showDefaultToolbar switch them back on.
        if (!isSearchOpened)
            mAdvancedSearchAction.setVisible(false);
        else
            mSearchAction.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up/home on the results page (index 1) goes back to the search page and puts the results
        // action back. On the search page it closes the activity.
        if (id == android.R.id.home) {
            if (getCurrentSlide() == 1) {
                displayLeftIcon(false);
                changeTab("S");
            }
            else
                finish();
            return true;
        } else if (id == R.id.action_results) {
            // displayLeftIcon(true) hides the results action and sets the back-arrow indicator
            // before the pager moves to index 1.
            displayLeftIcon(true);

            changeTab("R");
            return true;
        } else if (id == R.id.action_search) {

            // Calls init on the shared responseParam. Every selection of this item then rebuilds
            // the listeners below and swaps them onto the same action view.
            unomas.responseParam.init();

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // This depends on onPrepareOptionsMenu having already run, because mSearchAction is
            // only set there.
            searchView = (SearchView) mSearchAction.getActionView();
            // Points the SearchView at this activity's searchable configuration. getSearchableInfo
            // returns null if the component declares none.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(getResources().getString(R.string.search) + "...");
            searchView.setIconifiedByDefault(true);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView also carry out its default submit
                    // handling after doSearch has run.
                    doSearch(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Fires on every change, including the text being cleared, and each change
                    // sends its own request. Returning true tells the SearchView the change has
                    // been handled.
                    getSuggestions(newText);
                    return true;
                }

            };



            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false keeps the default handling when a suggestion is highlighted.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // The clicked position is used directly as an index into biz_list. This only
                    // works because the cursor shown was built from that same list in the same
                    // order, so the list and the cursor have to be rebuilt together.
                    Intent callBusiness = new Intent(getApplicationContext(), BusinessProfileActivity.class);
                    callBusiness.putExtra("biz_id", biz_list.get(position).getId());
                    startActivity(callBusiness);
                    // Returning false lets the SearchView apply its default click handling as well
                    // as starting the profile screen.
                    return false;
                }
            });


            mSearchAction.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // On expand, both search actions show, results is hidden, and the flag records
                    // the open state for back handling and menu preparation.
                    mSearchAction.setVisible(true);
                    mAdvancedSearchAction.setVisible(true);
                    mResultsAction.setVisible(false);
                    isSearchOpened = true;
                    // Returning true lets the expansion go ahead.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // On collapse, the toolbar is restored 50 ms later on the main thread by
                    // showDefaultToolbar, not inside this callback.
                    handler.postDelayed(showDefaultToolbar, 50);

                    // Returning true lets the collapse go ahead.
                    return true;

                }
            });

            return true;
        } else if (id == R.id.action_advanced_search) {
            // Resets responseParam in the same way the search action does before the dialog is
            // built.
            unomas.responseParam.init();
            showAdvanceSearchDialog();
            return true;
        }

        // Items not handled above go to the superclass, which returns false for unknown ids.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the same three state changes as the search-open branch of onBackPressed.
     */
    private Runnable showDefaultToolbar = new Runnable() {
        @Override
        public void run() {
            mAdvancedSearchAction.setVisible(false);
            mResultsAction.setVisible(true);
            isSearchOpened = false;
        }
    };

    @Override
    public void onBackPressed() {
        // While search is open, back restores the default toolbar items and clears the flag. It
        // consumes the press without calling super, so the activity stays open.
        if(isSearchOpened) {
            mAdvancedSearchAction.setVisible(false);
            mResultsAction.setVisible(true);
            isSearchOpened = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps "S" to page 0 and "R" to page 1. Any other string matches no case and keeps tabIndex at
     * 0, which selects the search page.
     */
    public void changeTab(String tab){
        int tabIndex = 0;

        switch (tab) {
            case "S":
                tabIndex = 0;
                break;
            case "R":
                tabIndex = 1;
                break;

        }

        viewPager.setCurrentItem(tabIndex);
    }

    public int getCurrentSlide(){
        // 0 is the search page and 1 is the results page, following the order set in
        // setupViewPager.
        return viewPager.getCurrentItem();
    }

    /**
     * Fragments and titles live in two parallel lists that addFragment always appends to together,
     * so one index gives a page and its title.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for an item only when it has no fragment for that
            // position, and gets back the instance made in setupViewPager.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // Returns 2 once setupViewPager has added both pages.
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

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Bundle args;


        // One empty Bundle is passed as the arguments of both fragments.
        args = new Bundle();
        Fragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        // Added first, so the search page sits at index 0. The title is upper-cased using the
        // default locale.
        adapter.addFragment(searchFragment, getResources().getString(R.string.search).toUpperCase());

        // Added second, so the results page sits at index 1, which is what changeTab("R") and
        // getCurrentSlide rely on.
        Fragment resultsFragments = new ResultFragment();
        resultsFragments.setArguments(args);
        adapter.addFragment(resultsFragments, getResources().getString(R.string.resultados).toUpperCase());

        // Setting the adapter fills the pager. Until then, setCurrentItem has no pages to choose
        // from.
        viewPager.setAdapter(adapter);
    }

    private void getSuggestions(String searchText){

        // Every keystroke posts to the same endpoint. The typed text goes as a form field, not in
        // the URL.
        String url = host + "search/suggestions";
        // Logs the request URL at error level on every keystroke.
        Log.e("URL", url);
        // Every keystroke uses the app-wide request queue. Several suggestion requests
        // can be in flight at once, and whichever response arrives last decides the list shown.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        // A POST whose form body comes from the getParams override below. The success listener
        // runs on the main thread, where the SearchView may be touched.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not a JSON object throws JSONException and ends in
                            // the connection-error toast.
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> iter = jObj.keys();

                            Map<String, String> respuesta = new HashMap<>();

                            // Flattens the top-level values to strings. A nested array comes back
                            // as its JSON text, which is why "businesses" is parsed again below
                            // with new JSONArray.
                            while (iter.hasNext()) {
                                String key = iter.next();
                                respuesta.put(key, jObj.getString(key));
                            }

                            // Any status other than "OK", or none, shows the server's "error" value
                            // as a toast.
                            if ("OK".equals(respuesta.get("status"))){

                                // A fresh list is made only on "OK". After an error reply the
                                // previous list and suggestions stay in place.
                                biz_list = new ArrayList<>();

                                JSONArray jAry = new JSONArray(respuesta.get("businesses"));


                                // Each business object is flattened into temp the same way as the
                                // top level. A key the row lacks yields null in the Business
                                // field.
                                for (int i = 0; i < jAry.length(); i++) {
                                    JSONObject row = jAry.getJSONObject(i);

                                    Iterator<String> key_iter = row.keys();

                                    Map<String, String> temp = new HashMap<>();
                                    while (key_iter.hasNext()){
                                        String key = key_iter.next();
                                        temp.put(key, row.getString(key));
                                    }

                                    Business biz = new Business();
                                    biz.setId(temp.get("id"));
                                    biz.setName(temp.get("name"));
                                    biz.setAccount(temp.get("account"));
                                    // getString on a JSON null returns the text "null", so isNull
                                    // is checked first. A null logo becomes "" and later yields no
                                    // icon URL.
                                    biz.setLogo(row.isNull("logo") ? "" : temp.get("logo"));


                                    biz_list.add(biz);

                                }

                                // CursorAdapter needs an "_id" column. The other three are the
                                // SearchManager columns for the first line, the second line and
                                // the icon of each suggestion.
                                String[] columnNames = { "_id",
                                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                                        SearchManager.SUGGEST_COLUMN_ICON_1 };

                                MatrixCursor cursor = new MatrixCursor(columnNames);

                                String image_url;

                                for (Business biz : biz_list){
                                    // An empty logo leaves the icon as "". Logo "x.png" gives s3 +
                                    // "/companies/x.png".
                                    image_url = "";
                                    if (!biz.getLogo().isEmpty())
                                        image_url = s3 + "/companies/" + biz.getLogo();
                                    // Rows are added in biz_list order, so suggestion position n
                                    // refers to biz_list.get(n).
                                    cursor.addRow(new String[] {biz.getId(), biz.getName(), biz.getAccount(), image_url});
                                }


                                // Each successful reply installs a new adapter over a new cursor
                                // and replaces the suggestions shown.
                                searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(getApplicationContext(),  cursor));

                            } else {
                                Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A parse failure anywhere, including a malformed business row, drops
                            // the whole reply and shows the generic connection error.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for network failures, timeouts and error HTTP statuses. With the
                        // retry policy below, this happens after one attempt.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Form fields for the POST: the session token, the raw typed text, and a fixed
                // "biz" so that only businesses are suggested.
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("text", searchText);
                params.put("tipo", "biz");

                return params;
            }

        };

        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier. With the default timeout, zero retries and no backoff, a failed suggestion
        // request is reported once to the error listener and never sent again.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0f);
        postRequest.setRetryPolicy(policy);
        requestQueue.add(postRequest);
    }

    /**
     * init resets the shared parameters before the trimmed text is stored. A query of "  pan " is
     * saved as "pan", while an all-space query only resets the parameters and starts no search.
     */
    private void doSearch(String searchText){
        unomas.searchParameters.init();
        unomas.searchParameters.setToken(searchText.trim());
        if (!unomas.searchParameters.getToken().equals("")) {
            // Results are cleared before prefilter runs, so the new search does not add to the old
            // list.
            unomas.searchFragment.cleanResults();
            unomas.searchFragment.prefilter();
            // Clearing focus drops the keyboard. Collapsing then fires the collapse listener,
            // which brings the default toolbar back.
            searchView.clearFocus();
            mSearchAction.collapseActionView();
        }
    }

    /**
     * Builds a new dialog on every call and only afterwards looks up and wires its views. The
     * helpers called here read advancedSearchDialog, so the assignment has to finish before they
     * run.
     */
    private void showAdvanceSearchDialog(){
        // ---------- Advanced Search ---------- //
        advancedSearchDialog =
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.menu_main_search_advance))
                        .customView(R.layout.advanced_search, true)
                        .positiveText(getResources().getString(R.string.nav_search))
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Because autoDismiss(false) is set, the dialog stays open until this
                            // handler dismisses it itself.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Removes any error shown on the text field.
                                EditText searchText  = (EditText) dialog.findViewById(R.id.searchText);
                                searchText.setError(null);

                                // Unlike doSearch, the shared parameters are not reset here. The
                                // type, tipo, category and location chosen in the dialog are kept,
                                // only the text and skip change, and empty text is accepted.
                                String tmpText = searchText.getText().toString().trim();

                                unomas.searchParameters.setToken(tmpText);
                                // A skip of 0 starts the results from the beginning for this new
                                // search.
                                unomas.searchParameters.setSkip(0);

                                // Clears, then prefilters through the shared searchFragment, in
                                // the same order as doSearch.
                                unomas.searchFragment.cleanResults();
                                unomas.searchFragment.prefilter();

                                // Relies on searchView having been set by an earlier selection of
                                // the search action.
                                searchView.clearFocus();
                                mSearchAction.collapseActionView();
                                dialog.dismiss();

                            }
                        })
                        .negativeText(R.string.action_close)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Close dismisses the dialog and leaves the shared parameters as
                                // they are.
                                dialog.dismiss();
                            }
                        }).build();

        // Labels the type button from the stored type code. A code outside these nine branches
        // leaves the layout's own text.
        Button search_type = (Button) advancedSearchDialog.findViewById(R.id.type);
        if (unomas.searchParameters.getType().equals("all"))
            search_type.setText(getResources().getString(R.string.all));
        else if (unomas.searchParameters.getType().equals("pub"))
            search_type.setText(getResources().getString(R.string.anuncios));
        else if (unomas.searchParameters.getType().equals("biz"))
            search_type.setText(getResources().getString(R.string.businesses));
        else if (unomas.searchParameters.getType().equals("item"))
            search_type.setText(getResources().getString(R.string.products));
        else if (unomas.searchParameters.getType().equals("events"))
            search_type.setText(getResources().getString(R.string.events));
        else if (unomas.searchParameters.getType().equals("job"))
            search_type.setText(getResources().getString(R.string.job_vacancies));
        else if (unomas.searchParameters.getType().equals("taxis"))
            search_type.setText(getResources().getString(R.string.taxis));
        else if (unomas.searchParameters.getType().equals("mototaxis"))
            search_type.setText(getResources().getString(R.string.mototaxis));
        else if (unomas.searchParameters.getType().equals("tour"))
            search_type.setText(getResources().getString(R.string.tourist_places));


        search_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchTypeDialog();
            }
        });

        // Applies the visibility for the current type and resets tipo, and through it category, so
        // any earlier tipo choice is replaced by the type's default each time the dialog opens.
        onSearcTypeSelected();

        Button search_tipo = (Button) advancedSearchDialog.findViewById(R.id.tipo);
        search_tipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchTipoDialog();
            }
        });


        // The category picker receives the current tipo and the name of this activity as
        // arguments.
        Button search_cat = (Button) advancedSearchDialog.findViewById(R.id.cat);
        search_cat.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // display dialog
                CategoryFragment dialog = new CategoryFragment();
                Bundle args = new Bundle();
                args.putString("activity", "NearBusinessesActivity");
                args.putString("tipo", unomas.searchParameters.getTipo());
                dialog.setArguments(args);
                dialog.show(fm, "select_category");
            }
        });

        Button proximity = (Button) advancedSearchDialog.findViewById(R.id.proximity);
        // Each time the dialog opens, proximity is forced back to "near" and the button label set
        // to match, whatever was chosen before.
        unomas.searchParameters.setProximity("near");
        proximity.setText(getResources().getString(R.string.near));
        proximity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProximityDialog();
            }
        });

        // With "near" now set, this hides all three location rows.
        onSearchProximitySelected();

        Button search_country = (Button) advancedSearchDialog.findViewById(R.id.country);

        // The profile's country is used only when no country is stored yet, and the button text is
        // set only in that case.
        if (unomas.searchParameters.getCountry().equals("")) {
            unomas.searchParameters.setCountry(usuario.getProfile().getCountry().getId());
            search_country.setText(usuario.getProfile().getCountry().getName());
        }

        search_country.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // display dialog
                CountryFragment dialog = new CountryFragment();
                Bundle args = new Bundle();
                args.putString("activity", "NearBusinessesActivity");
                dialog.setArguments(args);
                dialog.show(fm, "select_country");
            }
        });

        Button search_province = (Button) advancedSearchDialog.findViewById(R.id.province);
        if (unomas.searchParameters.getProvince().equals("")) {
            unomas.searchParameters.setProvince(usuario.getProfile().getProvince().getId());
            search_province.setText(usuario.getProfile().getProvince().getName());
        }

        search_province.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // display dialog
                ProvinceFragment dialog = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "NearBusinessesActivity");
                // The province picker receives the currently stored country id.
                args.putString("country_id", unomas.searchParameters.getCountry());
                dialog.setArguments(args);
                dialog.show(fm, "select_province");
            }
        });


        final Button search_city = (Button) advancedSearchDialog.findViewById(R.id.city);
        // The city follows the same default rule as country and province: the profile value is
        // used only when the stored city is empty.
        if (unomas.searchParameters.getCity().equals("")) {
            unomas.searchParameters.setCity(usuario.getProfile().getCity().getId());
            search_city.setText(usuario.getProfile().getCity().getName());
        }

        search_city.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // display dialog
                CityFragment dialog = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "NearBusinessesActivity");
                // The city picker receives the stored country and province ids.
                args.putString("country_id", unomas.searchParameters.getCountry());
                args.putString("province_id", unomas.searchParameters.getProvince());
                dialog.setArguments(args);
                dialog.show(fm, "select_city");
            }
        });

        // The dialog is shown only after all its views have been wired and their visibility set.
        advancedSearchDialog.show();
    }

    /**
     * Offers nine type labels. The chosen label is matched back to a code by comparing text, so if
     * two labels had the same text the first matching branch would win.
     */
    public void showSearchTypeDialog(){
        List<String> types = new ArrayList<>();
        types.add(getResources().getString(R.string.all));
        types.add(getResources().getString(R.string.anuncios));
        types.add(getResources().getString(R.string.businesses));
        types.add(getResources().getString(R.string.products));
        types.add(getResources().getString(R.string.events));
        types.add(getResources().getString(R.string.job_vacancies));
        types.add(getResources().getString(R.string.taxis));
        types.add(getResources().getString(R.string.mototaxis));
        types.add(getResources().getString(R.string.tourist_places));

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_option))
                .items(types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The type button lives in the advanced dialog, so this callback needs
                        // that dialog to still be the one assigned to the field.
                        Button search_type = (Button) advancedSearchDialog.findViewById(R.id.type);
                        if (text.equals(getResources().getString(R.string.all))) {
                            unomas.searchParameters.setType("all");
                            search_type.setText(getResources().getString(R.string.all));
                        } else if (text.equals(getResources().getString(R.string.anuncios))) {
                            unomas.searchParameters.setType("pub");
                            search_type.setText(getResources().getString(R.string.anuncios));
                        } else if (text.equals(getResources().getString(R.string.businesses))) {
                            unomas.searchParameters.setType("biz");
                            search_type.setText(getResources().getString(R.string.businesses));
                        } else if (text.equals(getResources().getString(R.string.products))) {
                            unomas.searchParameters.setType("item");
                            search_type.setText(getResources().getString(R.string.products));
                        } else if (text.equals(getResources().getString(R.string.events))) {
                            unomas.searchParameters.setType("events");
                            search_type.setText(getResources().getString(R.string.events));
                        } else if (text.equals(getResources().getString(R.string.job_vacancies))) {
                            unomas.searchParameters.setType("job");
                            search_type.setText(getResources().getString(R.string.job_vacancies));
                        }  else if (text.equals(getResources().getString(R.string.taxis))) {
                            unomas.searchParameters.setType("taxis");
                            // Taxis and mototaxis also set the distance to 1. Picking another type
                            // leaves the distance as it was.
                            unomas.searchParameters.setDistance(1);
                            search_type.setText(getResources().getString(R.string.taxis));
                        } else if (text.equals(getResources().getString(R.string.mototaxis))) {
                            unomas.searchParameters.setType("mototaxis");
                            unomas.searchParameters.setDistance(1);
                            search_type.setText(getResources().getString(R.string.mototaxis));
                        } else if (text.equals(getResources().getString(R.string.tourist_places))) {
                            unomas.searchParameters.setType("tour");
                            search_type.setText(getResources().getString(R.string.tourist_places));
                        }

                        // Recomputes tipo visibility and defaults for the new type, which also
                        // resets category.
                        onSearcTypeSelected();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Types all, taxis, mototaxis and tour hide the tipo row and force tipo to "all". Type pub
     * shows it with default "V". Any other type shows it with default "all". Both of those write
     * the button label to match.
     */
    public void onSearcTypeSelected(){
        TextView textView = (TextView) advancedSearchDialog.findViewById(R.id.tipo_txt);
        Button selectButton = (Button) advancedSearchDialog.findViewById(R.id.tipo);

        if (unomas.searchParameters.getType().equals("all")) {
            textView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            unomas.searchParameters.setTipo("all");
        } else if (unomas.searchParameters.getType().equals("taxis")) {
            textView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            unomas.searchParameters.setTipo("all");
        } else if (unomas.searchParameters.getType().equals("mototaxis")) {
            textView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            unomas.searchParameters.setTipo("all");
        } else if (unomas.searchParameters.getType().equals("tour")) {
            textView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            unomas.searchParameters.setTipo("all");
        } else {
            textView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            if (unomas.searchParameters.getType().equals("pub")) {
                unomas.searchParameters.setTipo("V");
                selectButton.setText(getResources().getString(R.string.ventas));
            } else {
                unomas.searchParameters.setTipo("all");
                selectButton.setText(getResources().getString(R.string.all));
            }
        }

        // Runs the category and proximity rules after tipo has been set.
        onSearchTipoSelected();
    }

    /**
     * The category row shows only for type pub with a tipo other than "all". In both branches the
     * category is reset to "all", so changing type or tipo discards a previously picked category.
     */
    public void onSearchTipoSelected(){
        TextView category_txt = (TextView) advancedSearchDialog.findViewById(R.id.category_txt);
        Button cat = (Button) advancedSearchDialog.findViewById(R.id.cat);
        if (unomas.searchParameters.getType().equals("pub") && !unomas.searchParameters.getTipo().equals("all")
                && !unomas.searchParameters.getType().equals("taxis") && !unomas.searchParameters.getType().equals("mototaxis")
                && !unomas.searchParameters.getType().equals("tour")) {
            category_txt.setVisibility(View.VISIBLE);
            cat.setVisibility(View.VISIBLE);
            unomas.searchParameters.setCategory("all");
            cat.setText(getResources().getString(R.string.all));
        } else {
            category_txt.setVisibility(View.GONE);
            cat.setVisibility(View.GONE);
            unomas.searchParameters.setCategory("all");
        }

        TextView proximity_txt = (TextView) advancedSearchDialog.findViewById(R.id.proximity_txt);
        Button proximity = (Button) advancedSearchDialog.findViewById(R.id.proximity);
        // The proximity row is hidden for taxis and mototaxis. The stored proximity is left
        // unchanged.
        if (unomas.searchParameters.getType().equals("taxis") || unomas.searchParameters.getType().equals("mototaxis")) {
            proximity_txt.setVisibility(View.GONE);
            proximity.setVisibility(View.GONE);
        } else {
            proximity_txt.setVisibility(View.VISIBLE);
            proximity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type pub gets four listing kinds. Every other type gets "all" plus ten business kinds. The
     * chosen label is mapped back to a tipo code by text comparison.
     */
    public void showSearchTipoDialog(){
        List<String> cats = new ArrayList<>();
        if (unomas.searchParameters.getType().equals("pub")) {
            cats.add(getResources().getString(R.string.ventas));
            cats.add(getResources().getString(R.string.arriendos));
            cats.add(getResources().getString(R.string.servicios));
            cats.add(getResources().getString(R.string.requerimientos));
        } else {
            cats.add(getResources().getString(R.string.all));
            cats.add(getResources().getString(R.string.freelancers));
            cats.add(getResources().getString(R.string.services_business));
            cats.add(getResources().getString(R.string.products_business));
            cats.add(getResources().getString(R.string.hoteles));
            cats.add(getResources().getString(R.string.restaurantes));
            cats.add(getResources().getString(R.string.centros_diversion));
            cats.add(getResources().getString(R.string.transporte_puerta));
            cats.add(getResources().getString(R.string.centros_educativos));
            cats.add(getResources().getString(R.string.inmobiliarias));
            cats.add(getResources().getString(R.string.municipios));
        }

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_option))
                .items(cats)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Named cat, but it is the tipo button whose label is updated here.
                        Button cat = (Button) advancedSearchDialog.findViewById(R.id.tipo);
                        if (text.equals(getResources().getString(R.string.all))) {
                            unomas.searchParameters.setTipo("all");
                            cat.setText(getResources().getString(R.string.all));
                        } else if (text.equals(getResources().getString(R.string.ventas))) {
                            unomas.searchParameters.setTipo("V");
                            cat.setText(getResources().getString(R.string.ventas));
                        } else if (text.equals(getResources().getString(R.string.arriendos))) {
                            unomas.searchParameters.setTipo("A");
                            cat.setText(getResources().getString(R.string.arriendos));
                        } else if (text.equals(getResources().getString(R.string.servicios))) {
                            unomas.searchParameters.setTipo("O");
                            cat.setText(getResources().getString(R.string.servicios));
                        } else if (text.equals(getResources().getString(R.string.requerimientos))) {
                            unomas.searchParameters.setTipo("N");
                            cat.setText(getResources().getString(R.string.requerimientos));
                        } else if (text.equals(getResources().getString(R.string.freelancers))) {
                            unomas.searchParameters.setTipo("freelance");
                            cat.setText(getResources().getString(R.string.freelancers));
                        } else if (text.equals(getResources().getString(R.string.services_business))) {
                            unomas.searchParameters.setTipo("serv");
                            cat.setText(getResources().getString(R.string.services_business));
                        } else if (text.equals(getResources().getString(R.string.products_business))) {
                            unomas.searchParameters.setTipo("prod");
                            cat.setText(getResources().getString(R.string.products_business));
                        } else if (text.equals(getResources().getString(R.string.hoteles))) {
                            unomas.searchParameters.setTipo("host");
                            cat.setText(getResources().getString(R.string.hoteles));
                        } else if (text.equals(getResources().getString(R.string.restaurantes))) {
                            unomas.searchParameters.setTipo("rest");
                            cat.setText(getResources().getString(R.string.restaurantes));
                        } else if (text.equals(getResources().getString(R.string.centros_diversion))) {
                            unomas.searchParameters.setTipo("fun");
                            cat.setText(getResources().getString(R.string.centros_diversion));
                        } else if (text.equals(getResources().getString(R.string.transporte_puerta))) {
                            unomas.searchParameters.setTipo("trans");
                            cat.setText(getResources().getString(R.string.transporte_puerta));
                        } else if (text.equals(getResources().getString(R.string.centros_educativos))) {
                            unomas.searchParameters.setTipo("edu");
                            cat.setText(getResources().getString(R.string.centros_educativos));
                        } else if (text.equals(getResources().getString(R.string.inmobiliarias))) {
                            unomas.searchParameters.setTipo("inmo");
                            cat.setText(getResources().getString(R.string.inmobiliarias));
                        } else if (text.equals(getResources().getString(R.string.municipios))) {
                            unomas.searchParameters.setTipo("mun");
                            cat.setText(getResources().getString(R.string.municipios));
                        } else if (text.equals(getResources().getString(R.string.tourist_agencies))) {
                            unomas.searchParameters.setTipo("tour");
                            cat.setText(getResources().getString(R.string.tourist_agencies));
                        }

                        // The category row depends on tipo, so its visibility is evaluated again
                        // after each choice.
                        onSearchTipoSelected();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Four proximity levels, each mapped to a code by label text in the callback.
     */
    public void showProximityDialog(){
        List<String> cats = new ArrayList<>();
        cats.add(getResources().getString(R.string.near));
        cats.add(getResources().getString(R.string.country));
        cats.add(getResources().getString(R.string.province));
        cats.add(getResources().getString(R.string.city));

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_option))
                .items(cats)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Button cat = (Button) advancedSearchDialog.findViewById(R.id.proximity);
                        if (text.equals(getResources().getString(R.string.near))) {
                            unomas.searchParameters.setProximity("near");
                            cat.setText(getResources().getString(R.string.near));
                        } else if (text.equals(getResources().getString(R.string.country))) {
                            unomas.searchParameters.setProximity("country");
                            cat.setText(getResources().getString(R.string.country));
                        } else if (text.equals(getResources().getString(R.string.province))) {
                            unomas.searchParameters.setProximity("province");
                            cat.setText(getResources().getString(R.string.province));
                        } else if (text.equals(getResources().getString(R.string.city))) {
                            unomas.searchParameters.setProximity("city");
                            cat.setText(getResources().getString(R.string.city));
                        }

                        // Shows or hides the location rows to fit the level just picked.
                        onSearchProximitySelected();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Each level shows itself and the broader levels: near shows none, country shows one, province
     * shows two, and city shows all three. Any other code leaves visibility as it was.
     */
    private void onSearchProximitySelected(){
        TextView country_txt = (TextView) advancedSearchDialog.findViewById(R.id.country_txt);
        TextView province_txt = (TextView) advancedSearchDialog.findViewById(R.id.province_txt);
        TextView city_txt = (TextView) advancedSearchDialog.findViewById(R.id.city_txt);
        Button country = (Button) advancedSearchDialog.findViewById(R.id.country);
        Button province = (Button) advancedSearchDialog.findViewById(R.id.province);
        Button city = (Button) advancedSearchDialog.findViewById(R.id.city);

        if (unomas.searchParameters.getProximity().equals("near")) {
            country_txt.setVisibility(View.GONE);
            province_txt.setVisibility(View.GONE);
            city_txt.setVisibility(View.GONE);
            country.setVisibility(View.GONE);
            province.setVisibility(View.GONE);
            city.setVisibility(View.GONE);
        } else if (unomas.searchParameters.getProximity().equals("country")) {
            country_txt.setVisibility(View.VISIBLE);
            province_txt.setVisibility(View.GONE);
            city_txt.setVisibility(View.GONE);
            country.setVisibility(View.VISIBLE);
            province.setVisibility(View.GONE);
            city.setVisibility(View.GONE);
        } else if (unomas.searchParameters.getProximity().equals("province")) {
            country_txt.setVisibility(View.VISIBLE);
            province_txt.setVisibility(View.VISIBLE);
            city_txt.setVisibility(View.GONE);
            country.setVisibility(View.VISIBLE);
            province.setVisibility(View.VISIBLE);
            city.setVisibility(View.GONE);
        } else if (unomas.searchParameters.getProximity().equals("city")) {
            country_txt.setVisibility(View.VISIBLE);
            province_txt.setVisibility(View.VISIBLE);
            city_txt.setVisibility(View.VISIBLE);
            country.setVisibility(View.VISIBLE);
            province.setVisibility(View.VISIBLE);
            city.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public setter that stores the category id in the shared parameters and labels the category
     * button with the name.
     */
    public void setCategory(Category cat){
        unomas.searchParameters.setCategory(cat.getId());
        Button cat_btn = (Button) advancedSearchDialog.findViewById(R.id.cat);
        cat_btn.setText(cat.getName());
    }

    /**
     * A new country clears the stored province and city and resets their button labels, so no
     * province or city from the earlier country is kept.
     */
    public void setCountry(Country country){
        unomas.searchParameters.setCountry(country.getId());
        Button country_btn = (Button) advancedSearchDialog.findViewById(R.id.country);
        country_btn.setText(country.getName());

        unomas.searchParameters.setProvince("");
        Button province_btn = (Button) advancedSearchDialog.findViewById(R.id.province);
        province_btn.setText(getResources().getString(R.string.select_province));

        unomas.searchParameters.setCity("");
        Button city_btn = (Button) advancedSearchDialog.findViewById(R.id.city);
        city_btn.setText(getResources().getString(R.string.select_city));
    }

    /**
     * A new province clears the stored city and resets its label in the same way.
     */
    public void setProvince(Province prov){
        unomas.searchParameters.setProvince(prov.getId());
        Button prov_btn = (Button) advancedSearchDialog.findViewById(R.id.province);
        prov_btn.setText(prov.getName());

        unomas.searchParameters.setCity("");
        Button city_btn = (Button) advancedSearchDialog.findViewById(R.id.city);
        city_btn.setText(getResources().getString(R.string.select_city));
    }

    /**
     * Only the city changes, because no narrower level depends on it.
     */
    public void setCity(City city){
        unomas.searchParameters.setCity(city.getId());
        Button city_btn = (Button) advancedSearchDialog.findViewById(R.id.city);
        city_btn.setText(city.getName());
    }

    /**
     * true hides the results action and false shows it, and the back-arrow indicator is set in
     * both cases. Any exception is swallowed, for example when mResultsAction is still null before
     * the menu is prepared or when there is no action bar.
     */
    public void displayLeftIcon(Boolean display){
        try{
            mResultsAction.setVisible(!display);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        } catch (Exception e){

        }

    }
}
