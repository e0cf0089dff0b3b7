/*
 * Lets the user import products into the current business from a spreadsheet: they pick a product
 * type, a category and a unit, choose an .xlsx file, and send everything in one POST to the
 * business's items import endpoint. Product type defaults from the business type code. Category
 * and unit each come from a dialog that loads the server list, filters it as the user types and
 * also accepts a newly typed name. All three choices gather in the shared currentItem and are read
 * only when the import request builds its parameters. A separate link downloads the template
 * through DownloadManager, and a broadcast receiver opens the file once the download completes.
 */
package ec.unomas.app.biz.items;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportActivity extends AppCompatActivity {
    private UNOMAS unomas;
    private String host;
    @BindView(R.id.product_type_btn) Button _product_type_btn;
    @BindView(R.id.category_btn) Button _category_btn;
    @BindView(R.id.unidad_btn) Button _unidad_btn;
    @BindView(R.id.excel_file) Button _excel_file;
    @BindView(R.id.download_format) TextView _download_format;
    @BindView(R.id.import_btn) Button _import_btn;

    SessionManager session;
    private FragmentManager fm;
    /**
     * Base URL for the template download, read from resources in onCreate.
     */
    private String s3;
    private MaterialDialog category_dialog;
    private MaterialDialog unidad_dialog;
    /**
     * Never saved as an item itself; it only carries product type, category and unit until
     * importProducts reads them into the request parameters.
     */
    private Item currentItem;
    private Handler handler = new Handler();
    /**
     * categories is the list the category adapter shows and is rewritten in place on every filter
     * pass; categories_bkp keeps the full server list so clearing the filter can restore it.
     */
    private ArrayList<AssetCategory> categories = new ArrayList<>();
    private ArrayList<AssetCategory> categories_bkp = new ArrayList<>();

    /**
     * Same list-and-backup pair as the categories, for units.
     */
    private ArrayList<Unidad> unidades = new ArrayList<>();
    private ArrayList<Unidad> unidades_bkp = new ArrayList<>();

    private static final int PICK_FILE_REQUEST = 11;
    /**
     * Empty means no file chosen yet; validate blocks the import while it stays empty.
     */
    private String selectedFilePath = "";
    private ProgressDialog progressDialog;
    private CategoriesListAdapter adapterCategory;
    private UnidadesListAdapter adapterUnidad;
    private User usuario = new User();
    /**
     * Ensures the receiver is registered at most once however often the template link is tapped,
     * and that onDestroy unregisters only a receiver that was registered.
     */
    private boolean downloadReceiverRegistered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        unomas = ((UNOMAS) getApplication());
        fm = getSupportFragmentManager();

        ButterKnife.bind(this);

        // Session class instance
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // This token is sent as the "token" parameter of the category, unit and import requests.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        currentItem = new Item();

        // Business type codes "prod" and "rest" default to BIEN and any other code to SERVICIO;
        // the user can still change it in showProductTypeDialog.
        if(unomas.myBiz.getBusinessType().getCode().equals("prod") || unomas.myBiz.getBusinessType().getCode().equals("rest")) {
            _product_type_btn.setText(getResources().getString(R.string.bien));
            currentItem.setProductType("BIEN");
        } else {
            _product_type_btn.setText(getResources().getString(R.string.servicio));
            currentItem.setProductType("SERVICIO");
        }

        _product_type_btn.setOnClickListener(view -> showProductTypeDialog());
        _category_btn.setOnClickListener(view -> showCategoryBox());
        _unidad_btn.setOnClickListener(view -> showUnidadBox());

        // Below KitKat the file button is hidden, so no file can be chosen and validate keeps
        // refusing the import.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            _excel_file.setVisibility(View.GONE);
        }

        _excel_file.setOnClickListener(view -> {
            showFileChooser();
        });

        _import_btn.setOnClickListener(view -> {
            importProducts();
        });

        _download_format.setOnClickListener(view -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
            Uri uri = Uri.parse(s3 + "/docs/formato_productos.xlsx");

            // The public Downloads folder is created if absent before the download is queued into
            // it.
            File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

            if (!direct.exists()) {
                direct.mkdirs();
            }
            //Broadcast receiver to know the downloading is done to open the file
            if (!downloadReceiverRegistered) {
                registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                downloadReceiverRegistered = true;
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // The MIME type comes from the URL's extension, here "xlsx"; see getMimeType.
            request.setMimeType(getMimeType(uri.toString()));
            request.setTitle(getResources().getString(R.string.formato_productos));
            request.setDescription(getResources().getString(R.string.downloading)); // description
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The file is saved in Downloads under the localized template title as its file name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getResources().getString(R.string.formato_productos));
            //enque it to download manager
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The id returned by enqueue is not kept; the receiver opens whatever download id the
            // completion broadcast carries.
            dm.enqueue(request);
        });

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen; any other menu item falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after the template link was tapped at least once, hence the
        // flag check before unregistering.
        if (downloadReceiverRegistered) {
            unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * The dialog lists the product_types array; selecting an entry updates both the button label
     * and currentItem.
     */
    public void showProductTypeDialog() {

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_type))
                .items(R.array.product_types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The chosen label is compared with the localized "bien" string; any other
                        // entry maps to SERVICIO.
                        if (text.equals(getResources().getString(R.string.bien))) {
                            currentItem.setProductType("BIEN");
                        } else {
                            currentItem.setProductType("SERVICIO");
                        }
                        _product_type_btn.setText(text);
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Builds a fresh category dialog and request on every call. It shows the dialog at once and
     * fills the list only when the server responds, so until then the list is empty and typing has
     * no adapter to refresh. Choosing a listed category, or adding a typed one, sets currentItem's
     * category and the button label.
     */
    public void showCategoryBox() {

        category_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_category))
                .customView(R.layout.content_category, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, action) -> {
                    EditText et = (EditText) dialog.findViewById(R.id.name);
                    // The typed name is upper-cased and trimmed, so " caja " becomes "CAJA". It
                    // gets an empty id, unlike entries from the server list, which carry the
                    // server's id.
                    String n = et.getText().toString().toUpperCase().trim();
                    if(n.isEmpty()) {
                        et.setError(getResources().getString(R.string.error_field_required));
                    } else {
                        AssetCategory c = new AssetCategory();
                        c.setId("");
                        c.setName(n);
                        currentItem.setCategory(c);
                        _category_btn.setText(n);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, action) -> dialog.dismiss())
                .build();

        ((EditText) category_dialog.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = String.valueOf(s);
                filterCategory(text);
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        ListView list = (ListView) category_dialog.findViewById(R.id.list_categories);

        // Volley
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);

        // POST to the business's asset_categories endpoint with the token as the only form
        // parameter.
        String loginURL = host + "business/" + unomas.myBiz.getId() + "/asset_categories";

        Log.e("URL", loginURL);

        StringRequest MyStringRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, loginURL, response -> {
            try {

                // Every top-level value is flattened to a string with getString, so the category
                // array arrives as its JSON text and is parsed again below.
                JSONObject json = new JSONObject(response);
                Iterator<String> keysJ = json.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (keysJ.hasNext()) {
                    String key = keysJ.next();
                    jsonMap.put(key, json.getString(key));
                }

                // Only status "OK" fills the list; otherwise the server's "error" text is shown.
                if ("OK".equals(jsonMap.get("status"))) {

                    categories.clear();

                    JSONArray jsonArray = new JSONArray(jsonMap.get("asset_categories"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Iterator<String> keys = obj.keys();
                        Map<String, String> objMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            objMap.put(key, obj.getString(key));
                        }

                        AssetCategory c = new AssetCategory();
                        c.setId(objMap.get("id"));
                        c.setName(objMap.get("name"));

                        categories.add(c);
                    }

                    // The backup is reset to the fresh list so later filtering starts from the
                    // full server set.
                    categories_bkp.clear();
                    categories_bkp.addAll(categories);

                    // The adapter wraps the categories list object itself, so filterCategory's
                    // in-place changes appear after notifyDataSetChanged.
                    adapterCategory = new CategoriesListAdapter(getApplicationContext(), categories);
                    list.setAdapter(adapterCategory);


                } else {
                    ShowMessage.danger(jsonMap.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                // A body that is not the expected JSON is reported with the same connection error
                // message as a network failure.
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }


        }, error -> {
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("token", usuario.getAuthToken());
                Log.e("PARAMS", p.keySet().toString());
                return p;
            }
        };

        //    timeout    |    retries    |    backoff multiplier
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));

        MyRequestQueue.add(MyStringRequest);

        category_dialog.show();
    }

    /**
     * Rebuilds categories from categories_bkp using a case-insensitive substring match: "ca" keeps
     * "CAJAS" and "PLACA", while an empty text restores the whole list. The filter works on the
     * backup, so narrowing and then widening the text never loses entries.
     */
    public void filterCategory(String text) {

        text = text.toLowerCase();
        categories.clear();
        if(text.length() == 0) {
            categories.addAll(categories_bkp);
            // The adapter is refreshed at once, inside the text callback.
            runnable.run();
        } else {
            for(int i = 0; i < categories_bkp.size(); i++) {
                if(categories_bkp.get(i).getName().toLowerCase().contains(text)) {
                    categories.add(categories_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * The refresh reads adapterCategory, which is only set once the category response has arrived;
     * before that there is nothing to refresh.
     */
    private Runnable runnable = new Runnable(){
        public void run() {
            if (adapterCategory != null) adapterCategory.notifyDataSetChanged();
        }
    };

    /**
     * Same flow as showCategoryBox for units: same dialog layout, the unidades endpoint, and the
     * selection stored as currentItem's unit.
     */
    public void showUnidadBox() {

        unidad_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_unity))
                .customView(R.layout.content_category, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, action) -> {
                    EditText et = (EditText) dialog.findViewById(R.id.name);
                    // A typed unit is upper-cased and trimmed and carries an empty id, as with
                    // categories.
                    String n = et.getText().toString().toUpperCase().trim();
                    if(n.isEmpty()) {
                        et.setError(getResources().getString(R.string.error_field_required));
                    } else {
                        Unidad u = new Unidad();
                        u.setId("");
                        u.setName(n);
                        currentItem.setUnidad(u);
                        _unidad_btn.setText(n);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, action) -> dialog.dismiss())
                .build();

        ((EditText) unidad_dialog.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = String.valueOf(s);
                filterUnidad(text);
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        ListView list = (ListView) unidad_dialog.findViewById(R.id.list_categories);

        // Volley
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);

        // POST to the business's unidades endpoint with the token.
        String loginURL = host + "business/" + unomas.myBiz.getId() + "/unidades";

        Log.e("URL", loginURL);

        StringRequest MyStringRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, loginURL, response -> {
            try {

                JSONObject json = new JSONObject(response);
                Iterator<String> keysJ = json.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (keysJ.hasNext()) {
                    String key = keysJ.next();
                    jsonMap.put(key, json.getString(key));
                }

                if ("OK".equals(jsonMap.get("status"))) {

                    unidades.clear();

                    // The units array arrives as JSON text under "unidades" after the top-level
                    // flattening and is parsed again here.
                    JSONArray jsonArray = new JSONArray(jsonMap.get("unidades"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Iterator<String> keys = obj.keys();
                        Map<String, String> objMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            objMap.put(key, obj.getString(key));
                        }

                        Unidad u = new Unidad();
                        u.setId(objMap.get("id"));
                        u.setName(objMap.get("name"));

                        unidades.add(u);
                    }

                    // Backup reset so later filtering starts from the fresh full unit list.
                    unidades_bkp.clear();
                    unidades_bkp.addAll(unidades);

                    // The adapter wraps the unidades list object that filterUnidad edits in place.
                    adapterUnidad = new UnidadesListAdapter(getApplicationContext(), unidades);
                    list.setAdapter(adapterUnidad);


                } else {
                    ShowMessage.danger(jsonMap.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }


        }, error -> {
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("token", usuario.getAuthToken());
                Log.e("PARAMS", p.keySet().toString());
                return p;
            }
        };

        //    timeout    |    retries    |    backoff multiplier
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));

        MyRequestQueue.add(MyStringRequest);

        unidad_dialog.show();
    }

    /**
     * Case-insensitive substring filter over unidades_bkp, rebuilding unidades in place; an empty
     * text restores every unit.
     */
    public void filterUnidad(String text) {

        text = text.toLowerCase();
        unidades.clear();
        if(text.length() == 0) {
            unidades.addAll(unidades_bkp);
            runnable2.run();
        } else {
            for(int i = 0; i < unidades_bkp.size(); i++) {
                if(unidades_bkp.get(i).getName().toLowerCase().contains(text)) {
                    unidades.add(unidades_bkp.get(i));
                }
            }
            runnable2.run();
        }
    }

    /**
     * The refresh reads adapterUnidad, which is only set once the unit response has arrived;
     * before that there is nothing to refresh.
     */
    private Runnable runnable2 = new Runnable(){
        // Safe to call before the unit response arrives, since adapterUnidad is still null then.
        public void run() {
            if (adapterUnidad != null) adapterUnidad.notifyDataSetChanged();
        }
    };

    /**
     * Asks any app that handles ACTION_GET_CONTENT for an .xlsx spreadsheet; the result comes back
     * to onActivityResult under PICK_FILE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.attach_pdf)), PICK_FILE_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST) {
            // A cancelled picker returns null data; the earlier selection, if any, stays in place.
            if(data == null) {
                return;
            }

            // The returned content URI is resolved to a file path through FilePath; that path is
            // shown on the button and later opened as a File when the request is built.
            selectedFilePath = FilePath.getPath(this, data.getData());
            _excel_file.setText(selectedFilePath);

        }
    }

    /**
     * Checks only that a file has been chosen; product type, category and unit are not checked
     * here.
     */
    public boolean validate() {
        boolean valid = true;

        if(selectedFilePath.isEmpty()) {
            valid = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_excel_file), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * Creates a new dialog on each call and stores it in progressDialog, which both import
     * listeners dismiss. It cannot be cancelled, so the user waits for the upload to finish.
     */
    public void showProgress(String message) {
        // Loading
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Disables the import button while the upload runs so it cannot be sent twice; the success and
     * error listeners both re-enable it and close the progress dialog.
     */
    private void importProducts() {

        if(!validate()) {
            return;
        }

        _import_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));

        String url = host + "business/" + unomas.myBiz.getId() + "/items/import";

        RequestQueue volleyQueue = HelperUtil.getRequestQueue(getApplicationContext());

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            _import_btn.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);

                Iterator<String> keysJ = json.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (keysJ.hasNext()) {
                    String key = keysJ.next();
                    jsonMap.put(key, json.getString(key));
                }

                // On success, the items list held by the application is reloaded when present, and
                // this screen closes.
                if ("OK".equals(jsonMap.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    if (unomas.itemsFragment != null) {
                        unomas.itemsFragment.reload();
                    }
                    this.finish();
                } else {
                    // A status other than "OK" keeps the screen open with the server's "error"
                    // text, so the user can retry.
                    Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _import_btn.setEnabled(true);

            //This indicates that the request has either time out or there is no connection
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> p = new HashMap<>();

                File file = new File(selectedFilePath);

                try {

                    p.put("token", usuario.getAuthToken());
                    p.put("product_type", currentItem.getProductType());
                    // Category and unit names come from whatever the dialogs last stored in
                    // currentItem.
                    p.put("category_name", currentItem.getCategory().getName());
                    p.put("unidad", currentItem.getUnidad().getName());

                    p.put("file", Utils.convertFileToBase64String(file));
                    p.put("filename", file.getName());
                    p.put("type", Utils.getContentType(file));

                    Log.e("PARAMS", p.keySet().toString());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new AuthFailureError(e.getMessage());
                }
                return p;
            }
        };

        //    timeout    |    retries    |    backoff multiplier
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0));

        volleyQueue.add(MyStringRequest);
    }

    /**
     * Wraps the shared categories list without copying it, so getCount follows each filter pass
     * once the adapter is notified.
     */
    private class CategoriesListAdapter extends BaseAdapter {

        private ArrayList<AssetCategory> listData;
        private LayoutInflater layoutInflater;

        private CategoriesListAdapter(Context context, ArrayList<AssetCategory> listData) {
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
            // The row position is used as the id; categories have no numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;


            // Rows are inflated only when no recycled view is supplied; the holder kept in the
            // view's tag saves repeated findViewById calls.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_item_black, null);

                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                // Get holder back...much faster than inflate
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder is refreshed on every bind, so a recycled row's click handler reads the
            // category it now shows, not the one it showed when inflated.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Reads the category from the clicked row's tag, stores it on currentItem, labels the
            // button and closes the dialog.
            convertView.setOnClickListener(view -> {
                ViewHolder holderI = (ViewHolder) view.getTag();
                currentItem.setCategory(holderI.category);
                _category_btn.setText(holderI.category.getName());
                category_dialog.dismiss();
            });

            return convertView;
        }


        class ViewHolder {
            AssetCategory category;
            TextView name;
        }

    }

    /**
     * Same recycling adapter as CategoriesListAdapter, over the shared unidades list.
     */
    private class UnidadesListAdapter extends BaseAdapter {

        private ArrayList<Unidad> listData;
        private LayoutInflater layoutInflater;

        private UnidadesListAdapter(Context context, ArrayList<Unidad> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;


            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_item_black, null);

                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                // Get holder back...much faster than inflate
                holder = (ViewHolder) convertView.getTag();
            }

            // Refreshed on every bind so the click on a recycled row picks the unit currently
            // shown.
            holder.unidad = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Stores the clicked unit on currentItem, labels the unit button and closes the unit
            // dialog.
            convertView.setOnClickListener(view -> {
                ViewHolder holderI = (ViewHolder) view.getTag();
                currentItem.setUnidad(holderI.unidad);
                _unidad_btn.setText(holderI.unidad.getName());
                unidad_dialog.dismiss();
            });

            return convertView;
        }


        class ViewHolder {
            Unidad unidad;
            TextView name;
        }

    }

    /**
     * Takes the extension from the URL, so ".../formato_productos.xlsx" gives "xlsx", then looks
     * up its type in Android's MimeTypeMap; the result is null when there is no extension or the
     * extension is unknown.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Registered from the template link; on a download-complete broadcast it reads the download
     * id, which defaults to 0 when the extra is missing, and tries to open that download.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the download by id and opens it only when its status is successful and a local URI
     * is recorded; a failed or unknown download does nothing. The cursor is closed either way.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // getUriForDownloadedFile supplies the URI passed to the viewer, together with the
                // media type DownloadManager recorded.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * A null URI does nothing. The read-permission flag lets the viewing app read the URI, and
     * when no app can open the type, a toast is shown instead.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            try {
                Intent intentOpenAttachment = new Intent(Intent.ACTION_VIEW);
                intentOpenAttachment.setDataAndType(attachmentUri, attachmentMimeType);
                intentOpenAttachment.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intentOpenAttachment);
            } catch(ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}
