/*
 * Edits one catalog item that is held on the application object. onCreate copies the item into the
 * form. The type, category, unit and tax pickers write straight into that same item, and saving
 * reads the text fields back before posting the whole item to the business API. Saving is a chain:
 * saveProduct validates and disables the button, uploadFile first sends a newly chosen PDF when
 * there is one, and save posts the item and closes the screen on an OK status. Photos follow a
 * separate chain: upload the image, link it to the item, then show it as a thumbnail; server
 * photos are deleted with a long press. Every response is parsed the same way: top-level JSON
 * values are copied into a string map and checked for a "status" of "OK".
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
import ec.unomas.app.models.Image;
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
 * currentItem is the same object as unomas.currentItem, not a copy. Picker choices and validate
 * therefore change the shared item directly, before any request succeeds.
 */
public class EditItemActivity extends AppCompatActivity {

    /**
     * These views are filled in by ButterKnife.bind in onCreate, so no method may touch them
     * before that call has run.
     */
    @BindView(R.id.name) EditText _name;
    @BindView(R.id.description) EditText _description;
    @BindView(R.id.precio_venta) EditText _precio_venta;
    @BindView(R.id.costo) EditText _costo;
    @BindView(R.id.descuento) EditText _descuento;
    @BindView(R.id.puntos) EditText _puntos;
    @BindView(R.id.tax) Button _tax;
    @BindView(R.id.attach) Button _attachBtn;
    @BindView(R.id.update_btn) Button _update_btn;
    @BindView(R.id.code_txt) EditText _code_txt;
    @BindView(R.id.moneda1) TextView _moneda1;
    @BindView(R.id.moneda2) TextView _moneda2;
    @BindView(R.id.category_btn) Button _category_btn;
    @BindView(R.id.unidad_btn) Button _unidad_btn;;
    @BindView(R.id.product_type_btn) Button _product_type_btn;;

    private Handler handler = new Handler();
    /**
     * Each showProgress call replaces this dialog. Each request listener dismisses whichever
     * dialog is current when it runs.
     */
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * Every endpoint URL is built by appending a path such as "business/" or "uploads/image"
     * directly to this string, so the resource must already end with a separator.
     */
    private String host;
    /**
     * Base for server photo URLs, joined as s3 + "/photos/" + filename.
     */
    private String s3;
    /**
     * Created afresh for each server response in showCategoryBox; stays null until the first
     * response arrives.
     */
    private CategoriesListAdapter adapterCategory;
    private UnidadesListAdapter adapterUnidad;
    /**
     * The list the category adapter displays. filterCategory empties and refills it in place, so
     * the adapter must keep this exact list object.
     */
    private ArrayList<AssetCategory> categories = new ArrayList<AssetCategory>();
    /**
     * Full server list of categories, kept so that filtering can always rebuild the visible list
     * from it.
     */
    private ArrayList<AssetCategory> categories_bkp = new ArrayList<AssetCategory>();
    /**
     * Same roles as the two category lists, for units: unidades is shown and filtered,
     * unidades_bkp holds the full list.
     */
    private ArrayList<Unidad> unidades = new ArrayList<Unidad>();
    private ArrayList<Unidad> unidades_bkp = new ArrayList<Unidad>();
    /**
     * Horizontal strip of photo thumbnails. Views are later found in it by their tags, either a
     * Uri or an Image.
     */
    private LinearLayout linearLayout;
    private FragmentManager fm;
    /**
     * Kept as fields so that a row click inside the list adapters can close the open dialog.
     */
    private MaterialDialog category_dialog;
    private MaterialDialog unidad_dialog;
    private int index = 0;
    /**
     * Request code sent with the PDF chooser intent and matched again in onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 11;
    /**
     * An empty string means no new PDF was chosen, and uploadFile then skips the upload step.
     */
    private String selectedFilePath = "";
    /**
     * Only the auth token is set on this object; every request sends it as the "token" parameter.
     */
    private User usuario = new User();
    private Item currentItem;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the layout is set, the views are bound, the token is read, and only
        // then are the bound views filled from the item.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);

        unomas = (UNOMAS) getApplication();

