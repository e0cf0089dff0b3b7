/*
 * Lists a business's asset categories and lets the user search, add, rename and delete them
 * against a remote API. Every server call is a form POST that carries the session auth token and
 * is sent once through Volley. After an add, rename or delete whose reply has status OK, the whole
 * list is reloaded; any other reply, or a parse failure, shows a toast. lstBkp keeps the loaded
 * categories, while lstCp is the filtered copy the adapter shows; filter rebuilds lstCp from
 * lstBkp and refreshes the adapter. Loading uses an inline spinner, and add, update and delete use
 * a modal progress dialog that their callbacks dismiss.
 */
package ec.unomas.app.biz.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetCategoriesActivity extends AppCompatActivity {
    /**
     * Application object; its myBiz supplies the business id placed in every request URL.
     */
    private UNOMAS unomas;
    private View mProgressView;
    private ListView list_asset_categories;
    /**
     * Rows currently shown; the adapter holds this same list object, so it is cleared and refilled
     * in place, never replaced.
     */
    private ArrayList<AssetCategory> lstCp;
    /**
     * Full result of the last successful load; filter searches it and restores it when the search
     * text is empty.
     */
    private ArrayList<AssetCategory> lstBkp;

    /**
     * API base URL from resources; each endpoint path is appended directly, so it needs its own
     * trailing separator.
     */
    private String host;

    /**
     * Null until the first successful load; runnable checks for that before refreshing.
     */
    private CustomListAdapter adapterNormal;
    private Handler handler = new Handler();
    private EditText search;
    /**
     * Modal dialog shared by add, update and delete; each request's callbacks dismiss whatever
     * dialog this field holds when the reply arrives.
     */
    private ProgressDialog progressDialog;

    SessionManager session;
    /**
     * Holds only the auth token read from the session in onCreate; each getParams reads it when
     * its request is sent.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_categories);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is copied once, so this screen does not see later changes to the session.
        usuario.setAuthToken(user.get("auth_token"));
        //Inicializar las variables
        mProgressView = findViewById(R.id.loading_progress);
        list_asset_categories = (ListView) findViewById(R.id.list_asset_categories);
        search = (EditText) findViewById(R.id.search);

        //implementar TextChangeListener
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Runs on every keystroke and always filters against the full list, not the
                // previous result.
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Inicializar arreglos
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();
        host = getString(R.string.api_url);
        // Called last so the list view, both lists and host are ready before the reply can arrive.
        loadAssetCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_plus provides the action_add item handled below.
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
            // After the dialog opens, control falls through, so the superclass result is returned
            // for the add item.
            addAssetCategoryBox();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cross-fades the list and the inline spinner: true hides the list and shows the spinner,
     * false does the reverse. On API levels from HONEYCOMB_MR2 upward the visibility is set at
     * once and set again when each fade ends; older levels only toggle visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_asset_categories.setVisibility(show ? View.GONE : View.VISIBLE);
            list_asset_categories.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_asset_categories.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_asset_categories.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    //metodo para filtrar los datos del list view
    public void filter(String words) {
        // Matching is a case-insensitive substring test on the name: typing "OFI" keeps "Oficina"
        // and "Equipo de oficina" but drops "Vehículos".
        String text = words.toLowerCase();
        // Clearing and refilling the adapter's own list keeps the adapter valid; lstBkp is never
        // changed here.
        lstCp.clear();
        if (text.length() == 0) {
            lstCp.addAll(lstBkp);
            // The refresh runs at once; before the first load succeeds there is no adapterNormal
            // and nothing to refresh.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(text)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Refresh shared by both branches of filter. It is called directly, not posted to handler, so
     * it runs on the caller's thread, which is the UI thread for text changes.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };


    /**
     * Shows each category as a row with its name and an edit icon; tapping the icon opens the
     * rename dialog and a long press on the row asks to delete it.
     */
    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        /**
         * Same object as lstCp, so changes made by filter appear after notifyDataSetChanged.
         */
        private ArrayList<AssetCategory> listData;

        private CustomListAdapter(Context context, ArrayList<AssetCategory> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            // Positions serve as ids, so an id changes when filtering moves a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled; the holder kept in the row's tag avoids
            // repeating the child lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_departments_white, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.edit_btn = (ImageView) convertView.findViewById(R.id.edit_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reset on every bind because a recycled row may have shown another category; both
            // listeners read the category from the holder at click time, so they act on the row's
            // current item.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // The edit button's tag is the same holder as the row's tag, so each listener can
            // recover the category from the view it receives.
            holder.edit_btn.setTag(holder);
            holder.edit_btn.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                editAssetCategoryBox(holder1.category);
            });
            // Returning true consumes the long press, so no click is delivered after it.
            convertView.setOnLongClickListener(v -> {
                ViewHolder holder2 = (ViewHolder) v.getTag();
                deleteAssetCategoryDialog(holder2.category);
                return true;
            });


            return convertView;

        }

        class ViewHolder {
            TextView name;
            AssetCategory category;
            ImageView edit_btn;
        }

    }

    /**
     * Fetches every category of the current business and, on success, replaces both lists through
     * fillList. The only form field sent is the token.
     */
    public void loadAssetCategories() {
        showProgress(true);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String URL_STRING_REQ = host + "business/" + unomas.myBiz.getId() + "/asset_categories";
        Log.e("URL", URL_STRING_REQ);
        StringRequest request = new StringRequest(Request.Method.POST, URL_STRING_REQ, response -> {
            // Hidden first so the spinner goes away whatever the reply holds.
            showProgress(false);
            try {
                //recibir la respuesta
                JSONObject object = new JSONObject(response);
                // Every top-level value is read as a string, so asset_categories arrives as JSON
                // text and is parsed again below. A reply that is not JSON ends in the
                // connection-error toast.
                Iterator<String> keys = object.keys();
                Map<String, String> hashMap = new HashMap<>();
                while (keys.hasNext()) {
                    String clave = keys.next();
                    hashMap.put(clave, object.getString(clave));
                }
                // A reply with no status key is handled as an error.
                if ("OK".equals(hashMap.get("status"))) {
                    //cargar los categorias de activos en la lista
                    ArrayList<AssetCategory> lst = new ArrayList<>();
                    JSONArray jsonCategories = new JSONArray(hashMap.get("asset_categories"));
                    // Each element becomes one category built from its id and name read as
                    // strings; other keys are ignored, and a missing key leaves that property
                    // null.
                    for (int i = 0; i < jsonCategories.length(); i++) {
                        JSONObject jsonItem = jsonCategories.getJSONObject(i);
                        Iterator<String> keysItem = jsonItem.keys();
                        Map<String, String> hashMapItem = new HashMap<>();
                        while (keysItem.hasNext()) {
                            String clave = keysItem.next();
                            hashMapItem.put(clave, jsonItem.getString(clave));
                        }
                        AssetCategory ca = new AssetCategory();
                        ca.setId(hashMapItem.get("id"));
                        ca.setName(hashMapItem.get("name"));
                        lst.add(ca);
                    }
                    // Only a fully parsed reply replaces the list; on any failure the previous
                    // rows stay as they were.
                    fillList(lst);
                } else {
                    // The server's error text is shown unchanged.
                    Toast.makeText(getApplicationContext(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the body, so the token is read at send
                // time.
                String aToken = usuario.getAuthToken();
                Map<String, String> params = new HashMap<>();
                params.put("token", aToken);
                return params;
            }
        };
        // Default socket timeout with zero retries and no backoff: each request is sent once.
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        rq.add(request);
    }

    /**
     * Copies the new categories into both lists and attaches a fresh adapter over lstCp. Text
     * already in the search box is not reapplied, so every loaded category shows until that text
     * changes.
     */
    public void fillList(ArrayList<AssetCategory> ins) {
        lstCp.clear();
        lstBkp.clear();
        for (AssetCategory i : ins) {
            lstCp.add(i);
            lstBkp.add(i);
        }
        // A new adapter is made on each load, and runnable always refreshes the current one.
        adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        list_asset_categories.setAdapter(adapterNormal);
    }

    public void deleteAssetCategoryDialog(AssetCategory category) {
        // Deletion starts only from the positive button; cancel just closes the dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.delete_category).content(R.string.confirm_delete_category)
                .positiveText(R.string.delete).onPositive((dialog1, which) -> deleteAssetCategory(category)).negativeText(R.string.cancel).show();
    }

    /**
     * Overload of the boolean showProgress. This one blocks the screen with a dialog that neither
     * back nor an outside touch can close, so only a request callback dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // A transparent window background leaves only the styled dialog content visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Sends token and asset_category_id to the destroy endpoint. On OK it reloads the whole list
     * instead of removing the row locally.
     */
    public void deleteAssetCategory(AssetCategory category) {
        showProgress(getResources().getString(R.string.deleting));
        String URL_STRING_REQ = host + "business/" + unomas.myBiz.getId() + "/asset_categories/destroy";
        Log.e("URL", URL_STRING_REQ);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL_STRING_REQ, response -> {
            // Dismissed before parsing, so the dialog closes on every reply, including one that
            // fails to parse.
            progressDialog.dismiss();
            try {
                //recibir la respuesta
                JSONObject object = new JSONObject(response);
                Iterator<String> keys = object.keys();
                Map<String, String> hashMap = new HashMap<>();
                while (keys.hasNext()) {
                    String clave = keys.next();
                    hashMap.put(clave, object.getString(clave));
                }
                if ("OK".equals(hashMap.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    loadAssetCategories();
                } else {
                    Toast.makeText(getApplicationContext(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON is logged and reported as a connection error.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                String aToken = usuario.getAuthToken();
                Map<String, String> params = new HashMap<>();
                params.put("token", aToken);
                params.put("asset_category_id", category.getId());
                return params;
            }
        };
        // Same single-attempt policy as the list load.
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        rq.add(request);
    }

    public void addAssetCategoryBox() {
        // The callback gets the typed text when the positive button is pressed. No trimming or
        // other check is applied here before the name is sent.
        MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.add_category)
                .content(R.string.input_category_name)
                .positiveText(R.string.save)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.category_name, R.string.empty, (dialog1, input) -> addAssetCategory(input.toString())).show();

    }

    public void addAssetCategory(String categoryName) {
        showProgress(getResources().getString(R.string.saving));
        // store endpoint; the form fields are token and name.
        String URL_STRING_REQ = host + "business/" + unomas.myBiz.getId() + "/asset_categories/store";
        Log.e("URL", URL_STRING_REQ);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL_STRING_REQ, response -> {
            progressDialog.dismiss();
            try {
                //recibir la respuesta
                JSONObject object = new JSONObject(response);
                Iterator<String> keys = object.keys();
                Map<String, String> hashMap = new HashMap<>();
                while (keys.hasNext()) {
                    String clave = keys.next();
                    hashMap.put(clave, object.getString(clave));
                }
                if ("OK".equals(hashMap.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    // The new category reaches the list only through this reload; nothing is added
                    // locally.
                    loadAssetCategories();
                } else {
                    Toast.makeText(getApplicationContext(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                String aToken = usuario.getAuthToken();
                Map<String, String> params = new HashMap<>();
                params.put("token", aToken);
                params.put("name", categoryName);
                return params;
            }
        };
        // Sent once, with no retry, like the other requests.
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        rq.add(request);
    }


    /**
     * build() is used instead of show() so the input can be filled with the current name before
     * the dialog appears.
     */
    public void editAssetCategoryBox(AssetCategory category) {
        MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.edit_category)
                .content(R.string.update_category_name)
                .positiveText(R.string.update)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.category_name, R.string.empty, (dialog1, input) -> {
                    // The name changes on the shared object before the request is sent. lstBkp and
                    // lstCp hold that same object, so a rejected update still leaves the new name
                    // in memory until the next reload.
                    category.setName(input.toString());
                    updateDepartment(category);
                }).build();
        dialog.getInputEditText().setText(category.getName());
        dialog.show();
    }

    /**
     * Posts token, asset_category_id and the category's current name to the update endpoint; the
     * edit dialog has already changed that name.
     */
    public void updateDepartment(AssetCategory category) {
        showProgress(getResources().getString(R.string.updating));
        String URL_STRING_REQ = host + "business/" + unomas.myBiz.getId() + "/asset_categories/update";
        Log.e("URL", URL_STRING_REQ);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL_STRING_REQ, response -> {
            progressDialog.dismiss();
            try {
                //recibir la respuesta
                JSONObject object = new JSONObject(response);
                Iterator<String> keys = object.keys();
                Map<String, String> hashMap = new HashMap<>();
                while (keys.hasNext()) {
                    String clave = keys.next();
                    hashMap.put(clave, object.getString(clave));
                }
                if ("OK".equals(hashMap.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    // A successful update reloads the list so it matches what the server stored.
                    loadAssetCategories();
                } else {
                    Toast.makeText(getApplicationContext(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                String aToken = usuario.getAuthToken();
                Map<String, String> params = new HashMap<>();
                params.put("token", aToken);
                params.put("asset_category_id", category.getId());
                params.put("name", category.getName());
                return params;
            }
        };
        // Same single-attempt policy as the other requests.
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        rq.add(request);
    }
}
