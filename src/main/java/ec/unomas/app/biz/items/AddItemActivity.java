/*
 * Lets a user describe a new catalog item for the current business and send it to the server as a
 * chain of POST requests. Saving starts in saveProduct, which validates the form. uploadImage then
 * sends the chosen photos one at a time, uploadFile sends the optional PDF, and save posts the
 * item with the filenames the server returned. The category and unit dialogs fetch their lists
 * from the server, filter them locally as the user types, and write the choice into the shared
 * currentItem. Every request carries the session token, and any failure in the save chain closes
 * the progress dialog and re-enables the save button.
 */
package ec.unomas.app.biz.items;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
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

/**
 * The item being built lives in currentItem. Type, tax, category, unit and PDF name are written
 * into it as soon as they are chosen, while the text fields are copied in only by validate.
 */
public class AddItemActivity extends AppCompatActivity {

    private FragmentManager fm;
    @BindView(R.id.product_type_btn) Button _product_type_btn;
    @BindView(R.id.name) EditText _name;
    @BindView(R.id.description) EditText _description;
    @BindView(R.id.unidad_btn) Button _unidad_btn;
    @BindView(R.id.code_txt) EditText _code_txt;
    @BindView(R.id.category_btn) Button _category_btn;
    @BindView(R.id.costo) EditText _costo;
    @BindView(R.id.precio_venta) EditText _precio_venta;
    @BindView(R.id.puntos) EditText _puntos;
    @BindView(R.id.descuento) EditText _descuento;
    @BindView(R.id.moneda1) TextView _moneda1;
    @BindView(R.id.moneda2) TextView _moneda2;
    @BindView(R.id.attach) Button _attachBtn;
    @BindView(R.id.tax) Button _tax;
    @BindView(R.id.save_btn) Button _save_btn;

    private MaterialDialog category_dialog;

    private CategoriesListAdapter adapterCategory;
    private UnidadesListAdapter adapterUnidad;
    private Handler handler = new Handler();

    /**
     * categories is the list the open category dialog displays, and filterCategory rebuilds it.
     * categories_bkp keeps the full list from the last server response so every filter starts from
     * it.
     */
    private ArrayList<AssetCategory> categories = new ArrayList<>();
    private ArrayList<AssetCategory> categories_bkp = new ArrayList<>();
    /**
     * The unit lists use the same pair: unidades is displayed and filtered, and unidades_bkp holds
     * the last full response.
     */
    private ArrayList<Unidad> unidades = new ArrayList<>();
    private ArrayList<Unidad> unidades_bkp = new ArrayList<>();
    /**
     * Position in images of the photo the pending upload request sends. saveProduct resets it to
     * 0, and it advances after each successful upload.
     */
    private int index = 0;

    private static final int PICK_FILE_REQUEST = 11;
    /**
     * Local path of the chosen PDF. The empty string means no attachment, and uploadFile skips the
     * upload in that case.
     */
    private String selectedFilePath = "";

    /**
     * images holds the local paths of added photos in the order they were appended. pics receives
     * the server filenames in the same order, one per successful upload.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> pics = new ArrayList<>();

    private UNOMAS unomas;
    SessionManager session;
    /**
     * Base API URL from resources. Request paths such as business/... are appended to it directly,
     * with no separator added.
     */
    private String host;
    private MaterialDialog unidad_dialog;
    private Item currentItem;
    private ProgressDialog progressDialog;
    /**
     * Only the auth token from the session is set on this object, and each request sends that
     * token as its token parameter.
     */
    private User usuario = new User();
    /**
     * Container that photo thumbnails are appended to. removePicture counts on one child sitting
     * ahead of the first thumbnail.
     */
    private LinearLayout linearLayout;