        fm = getSupportFragmentManager();
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // HashMap.get returns null when the session has no such key, and that null becomes the
        // token sent with every request.
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // The item must already be set on the application before this screen starts. Its category
        // and unit must be non-null, because their names are read at once.
        currentItem = unomas.currentItem;
        _category_btn.setText(currentItem.getCategory().getName());
        _unidad_btn.setText(currentItem.getUnidad().getName());
        _code_txt.setText(currentItem.getCode());
        _name.setText(currentItem.getName());
        _description.setText(currentItem.getDescription());

        // When the stored pdf name is empty, the attach button keeps its label from the layout;
        // otherwise the button shows the stored file name.
        if(!currentItem.getPdf().equals("")) {
            _attachBtn.setText(currentItem.getPdf());
        }

        _costo.setText(String.valueOf(currentItem.getCosto()));
        _puntos.setText(String.valueOf(currentItem.getPuntos()));
        _precio_venta.setText(String.valueOf(currentItem.getPrecioVenta()));
        _descuento.setText(String.valueOf(currentItem.getDescuento()));
        _tax.setText(currentItem.getTax());
        _moneda1.setText(unomas.myBiz.getCurrency());
        _moneda2.setText(unomas.myBiz.getCurrency());

        // Only the code "BIEN" gets the bien label; any other stored code, including "INMUEBLE",
        // is shown with the servicio label.
        if(currentItem.getProductType().equals("BIEN")) {
            _product_type_btn.setText(getResources().getString(R.string.bien));
        } else {
            _product_type_btn.setText(getResources().getString(R.string.servicio));
        }

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // Each picker button opens a dialog that writes its choice into currentItem and onto the
        // button text.
        _product_type_btn.setOnClickListener(view -> {
            showProductTypeDialog();
        });

        _category_btn.setOnClickListener(view -> {
            showCategoryBox();
        });

        _unidad_btn.setOnClickListener(view -> {
            showUnidadBox();
        });