    /**
     * runnable and runnable2 refresh the category and unit adapters. The null check covers typing
     * in a dialog before the first list response has built an adapter.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterCategory != null) adapterCategory.notifyDataSetChanged();
        }
    };

    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            if (adapterUnidad != null) adapterUnidad.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);

        // The application object holds the current business (myBiz), whose type code, currency and
        // winner flag shape the form below.
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        usuario.setAuthToken(session.getUserDetails().get("auth_token"));
        host = getString(R.string.api_url);

        currentItem = new Item();

        // Businesses whose type code is prod or rest start with a goods item, and any other type
        // starts with a service. The user can still change this through showProductTypeDialog.
        if (unomas.myBiz.getBusinessType().getCode().equals("prod") || unomas.myBiz.getBusinessType().getCode().equals("rest")) {
            _product_type_btn.setText(getResources().getString(R.string.bien));
            currentItem.setProductType("BIEN");
        } else {
            _product_type_btn.setText(getResources().getString(R.string.servicio));
            currentItem.setProductType("SERVICIO");
        }

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        _product_type_btn.setOnClickListener(v -> showProductTypeDialog());
        _category_btn.setOnClickListener(v -> showCategoryBox());
        _unidad_btn.setOnClickListener(v -> showUnidadBox());
        // Below KitKat the attach button is hidden, so no PDF can be picked and selectedFilePath
        // stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            _attachBtn.setVisibility(View.GONE);
        }
        _moneda1.setText(unomas.myBiz.getCurrency());
        _moneda2.setText(unomas.myBiz.getCurrency());
        // The points field is hidden unless the business is a winner. Its value is still read by
        // validate and sent as puntos.
        if (!unomas.myBiz.isWinner()) {
            _puntos.setVisibility(View.GONE);
        }
        _attachBtn.setOnClickListener(v -> showFileChooser());

        // The default tax value is the same localized label shown on the button, matching how
        // showTaxDialog stores the label the user picks.
        currentItem.setTax(getResources().getString(R.string.grava_iva));
        _tax.setText(getResources().getString(R.string.grava_iva));

        _save_btn.setOnClickListener(v -> saveProduct());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    public void showProductTypeDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_type))
                .items(R.array.product_types)
                .itemsCallback((dialog, itemView, which, text) -> {
                    // The tapped label is compared with the localized bien and servicio strings,
                    // and any other entry of product_types maps to INMUEBLE. For example, tapping
                    // the servicio label stores SERVICIO and shows that label on the button.
                    if (text.equals(getResources().getString(R.string.bien))) {
                        currentItem.setProductType("BIEN");
                    } else if (text.equals(getResources().getString(R.string.servicio))) {
                        currentItem.setProductType("SERVICIO");
                    } else {
                        currentItem.setProductType("INMUEBLE");
                    }
                    _product_type_btn.setText(text);
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Opens a dialog with a single text field. The field filters the fetched list as the user
     * types, and the Add button turns its text into a new category.
     */
    public void showCategoryBox() {
        // autoDismiss(false) keeps the dialog open when Add is pressed with an empty name, so the
        // error can show. Each branch that should close the dialog calls dismiss itself.
        category_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_a_category))
            .customView(R.layout.content_category, true)
            .autoDismiss(false)
            .positiveText(R.string.add)
            .onPositive((dialog, which) -> {
                EditText _name = (EditText) dialog.findViewById(R.id.name);
                String name = _name.getText().toString().toUpperCase().trim();
                if (name.isEmpty()) {
                    _name.setError(getResources().getString(R.string.error_field_required));
                } else {
                    // A typed category gets an empty id and an upper-cased, trimmed name, so "
                    // ropa " becomes ROPA. save sends only the name, as category_name.
                    AssetCategory assetCategory = new AssetCategory();
                    assetCategory.setId("");
                    assetCategory.setName(name);
                    currentItem.setCategory(assetCategory);
                    _category_btn.setText(name);
                    dialog.dismiss();
                }
            })
            .negativeText(R.string.close)
            .onNegative((dialog, which) -> dialog.dismiss())
            .build();
        // This is the same field onPositive reads, so the filter text and the new name are one
        // value.
        EditText _name = (EditText) category_dialog.findViewById(R.id.name);
        _name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCategory(String.valueOf(s));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The list stays empty until the response arrives. Typing before then changes only the
        // backing lists.
        ListView listView = (ListView) category_dialog.findViewById(R.id.list_categories);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"business/"+unomas.myBiz.getId()+"/asset_categories";
        Log.e("URL", url);
        StringRequest postReq = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    // The top-level JSON object is flattened into a string map, so the nested
                    // asset_categories array arrives as JSON text and is parsed again below.
                    // "OK".equals also handles a missing status key.
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIter = obj.keys();
                    Map<String, String> atts = new HashMap<>();
                    while (keysIter.hasNext()) {
                        String key = keysIter.next();
                        String value = obj.getString(key);
                        atts.put(key, value);
                    }
                    if ("OK".equals(atts.get("status"))) {
                        // Clearing first means reopening the dialog replaces the list instead of
                        // appending to it.
                        categories.clear();
                        JSONArray items = new JSONArray(atts.get("asset_categories"));
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject ob = items.getJSONObject(i);
                            Iterator<String> keysIt = ob.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keysIt.hasNext()) {
                                String key = keysIt.next();
                                String val = ob.getString(key);
                                map.put(key, val);
                            }
                            AssetCategory assetCategory = new AssetCategory();
                            assetCategory.setId(map.get("id"));
                            assetCategory.setName(map.get("name"));
                            categories.add(assetCategory);
                        }
                        // The backup is taken after parsing, so clearing the filter restores
                        // exactly the server list.
                        categories_bkp.clear();
                        categories_bkp.addAll(categories);
                        // The new adapter wraps the categories list itself, so the clear and
                        // refill done by filterCategory change what the ListView shows.
                        adapterCategory = new CategoriesListAdapter(getApplicationContext(), categories);
                        listView.setAdapter(adapterCategory);
                    } else {
                        String err = atts.get("error");
                        ShowMessage.danger(err, findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            },
            error -> {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // With zero retries, Volley sends the request once and passes the first failure to the
        // error listener.
        postReq.setRetryPolicy(new DefaultRetryPolicy(
            0,
            0,
            0.0f));
        queue.add(postReq);
        // The dialog is shown right away, while the request is still pending.
        category_dialog.show();
    }

    /**
     * Matches a case-insensitive substring of each name in the full backup. For example, with ROPA
     * and CALZADO stored, typing "ro" keeps only ROPA, and clearing the field brings both back.
     */
    public void filterCategory(String text){
        String textl = text.toLowerCase();
        categories.clear();
        if(textl.length()==0){
            categories.addAll(categories_bkp);
            // The adapter is notified right away.
            runnable.run();
        } else {
            for (int i = 0; i < categories_bkp.size(); i++) {
                if (categories_bkp.get(i).getName().toLowerCase().contains(textl)) {
                    categories.add(categories_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Works like showCategoryBox but for units. It reuses the content_category layout and its
     * list_categories view, and Add creates a Unidad with an empty id and the upper-cased typed
     * name.
     */
    public void showUnidadBox() {
        unidad_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_an_unity))
            .customView(R.layout.content_category, true)
            .autoDismiss(false)
            .positiveText(R.string.add)
            .onPositive((dialog, which) -> {
                EditText _name = (EditText) dialog.findViewById(R.id.name);
                String name = _name.getText().toString().toUpperCase().trim();
                if (name.isEmpty()) {
                    _name.setError(getResources().getString(R.string.error_field_required));
                } else {
                    Unidad unidad = new Unidad();
                    unidad.setId("");
                    unidad.setName(name);
                    currentItem.setUnidad(unidad);
                    _unidad_btn.setText(name);
                    dialog.dismiss();
                }
            })
            .negativeText(R.string.close)
            .onNegative((dialog, which) -> dialog.dismiss())
            .build();
        EditText _name = (EditText) unidad_dialog.findViewById(R.id.name);
        _name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterUnidad(String.valueOf(s));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ListView listView = (ListView) unidad_dialog.findViewById(R.id.list_categories);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"business/"+unomas.myBiz.getId()+"/unidades";
        Log.e("URL", url);
        StringRequest postReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> keysIter = obj.keys();
                        Map<String, String> atts = new HashMap<>();
                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = obj.getString(key);
                            atts.put(key, value);
                        }
                        if ("OK".equals(atts.get("status"))) {
                            unidades.clear();
                            // The unidades array arrives as JSON text inside the flattened map and
                            // is parsed again here. Each entry keeps only its id and name.
                            JSONArray items = new JSONArray(atts.get("unidades"));
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject ob = items.getJSONObject(i);
                                Iterator<String> keysIt = ob.keys();
                                Map<String, String> map = new HashMap<>();
                                while (keysIt.hasNext()) {
                                    String key = keysIt.next();
                                    String val = ob.getString(key);
                                    map.put(key, val);
                                }
                                Unidad unidad = new Unidad();
                                unidad.setId(map.get("id"));
                                unidad.setName(map.get("name"));
                                unidades.add(unidad);
                            }
                            // The backup is refreshed after each successful response so
                            // filterUnidad restores the latest full list.
                            unidades_bkp.clear();
                            unidades_bkp.addAll(unidades);
                            // The adapter shares the unidades list, so filterUnidad's changes show
                            // up once runnable2 notifies it.
                            adapterUnidad = new UnidadesListAdapter(getApplicationContext(), unidades);
                            listView.setAdapter(adapterUnidad);
                        } else {
                            String err = atts.get("error");
                            ShowMessage.danger(err, findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(postReq);
        unidad_dialog.show();
    }

    /**
     * Same substring test as filterCategory, applied to unit names. An empty query restores every
     * unit from the backup.
     */
    public void filterUnidad(String text){
        String textl = text.toLowerCase();
        unidades.clear();
        if(textl.length()==0){
            unidades.addAll(unidades_bkp);
            runnable2.run();
        } else {
            for (int i = 0; i < unidades_bkp.size(); i++) {
                if (unidades_bkp.get(i).getName().toLowerCase().contains(textl)) {
                    unidades.add(unidades_bkp.get(i));
                }
            }
            runnable2.run();
        }
    }

    /**
     * ButterKnife.bind in onCreate wires this to the tax button. The tapped label itself becomes
     * the item's tax, so save sends the localized entry from the taxes array.
     */
    @OnClick(R.id.tax)
    public void showTaxDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_tax))
                .items(R.array.taxes)
                .itemsCallback((dialog, itemView, which, text) -> {
                    currentItem.setTax(text.toString());
                    _tax.setText(text);
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    @OnClick(R.id.pictures)
    public void showAddFotoDialog() {
        final MaterialDialog mat = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera_btn = (ImageButton) mat.getCustomView().findViewById(R.id.camera);
        camera_btn.setOnClickListener(v -> {
            // The chooser closes before the camera picker starts. The picker's callback hands the
            // received image URI to appendPicture, just as the gallery path does.
            mat.dismiss();
            // 1 = take the picture with the camera
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(uri -> {
                        appendPicture(uri);
                    })
                    .setImageName("item")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery_btn = (ImageButton) mat.getCustomView().findViewById(R.id.gallery);
        gallery_btn.setOnClickListener(v -> {
            mat.dismiss();
            // 0 = pick the picture from the gallery
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(uri -> {
                        appendPicture(uri);
                    })
                    .setImageName("item")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        mat.show();
    }

    /**
     * Adds a 60dp square thumbnail with 5dp top and right margins and records the photo's file
     * path in images.
     */
    public void appendPicture(Uri uri) {
        ImageView img = new ImageView(this);
        Resources r = getResources();
        // Density-independent sizes are converted to pixels for this screen. At a density of 2.0,
        // 60dp gives 120px and 5dp gives 10px, and these replace the 60 passed to the LayoutParams
        // constructor.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, r.getDisplayMetrics());
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, r.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
        params.width = (int) size;
        params.height = (int) size;
        params.topMargin = (int) margin;
        params.rightMargin = (int) margin;
        // The resolved path is stored both as the view's tag and in images. removePicture uses it
        // to find the matching pair, and uploadImage uses it to open the file.
        String realPath = FilePath.getPath(this, uri);
        img.setTag(realPath);
        img.setLayoutParams(params);
        img.setOnLongClickListener(v -> {
            removePicture(v);
            // Returning false leaves the long click unconsumed.
            return false;
        });
        Picasso.get().load(uri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(img);
        // The thumbnail and its path are appended together, so their order in linearLayout and in
        // images stays the same.
        linearLayout.addView(img);
        images.add(realPath);
    }

    public void removePicture(View v) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    String ruta = String.valueOf(v.getTag());
                    // Path index i is paired with child i + 1 of linearLayout. The removed
                    // thumbnail is therefore the right one only while exactly one child sits
                    // before the first photo.
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).equals(ruta)) {
                            linearLayout.removeViewAt(i + 1);
                            images.remove(i);
                        }
                    }
                })
                .show();
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen document comes back to onActivityResult under PICK_FILE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.attach_pdf)), PICK_FILE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST) {
            if (data == null) {
                //no data present
                return;
            }
            Uri selectedFileUri = data.getData();
            selectedFilePath = FilePath.getPath(this, selectedFileUri);
            // Only a resolved path ending in .pdf, in any letter case, is kept and shown on the
            // button. Anything else goes back to the empty-path state, so uploadFile skips the
            // attachment. For example, report.PDF passes and photo.jpg is rejected.
            if(selectedFilePath != null && !selectedFilePath.equals("") && selectedFilePath.toLowerCase().endsWith(".pdf")) {
                _attachBtn.setText(selectedFilePath);
            } else {
                selectedFilePath = "";
                ShowMessage.danger(this.getResources().getString(R.string.cant_upload), findViewById(android.R.id.content));
            }
        }
    }

    /**
     * Each call builds a new dialog and stores it in progressDialog, so later dismiss calls act on
     * the most recently shown one. Back presses and outside taps cannot cancel it.
     */
    public void showProgress(String mensaje) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public boolean validate() {
        boolean valid = true;
        currentItem.setCode(_code_txt.getText().toString().trim());
        currentItem.setName(_name.getText().toString().trim());
        currentItem.setDescription(_description.getText().toString().trim());
        currentItem.setCosto(Utils.toDouble(_costo.getText().toString().trim()));
        currentItem.setPrecioVenta(Utils.toDouble(_precio_venta.getText().toString().trim()));
        currentItem.setPuntos(Utils.toDouble(_puntos.getText().toString().trim()));
        currentItem.setDescuento(Utils.toDouble(_descuento.getText().toString().trim()));
        // Old errors are cleared, then all three checks run. Every empty required field is marked
        // at once, not only the first. Cost, price, points and discount are not checked here.
        _code_txt.setError(null);
        _name.setError(null);
        _description.setError(null);
        if (currentItem.getCode().isEmpty()) {
            _code_txt.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (currentItem.getName().isEmpty()) {
            _name.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (currentItem.getDescription().isEmpty()) {
            _description.setError(getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }

    /**
     * Runs as a recursive upload loop. Each success adds the returned filename to pics and calls
     * uploadImage again until pics is as long as images. With two photos, index 0 sends images[0]
     * and pics grows to one, then index 1 sends images[1] and pics reaches two, so the else branch
     * moves on to uploadFile.
     */
    public void uploadImage() {
        if (pics.size()<images.size()) {
            String url = host + "uploads/image";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest postReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> keysIter = obj.keys();
                            Map<String, String> atts = new HashMap<>();
                            while (keysIter.hasNext()) {
                                String key = keysIter.next();
                                String value = obj.getString(key);
                                atts.put(key, value);
                            }
                            if ("OK".equals(atts.get("status"))) {
                                pics.add(atts.get("filename"));
                                Log.e("filename", atts.get("filename"));
                                index = index + 1;
                                uploadImage();
                            } else {
                                // A failure stops the chain. Filenames already in pics are
                                // discarded on the next attempt, because saveProduct clears pics
                                // and resets index before restarting.
                                progressDialog.dismiss();
                                _save_btn.setEnabled(true);
                                String err = atts.get("error");
                                ShowMessage.danger(err, findViewById(android.R.id.content));
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            _save_btn.setEnabled(true);
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    },
                    error -> {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Volley calls getParams when it builds the request body, so this reads the
                    // photo at the current index. index changes only in the response handler,
                    // after this body has been built.
                    File img_f = new File(images.get(index));
                    Uri img_uri = Uri.fromFile(img_f);
                    params.put("token", usuario.getAuthToken());
                    params.put("image", Utils.getStringImage(img_uri));
                    params.put("filename", img_f.getName());
                    params.put("content-type", Utils.getContentType(img_f));
                    params.put("type", "photo");
                    return params;
                }
            };
            postReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0f));
            queue.add(postReq);
        } else {
            // The photo progress dialog closes here. uploadFile then shows its own dialog or goes
            // straight to save.
            progressDialog.dismiss();
            uploadFile();
        }
    }

    public void uploadFile(){
        // An empty path means no attachment, so save runs directly with whatever pdf value
        // currentItem already holds.
        if (selectedFilePath.equals("")) {
            save();
        } else {
            showProgress(getResources().getString(R.string.uploading_file));
            String url = host + "uploads/file";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest postReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> keysIter = obj.keys();
                            Map<String, String> atts = new HashMap<>();
                            while (keysIter.hasNext()) {
                                String key = keysIter.next();
                                String value = obj.getString(key);
                                atts.put(key, value);
                            }
                            if ("OK".equals(atts.get("status"))) {
                                // The returned filename is stored before save is called, so save's
                                // parameters include it as pdf.
                                currentItem.setPdf(atts.get("filename"));
                                save();
                            } else {
                                progressDialog.dismiss();
                                _save_btn.setEnabled(true);
                                ShowMessage.danger(String.valueOf(atts.get("error")), findViewById(android.R.id.content));
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            _save_btn.setEnabled(true);
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    },
                    error -> {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    File f = new File(selectedFilePath);
                    try {
                        params.put("token", usuario.getAuthToken());
                        // If the file cannot be read, the request fails and the error listener
                        // reports it.
                        params.put("file", Utils.convertFileToBase64String(f));
                        params.put("filename", f.getName());
                        params.put("type", Utils.getContentType(f));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // AuthFailureError is the only checked exception getParams may throw, so
                        // the missing-file case is wrapped in it.
                        throw new AuthFailureError(e.getMessage());
                    }
                    return params;
                }
            };
            postReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0f));
            queue.add(postReq);
        }
    }

    private void saveProduct() {
        if (!validate()) return;
        // The button stays disabled while the chain runs, so another tap can't start a second one.
        // Each failure path and any response to save re-enable it.
        _save_btn.setEnabled(false);
        if (images.size() > 0) {
            showProgress(getResources().getString(R.string.uploading_photos));
            // index and pics are reset so a retry after a partial failure uploads every photo
            // again from the first.
            index=0;
            pics.clear();
            uploadImage();
        } else {
            uploadFile();
        }
    }

    public void save() {
        showProgress(getResources().getString(R.string.saving));
        String url = host+"business/"+unomas.myBiz.getId()+"/items/store";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog closes and the button is re-enabled before parsing, so
                    // the form is usable again whatever the server replies.
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> keysIter = obj.keys();
                        Map<String, String> atts = new HashMap<>();
                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = obj.getString(key);
                            atts.put(key, value);
                        }
                        if ("OK".equals(atts.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            // The items list is reloaded only if its fragment is registered on the
                            // application object, and only then does the activity finish.
                            if (unomas.itemsFragment != null) {
                                unomas.itemsFragment.reload();
                            }
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), atts.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Joins the uploaded filenames into one string. For example, pics a.jpg and b.jpg
                // build "a.jpg,b.jpg," and the step below trims it to "a.jpg,b.jpg". With no
                // photos the value is an empty string.
                StringBuilder sb1 = new StringBuilder();
                for (Iterator<String> i = pics.iterator(); i.hasNext(); ) {
                    String item = i.next();
                    sb1.append(item).append(",");
                }
                Log.e("photos", sb1.toString());
                // drop the trailing comma
                sb1 = new StringBuilder(sb1.substring(0, sb1.length()-(pics.size()>0?1:0)));
                params.put("product_type", currentItem.getProductType());
                // The category and unit names come from either a list choice or a typed entry in
                // their dialogs.
                params.put("category_name", currentItem.getCategory().getName());
                params.put("unidad", currentItem.getUnidad().getName());
                params.put("code", currentItem.getCode());
                params.put("name", currentItem.getName());
                params.put("description", currentItem.getDescription());
                params.put("pdf", currentItem.getPdf());
                params.put("photos", sb1.toString());
                params.put("costo", String.valueOf(currentItem.getCosto()));
                params.put("precio_venta", String.valueOf(currentItem.getPrecioVenta()));
                params.put("puntos", String.valueOf(currentItem.getPuntos()));
                params.put("descuento", String.valueOf(currentItem.getDescuento()));
                params.put("tax", currentItem.getTax());
                params.put("ice_code", "0");
                params.put("irbpnr_code", "0");
                // The map is logged before the token is added, so this log line does not include
                // it.
                Log.e("PARAMS", params.toString());
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postReq.setRetryPolicy(new DefaultRetryPolicy(
            0,
            0,
            0.0f));
        queue.add(postReq);
    }

    /**
     * Shows the names from the list it was given, which is the activity's categories. Tapping a
     * row selects that category, updates the button and closes category_dialog.
     */
    private class CategoriesListAdapter extends BaseAdapter {

        private ArrayList<AssetCategory> listData;
        private LayoutInflater layoutInflater;
        private CategoriesListAdapter (Context context, ArrayList<AssetCategory> listData) {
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
            // A recycled row keeps its ViewHolder in the view tag, so only new rows are inflated
            // and looked up.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder's category is rebound on every call, so tapping a recycled row selects
            // the category it now shows.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();

                currentItem.setCategory(holder1.category);
                _category_btn.setText(holder1.category.getName());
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
     * Mirrors CategoriesListAdapter for units: a row tap writes the unit into currentItem, updates
     * the unit button and closes unidad_dialog.
     */
    private class UnidadesListAdapter extends BaseAdapter {

        private ArrayList<Unidad> listData;
        private LayoutInflater layoutInflater;
        private UnidadesListAdapter (Context context, ArrayList<Unidad> listData) {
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
                holder = (ViewHolder) convertView.getTag();
            }
            // The unit is rebound on each call, so the click listener, which reads it through the
            // view tag, picks the row's current unit.
            holder.unidad = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();

                currentItem.setUnidad(holder1.unidad);
                _unidad_btn.setText(holder1.unidad.getName());
                unidad_dialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            Unidad unidad;
            TextView name;
        }
    }

}