        // Show attach button only if > = KitKat
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            _attachBtn.setVisibility(View.GONE);
        }

        // The points field is only hidden, not cleared. validate still reads the value loaded into
        // it, so the stored points are sent back unchanged.
        if(!unomas.myBiz.isWinner()) {
            _puntos.setVisibility(View.GONE);
        }

        _attachBtn.setOnClickListener(view -> {
            showFileChooser();
        });

        // An item without a stored tax starts as the grava_iva string.
        if (currentItem.getTax() == null || currentItem.getTax().isEmpty()) {
            // Both the item and the button are set, so that save sends the same string the user
            // sees.
            currentItem.setTax(getResources().getString(R.string.grava_iva));
            _tax.setText(getResources().getString(R.string.grava_iva));
        }
        _update_btn.setOnClickListener(view -> {
            saveProduct();
        });

        // Server photos become thumbnails tagged with their Image objects. These are the only
        // thumbnails that deleteImage can remove from the server.
        for (Image image : currentItem.getImages()) {
            appendUrlPicture(image);
        }

        // Keeps the soft keyboard closed when the screen opens, even though the first field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow closes the screen without saving. Picker choices made before that stay on
        // the shared item, because it was changed in place.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the chosen label back to a stored code. Any label other than bien or servicio is stored
     * as "INMUEBLE", so the order of R.array.product_types does not matter.
     */
    public void showProductTypeDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_type))
                .items(R.array.product_types)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.bien))) {
                        currentItem.setProductType("BIEN");
                    } else if(text.equals(getResources().getString(R.string.servicio))) {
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
     * Builds the dialog first, then loads categories from the server into its list, and shows the
     * dialog at once, so the list stays empty until the response arrives. Typing filters the list;
     * a row click picks a server category, while the positive button creates one from the typed
     * text.
     */
    public void showCategoryBox() {
        category_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_category))
                .customView(R.layout.content_category, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    EditText name = (EditText) dialog.findViewById(R.id.name);

                    // The typed text is upper-cased and trimmed, so " ropa " becomes "ROPA", and
                    // input made only of spaces counts as empty.
                    String value = name.getText().toString().toUpperCase().trim();

                    if (value.isEmpty()) {
                        name.setError(getResources().getString(R.string.error_field_required));
                    } else {
                        AssetCategory category = new AssetCategory();
                        // An empty id marks a category that exists only on this screen. save sends
                        // only the category name, so the id is never posted.
                        category.setId("");
                        category.setName(value);
                        currentItem.setCategory(category);
                        _category_btn.setText(value);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        // The same field feeds both the live filter and the new category name, so typing a name
        // narrows the list as well.
        EditText f1 = (EditText) category_dialog.findViewById(R.id.name);
        f1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCategory(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ListView listView = (ListView) category_dialog.findViewById(R.id.list_categories);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // Fetched with POST because the token travels as a form parameter from getParams.
        String url = host+"business/"+unomas.myBiz.getId()+"/asset_categories";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonRes = new JSONObject(response);
                // Each top-level value is coerced to a string. The category array arrives as its
                // JSON text and is parsed again below, so a body like
                // {"status":"OK","asset_categories":[…]} yields a map with two string entries.
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                if("OK".equals(item.get("status"))) {
                    // The visible list is cleared only on an OK status; an error response leaves
                    // any earlier list in place.
                    categories.clear();
                    JSONArray jsonArray = new JSONArray(item.get("asset_categories"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemData = jsonArray.getJSONObject(i);
                        iter = itemData.keys();
                        item = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            item.put(key, itemData.getString(key));
                        }
                        AssetCategory category = new AssetCategory();
                        category.setId(item.get("id"));
                        category.setName(item.get("name"));
                        categories.add(category);
                    }

                    // The backup is refilled from the fresh list, so a later filter works against
                    // the new server data.
                    categories_bkp.clear();
                    categories_bkp.addAll(categories);
                    // The adapter wraps the categories list itself, so the in-place changes made
                    // by filterCategory appear after notifyDataSetChanged.
                    adapterCategory = new CategoriesListAdapter(getApplicationContext(), categories);
                    listView.setAdapter(adapterCategory);
                } else {
                    ShowMessage.danger(item.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // No retries: a failed request reaches the error listener once, and the user must act
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);

        category_dialog.show();
    }

    /**
     * Run by the filter at once; it does nothing if the filter fires before the server list
     * arrived and adapterCategory is still null.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterCategory != null) {
                adapterCategory.notifyDataSetChanged();
            }
        }
    };

    /**
     * Rebuilds the visible list from the backup on each text change, with a case-insensitive
     * substring match. For example, typing "Ro" becomes "ro", which matches "ROPA" because both
     * sides are lower-cased. Text typed before the server list arrives finds an empty backup, and
     * the later response shows the full list again.
     */
    public void filterCategory(String query) {
        query = query.toLowerCase();
        categories.clear();

        if(query.length() == 0) {
            categories.addAll(categories_bkp);
            // The refresh runs at once, on every keystroke.
            runnable.run();
        } else {
            for (int i = 0; i<categories_bkp.size(); i++) {
                if(categories_bkp.get(i).getName().toLowerCase().contains(query)){
                    categories.add(categories_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Same flow as showCategoryBox, but for units. It reuses the category layout and its list id,
     * fetches from the "unidades" endpoint and reads the "unidades" array.
     */
    public void showUnidadBox() {
        unidad_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_unity))
                .customView(R.layout.content_category, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    EditText name = (EditText) dialog.findViewById(R.id.name);

                    String value = name.getText().toString().toUpperCase().trim();

                    // Empty or all-space input keeps the dialog open and marks the field, because
                    // autoDismiss is off.
                    if (value.isEmpty()) {
                        name.setError(getResources().getString(R.string.error_field_required));
                    } else {
                        Unidad unidad = new Unidad();
                        // An empty id marks a unit created here. save sends only the unit name.
                        unidad.setId("");
                        unidad.setName(value);
                        currentItem.setUnidad(unidad);
                        _unidad_btn.setText(value);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        EditText f1 = (EditText) unidad_dialog.findViewById(R.id.name);
        f1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterUnidad(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ListView listView = (ListView) unidad_dialog.findViewById(R.id.list_categories);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"business/"+unomas.myBiz.getId()+"/unidades";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonRes = new JSONObject(response);
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                if("OK".equals(item.get("status"))) {
                    unidades.clear();
                    JSONArray jsonArray = new JSONArray(item.get("unidades"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemData = jsonArray.getJSONObject(i);
                        iter = itemData.keys();
                        item = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            item.put(key, itemData.getString(key));
                        }
                        Unidad unidad = new Unidad();
                        unidad.setId(item.get("id"));
                        unidad.setName(item.get("name"));
                        unidades.add(unidad);
                    }

                    unidades_bkp.clear();
                    unidades_bkp.addAll(unidades);
                    // The adapter wraps unidades itself, so filterUnidad can change the list in
                    // place and then notify the adapter.
                    adapterUnidad = new UnidadesListAdapter(getApplicationContext(), unidades);
                    listView.setAdapter(adapterUnidad);
                } else {
                    ShowMessage.danger(item.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);

        unidad_dialog.show();
    }

    /**
     * Refreshes the unit list right away; it does nothing while adapterUnidad is still null before
     * the first server response.
     */
    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            if (adapterUnidad != null) {
                adapterUnidad.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same in-place filter as filterCategory. For example, "kg" keeps every backup unit whose
     * lower-cased name contains "kg", and an empty query restores the whole backup list.
     */
    public void filterUnidad(String query) {
        query = query.toLowerCase();
        unidades.clear();

        if(query.length() == 0) {
            unidades.addAll(unidades_bkp);
            runnable2.run();
        } else {
            for (int i = 0; i<unidades_bkp.size(); i++) {
                if(unidades_bkp.get(i).getName().toLowerCase().contains(query)){
                    unidades.add(unidades_bkp.get(i));
                }
            }
            runnable2.run();
        }
    }

    /**
     * Bound to the tax button through ButterKnife. The chosen label itself is stored as the tax,
     * so the text of R.array.taxes is what save posts.
     */
    @OnClick(R.id.tax)
    public void showTaxDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_tax))
                .items(R.array.taxes)
                .itemsCallback((dialog, view, which, text) -> {
                    currentItem.setTax(text.toString());
                    _tax.setText(text);
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Both camera and gallery picks end in uploadImage with the picked image's Uri.
     */
    @OnClick(R.id.btnEditarLogo)

    public void showAddFotoDialog() {

        MaterialDialog cameraOrGalleryDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) cameraOrGalleryDialog.getCustomView().findViewById(R.id.camera);
        ImageButton gallery = (ImageButton) cameraOrGalleryDialog.getCustomView().findViewById(R.id.gallery);

        // 1: take the picture with the camera
        camera.setOnClickListener(v -> {
            cameraOrGalleryDialog.dismiss();
            // The chooser dialog is dismissed first, so it is gone before the picker screen opens.
            new PickerBuilder(EditItemActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(this::uploadImage)
                    .setImageName("item")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        // 0: pick the picture from the gallery
        gallery.setOnClickListener(v -> {
            cameraOrGalleryDialog.dismiss();
            new PickerBuilder(EditItemActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(this::uploadImage)
                    .setImageName("item")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        cameraOrGalleryDialog.show();
    }

    /**
     * First step of adding a photo. The raw image goes to the upload endpoint, and on an OK status
     * the returned id and filename are passed with the local Uri to savePicture, which links the
     * photo to the item.
     */
    public void uploadImage(Uri imageUri) {
        showProgress(getResources().getString(R.string.uploading));
        final String url = host+"uploads/image";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Both listeners dismiss the progress dialog, because it cannot be cancelled by the
            // user.
            progressDialog.dismiss();

            try {
                JSONObject jsonRes = new JSONObject(response);
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                if("OK".equals(item.get("status"))) {
                    // The local Uri is passed on so the new thumbnail can show the picked file
                    // without loading it from the server.
                    savePicture(imageUri, item.get("id"), item.get("filename"));
                } else {
                    ShowMessage.danger(item.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            progressDialog.dismiss();
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // The picked content Uri is turned into a file path. The file name and content
                // type sent to the server come from that file.
                String kImagePath = FilePath.getPath(EditItemActivity.this, imageUri);
                File file = new File(kImagePath);
                Uri kImageUri = Uri.fromFile(file);

                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(kImageUri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Second step of adding a photo: it links the uploaded file to the product by filename. Only
     * after an OK response is the photo recorded on currentItem and shown, and the items list is
     * reloaded when one is open.
     */
    private void savePicture(Uri imageUri, String id, String filename) {
        showProgress(getResources().getString(R.string.saving));

        String url = host+"business/"+unomas.myBiz.getId()+"/items/update/photo";
        // The app-wide queue holds the application context, not this activity.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonRes = new JSONObject(response);
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                if("OK".equals(item.get("status"))) {
                    Image image = new Image();
                    // pub_id takes the id returned by the upload step, the same id deleteImage
                    // later sends as product_picture_id.
                    image.setPub_id(id);
                    image.setFilename(filename);
                    currentItem.getImages().add(image);
                    // This thumbnail is tagged with the Uri, not the Image. A long press on it
                    // therefore goes through removePicture rather than deleteImage.
                    appendPicture(imageUri);
                    if(unomas.itemsFragment != null) {
                        unomas.itemsFragment.reload();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), item.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("product_id", currentItem.getId());
                params.put("photo", filename);

                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Adds a thumbnail for a local image. The size is 60dp square with 5dp top and right margins,
     * converted to pixels; at a density of 2.0 that gives 120 px and 10 px.
     */
    public void appendPicture(Uri uri) {
        ImageView newImageView = new ImageView(this);
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        // The 60 by 60 given here is replaced by the converted pixel sizes on the next lines.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(60,60);
        lp.width = (int)px;
        lp.height = (int)px;
        lp.topMargin = (int)px5;
        lp.rightMargin = (int)px5;
        // The Uri tag is read back by the click handlers and by removePicture, which finds this
        // view with findViewWithTag.
        newImageView.setTag(uri);
        newImageView.setLayoutParams(lp);

        // A tap loads the same image again into this view, with the same placeholder and error
        // images.
        newImageView.setOnClickListener(v -> {
            Uri imageUri = (Uri) v.getTag();
            Picasso.get()
                    .load(imageUri)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop().into(newImageView);
        });

        newImageView.setOnLongClickListener(v -> {
            Uri imageUri = (Uri) v.getTag();
            removePicture(imageUri);
            return false;
        });

        Picasso.get()
                .load(uri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit().centerCrop().into(newImageView);

        linearLayout.addView(newImageView);
    }

    /**
     * After confirmation, it only takes out of the strip the thumbnail view whose tag matches the
     * Uri.
     */
    public void removePicture(Uri uri) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    ImageView imageView = (ImageView) linearLayout.findViewWithTag(uri);
                    linearLayout.removeView(imageView);
                })
                .show();
    }

    /**
     * Adds a thumbnail for a photo already on the server. It is built the same way as
     * appendPicture, but loads s3 + "/photos/" + filename; a filename "a.jpg" gives s3 followed by
     * "/photos/a.jpg".
     */
    public void appendUrlPicture(Image image) {
        ImageView newImageView = new ImageView(this);
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(60,60);
        lp.width = (int)px;
        lp.height = (int)px;
        lp.topMargin = (int)px5;
        lp.rightMargin = (int)px5;
        // The Image itself is the tag, so deleteImage receives this same object and can find the
        // view by it.
        newImageView.setTag(image);
        newImageView.setLayoutParams(lp);

        newImageView.setOnClickListener(v -> {
            Image image1 = (Image) v.getTag();
            Picasso.get()
                    .load(s3+"/photos/"+image1.getFilename())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop().into(newImageView);
        });

        // A long press asks for confirmation before the server delete.
        newImageView.setOnLongClickListener(v -> {
            Image image1 = (Image) v.getTag();
            removeUrlPicture(image1);
            return false;
        });

        Picasso.get()
                .load(s3+"/photos/"+image.getFilename())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit().centerCrop().into(newImageView);

        linearLayout.addView(newImageView);
    }

    /**
     * On accept, the deletion goes to the server through deleteImage; the thumbnail is removed
     * only if that request succeeds.
     */
    public void removeUrlPicture(Image image) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> deleteImage(image))
                .show();
    }

    /**
     * Only files of the application/pdf type are offered, and the result comes back to
     * onActivityResult under PICK_FILE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        //allows to select data and return it
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //starts new activity to select file and return data
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.attach_pdf)), PICK_FILE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass call above.
        if (requestCode == PICK_FILE_REQUEST) {
            // The chooser returns no intent when it is cancelled, so selectedFilePath keeps its
            // earlier value.
            if (data == null) {
                //no data present
                return;
            }

            Uri selectedFileUri = data.getData();
            selectedFilePath = FilePath.getPath(EditItemActivity.this, selectedFileUri);
            if(selectedFilePath != null && !selectedFilePath.equals("")) {
                // The extension check ignores case, so "/sdcard/Doc.PDF" is accepted. The button
                // then shows the full path, not just the file name.
                if(selectedFilePath.toLowerCase().endsWith(".pdf")) {
                    _attachBtn.setText(selectedFilePath);
                } else {
                    ShowMessage.danger(getResources().getString(R.string.cant_upload), findViewById(android.R.id.content));
                }
            } else {
                ShowMessage.danger(getResources().getString(R.string.cant_upload), findViewById(android.R.id.content));
            }
        }
    }
    /**
     * Builds a fresh, indeterminate dialog on a transparent background. It cannot be cancelled or
     * closed by an outside touch, so it stays until a request listener dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    /**
     * Copies every text field into currentItem before checking anything, so the item changes even
     * when validation fails. Code, name and description are each checked, so every empty one of
     * them is marked, not only the first.
     */
    public boolean validate() {
        boolean valid = true;

        // Trimming means " A1 " is stored as "A1", and input made only of spaces fails the
        // required check below.
        currentItem.setCode(_code_txt.getText().toString().trim());
        currentItem.setName(_name.getText().toString().trim());
        currentItem.setDescription(_description.getText().toString().trim());
        // An empty or non-numeric costo, precio_venta or descuento counts as 0.
        currentItem.setCosto(Utils.toDouble(_costo.getText().toString().trim()));
        currentItem.setPrecioVenta(Utils.toDouble(_precio_venta.getText().toString().trim()));
        currentItem.setPuntos(Utils.toDouble(_puntos.getText().toString().trim()));
        currentItem.setDescuento(Utils.toDouble(_descuento.getText().toString().trim()));

        // Errors from an earlier attempt are cleared first, so only fields that are still empty
        // stay marked.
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
     * With no new PDF chosen, it goes straight to save. Otherwise it uploads the file first; on an
     * OK status it stores the returned filename as the item's pdf and then calls save. Every
     * failure re-enables the update button, because save will not run.
     */
    public void uploadFile() {
        if(selectedFilePath.equals("")) {
            save();
        } else {
            showProgress(getResources().getString(R.string.uploading_file));
            final String url = host+"uploads/file";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                progressDialog.dismiss();

                try {
                    JSONObject jsonRes = new JSONObject(response);
                    Iterator<String> iter = jsonRes.keys();
                    Map<String, String> item = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        item.put(key, jsonRes.getString(key));
                    }

                    if("OK".equals(item.get("status"))) {
                        // The pdf is set before save, because save reads it when it builds its
                        // parameters.
                        currentItem.setPdf(item.get("filename"));
                        save();
                    } else {
                        _update_btn.setEnabled(true);
                        ShowMessage.danger(String.valueOf(item.get("error")), findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    _update_btn.setEnabled(true);
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            }, error -> {
                progressDialog.dismiss();
                _update_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    // If the file cannot be read, the request fails and the error listener
                    // reports it.
                    File file = new File(selectedFilePath);
                    try {
                        params.put("token", usuario.getAuthToken());
                        // The whole file is sent base64-encoded inside one form parameter, with
                        // its name and content type beside it.
                        params.put("file", Utils.convertFileToBase64String(file));
                        params.put("filename", file.getName());
                        params.put("type", Utils.getContentType(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // getParams may only throw AuthFailureError, so the FileNotFoundException
                        // is wrapped in one.
                        throw new AuthFailureError(e.getMessage());
                    }

                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
        }
    }

    /**
     * The button is disabled before the request chain starts, which blocks a second submit. Each
     * response or error listener in the chain turns it back on.
     */
    private void saveProduct() {
        if (!validate()) {
            return;
        }

        _update_btn.setEnabled(false);
        uploadFile();
    }
    /**
     * Posts every editable field of currentItem. Category and unit are sent by name only, and
     * ice_code and irbpnr_code are always "0". On an OK status it shows a message, reloads the
     * items list when one is open, and closes the screen.
     */
    public void save() {
        showProgress(getResources().getString(R.string.updating));
        String url = host+"business/"+unomas.myBiz.getId()+"/items/update";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // The button is re-enabled on every response, including OK, right before the screen
            // closes.
            _update_btn.setEnabled(true);
            try {
                JSONObject jsonRes = new JSONObject(response);
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                // A response without a status key is handled as an error.
                if("OK".equals(item.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    if(unomas.itemsFragment != null) {
                        unomas.itemsFragment.reload();
                    }
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), item.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("product_id", currentItem.getId());
                // The product type is the code set earlier ("BIEN", "SERVICIO" or "INMUEBLE"), not
                // the label shown on the button.
                params.put("product_type", currentItem.getProductType());
                params.put("category_name", currentItem.getCategory().getName());
                params.put("unidad", currentItem.getUnidad().getName());
                params.put("code", currentItem.getCode());
                params.put("name", currentItem.getName());
                params.put("description", currentItem.getDescription());
                // Holds either the name loaded with the item or the filename just returned by
                // uploadFile.
                params.put("pdf", currentItem.getPdf());
                params.put("costo", String.valueOf(currentItem.getCosto()));
                params.put("precio_venta", String.valueOf(currentItem.getPrecioVenta()));
                params.put("puntos", String.valueOf(currentItem.getPuntos()));
                params.put("descuento", String.valueOf(currentItem.getDescuento()));
                params.put("tax", currentItem.getTax());
                params.put("ice_code", "0");
                params.put("irbpnr_code", "0");
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Deletes a server photo by its pub_id. The thumbnail is removed only after an OK status, by
     * finding the view tagged with this same Image object.
     */
    public void deleteImage(Image image) {
        showProgress(getResources().getString(R.string.pulling_photo));

        String url = host+"business/"+unomas.myBiz.getId()+"/items/images/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();

            try {
                JSONObject jsonRes = new JSONObject(response);
                Iterator<String> iter = jsonRes.keys();
                Map<String, String> item = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    item.put(key, jsonRes.getString(key));
                }

                if("OK".equals(item.get("status"))) {
                    ImageView imageView = (ImageView) linearLayout.findViewWithTag(image);
                    linearLayout.removeView(imageView);
                    if(unomas.itemsFragment != null) {
                        unomas.itemsFragment.reload();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), item.get("error"), Toast.LENGTH_SHORT).show();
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

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("product_id", currentItem.getId());
                params.put("product_picture_id", image.getPub_id());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * A list adapter over the caller's categories list, held by reference, which lets the filter
     * change the rows in place. The item id is simply the row position.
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
            return position;
        }
        /**
         * Uses the view holder pattern. A recycled row keeps its holder, and the holder's category
         * is set again on each bind.
         */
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
            // Set on every bind, so a reused row's click reads the category it now shows, not the
            // one it showed when it was created.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // Picking a server row stores that category, with its server id, on the item and
            // closes category_dialog.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                currentItem.setCategory(holder1.category);
                _category_btn.setText(holder1.category.getName());
                category_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            AssetCategory category;
        }
    }

    /**
     * Same adapter as CategoriesListAdapter, but for units. It wraps the unidades list by
     * reference, and a row click stores the unit and closes unidad_dialog.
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
            // Rebound on every call, so a recycled row always picks the unit it is showing.
            holder.unidad = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                currentItem.setUnidad(holder1.unidad);
                _unidad_btn.setText(holder1.unidad.getName());
                unidad_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            Unidad unidad;
        }
    }
}
