/*
 * Edits the publication stored in the application object's currentPub. onCreate copies its type,
 * category, text, value, location and stored images into the form. The user can then change those
 * fields, add camera or gallery photos, attach a PDF and pick a category loaded from the server
 * for the current type. Saving is a chain of callbacks: guardar validates, uploadImage posts new
 * photos one at a time, uploadFile posts the PDF, and subir starts UpdatePublicationTask to send
 * everything as JSON. Every stage shares one progress dialog field, so each stage dismisses it
 * before the next stage opens another.
 */
package ec.unomas.app.pub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that loads one publication into a form and saves it back through sequential server
 * requests; callers must set currentPub on the application object before starting it.
 */
public class EditPublicationActivity extends AppCompatActivity {

    private static final String TAG = "UNOMAS";

    @BindView(R.id.type) Button _typeBtn;
    @BindView(R.id.category) Button _categoryBtn;
    @BindView(R.id.title) EditText _titleText;
    @BindView(R.id.description_txt) EditText _descriptionText;
    @BindView(R.id.locate) Button _locateBtn;
    @BindView(R.id.addImage) ImageButton _addImage;
    @BindView(R.id.value) EditText _valueText;
    @BindView(R.id.moneda) TextView _moneda;
    @BindView(R.id.update_btn) Button _update_btn;
    @BindView(R.id.attach) Button _attachBtn;

    /**
     * Base API address from resources; request URLs are built by appending a path such as
     * "categories" or "uploads/image".
     */
    private String host;
    /**
     * Storage base address; a stored picture is loaded from s3Url + "/images/" + filename, e.g.
     * filename "a.jpg" gives s3Url/images/a.jpg.
     */
    private String s3Url;
    private UNOMAS unomas;

    private FragmentManager fm;
    /**
     * Horizontal strip of 60 dp thumbnails holding both stored images and newly picked photos.
     */
    private LinearLayout linearLayout;

    /**
     * Position in images of the photo whose upload is in flight; it and pics.size() grow together
     * by one per successful upload.
     */
    private int index = 0;

    private Handler handler = new Handler();

    private MaterialDialog category_dialog;
    private CategoriesListAdapter adapterCategory;
    /**
     * Live list the category adapter shows; filterCategory empties and refills it in place, so the
     * adapter must keep this same list instance.
     */
    private ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Full category list from the last server response, kept so that each filter pass starts from
     * every category rather than from the last filtered result.
     */
    private ArrayList<Category> categories_bkp = new ArrayList<Category>();

    /**
     * Local file paths of photos picked in this session; stored images are not included, so only
     * new photos are uploaded.
     */
    private ArrayList<String> images = new ArrayList<String>();
    /**
     * Filenames the server returned for uploaded photos, in upload order; these names, not the
     * local paths, go into the update request.
     */
    private ArrayList<String> pics = new ArrayList<String>();

    private UpdatePublicationTask updatePublicationTask = null;
    /**
     * Location sent as lat and lng; filled from currentPub in onCreate and replaced only through
     * setMeetingLocation.
     */
    private LatLng meetingLocation = null;
    private Category currentCategory = null;
    private ProgressDialog progressDialog;
    /**
     * One-letter type code (V, O, A or N) of the publication being saved; _old_tipo keeps the code
     * it had on load so both lists can be refreshed if it changes.
     */
    private String _tipo = "";
    private String _old_tipo = "";
    /**
     * Path of the chosen PDF; an empty string means no attachment, and uploadFile then skips the
     * file upload.
     */
    private String selectedFilePath = "";

    SessionManager session;
    private User usuario = new User();

    /**
     * Request code passed with the file chooser and matched in onActivityResult to recognise its
     * result.
     */
    private static final int PICK_FILE_REQUEST = 11;

    /**
     * Refreshes the category list after filterCategory has changed the shared categories list,
     * once the category response has created adapterCategory.
     */
    private Runnable runnable = new Runnable(){
        public void run() {
            if (adapterCategory != null) adapterCategory.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set before ButterKnife.bind so the @BindView fields can find their views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_publication);
        ButterKnife.bind(this);

        unomas = (UNOMAS)getApplication();
        // Publishes this instance on the shared application object, where other code holding that
        // object can reach public methods such as setMeetingLocation and setCategory, until it is
        // destroyed.
        unomas.editPublicationActivity = this;

        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        // Session values are read by key; the auth token stored here is sent as "token" with every
        // request on this screen.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setAvatar(user.get("avatar"));

        Country pais = new Country();
        pais.setIso(user.get("country_iso"));
        // The currency label shows the session's country ISO code.
        _moneda.setText(pais.getIso());

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // Copies the publication's coordinates into a new LatLng, so the saved location starts out
        // equal to the stored one.
        meetingLocation = new LatLng();
        meetingLocation.setLatitude(unomas.currentPub.getLat());
        meetingLocation.setLongitude(unomas.currentPub.getLng());

        String lat = String.valueOf(unomas.currentPub.getLat());
        String lng = String.valueOf(unomas.currentPub.getLng());
        // Shortens each coordinate to 10 characters for the button label; for example
        // "-78.46783123" becomes "-78.467831". A shorter string such as "-0.1807" makes substring
        // throw, and the empty catch keeps it whole.
        try { lat = lat.substring(0,10); } catch (Exception e) { }
        try { lng = lng.substring(0,10); } catch (Exception e) { }
        _locateBtn.setText(getResources().getString(R.string.latitud) + ": " + lat + "    " + getResources().getString(R.string.longitud) + ": " + lng);

        // Opens the map screen seeded with the current coordinates; no result is read back here,
        // so a new location arrives only through setMeetingLocation.
        _locateBtn.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), MeetingLocationActivity.class);
            intent.putExtra("activity", "EditPublicationActivity");
            intent.putExtra("lat", meetingLocation.getLatitude());
            intent.putExtra("lng", meetingLocation.getLongitude());
            startActivity(intent);
        });

        // Below API 19 the attach button is hidden, which leaves selectedFilePath empty and makes
        // uploadFile go straight to subir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) _attachBtn.setVisibility(View.GONE);
        _attachBtn.setOnClickListener(view -> showFileChooser());

        _tipo = unomas.currentPub.getType();
        currentCategory = unomas.currentPub.getCategory();
        // Remembers the type the publication had on load so saved_successfully can also reload the
        // list it is leaving.
        _old_tipo = _tipo;

        // Turns the stored type code into its label; a code other than V, O, A or N leaves the
        // button text unchanged.
        if (unomas.currentPub.getType().equals("V"))
            _typeBtn.setText(getResources().getString(R.string.se_vende));
        else if (unomas.currentPub.getType().equals("O"))
            _typeBtn.setText(getResources().getString(R.string.se_ofrece));
        else if (unomas.currentPub.getType().equals("A"))
            _typeBtn.setText(getResources().getString(R.string.se_arrienda));
        else if (unomas.currentPub.getType().equals("N"))
            _typeBtn.setText(getResources().getString(R.string.se_necesita));

        _categoryBtn.setText(unomas.currentPub.getCategory().getName());
        _titleText.setText(unomas.currentPub.getTitle());
        _descriptionText.setText(unomas.currentPub.getDescription());
        _valueText.setText(String.valueOf(unomas.currentPub.getValue()));

        // Stored images are shown with URL thumbnails only and never added to images, so saving
        // does not upload them again.
        for (Image image: unomas.currentPub.getImages()) {
            appendUrlPicture(image);
        }

        _update_btn.setOnClickListener(view -> guardar());
    }

    @Override
    protected void onDestroy() {
        if (unomas.editPublicationActivity == this) unomas.editPublicationActivity = null;
        super.onDestroy();
    }

    /**
     * Lets the user choose a type from R.array.publication_types and maps the chosen label back to
     * its code.
     */
    @OnClick(R.id.type)
    public void selectPublicationType() {
        new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_a_type))
            .items(R.array.publication_types)
            .itemsCallback((dialog, view, i, text) -> {
                // The match uses the same string resources as onCreate, so label and code stay in
                // step; a label matching none keeps the previous _tipo.
                if (text.equals(getResources().getString(R.string.se_vende)))
                    _tipo = "V";
                else if (text.equals(getResources().getString(R.string.se_arrienda)))
                    _tipo = "A";
                else if (text.equals(getResources().getString(R.string.se_ofrece)))
                    _tipo = "O";
                else if (text.equals(getResources().getString(R.string.se_necesita)))
                    _tipo = "N";

                _typeBtn.setText(text);
                // Categories are fetched per type, so a type change clears the category; validate
                // then refuses to save until a new category is chosen.
                currentCategory = null;
                _categoryBtn.setText(getResources().getString(R.string.select_a_category));
            }).negativeText(getResources().getString(R.string.cancel))
            .show();
    }

    /**
     * Opens the category dialog. The user either taps a server category or types a new name and
     * presses the add button, and the list is fetched while the dialog is showing.
     */
    @OnClick(R.id.category)
    public void selectCategory() {
        // autoDismiss(false) keeps the dialog open when the add button fails validation, so each
        // handler must dismiss the dialog itself.
        category_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_a_category))
            .customView(R.layout.content_category, true)
            .autoDismiss(false)
            .positiveText(R.string.add)
            .onPositive(((dialog, which) -> {
                EditText editText = (EditText) dialog.findViewById(R.id.name);
                // Typed names are upper-cased and trimmed before checks; for example " casas "
                // becomes "CASAS", and names longer than 30 characters are refused.
                String name = editText.getText().toString().toUpperCase().trim();
                if (name.isEmpty())
                    editText.setError(getResources().getString(R.string.error_field_required));
                else if (name.length() > 30)
                    editText.setError(getResources().getString(R.string.text_max_30));
                else {
                    // A typed category gets only a name, with no id; the update request uses only
                    // the category name anyway.
                    currentCategory = new Category();
                    currentCategory.setName(name);
                    _categoryBtn.setText(name);
                    dialog.dismiss();
                }

            })).negativeText(R.string.close)
            .onNegative((dialog, which) -> { dialog.dismiss(); }).build();

        EditText name = (EditText) category_dialog.findViewById(R.id.name);
        // Every keystroke in the name field filters the list, so typing narrows the choices and
        // supplies the name for a new category.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) { filterCategory(String.valueOf(cs)); }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

            @Override
            public void afterTextChanged(Editable arg0) { }
        });


        final ListView categoryList = (ListView) category_dialog.findViewById(R.id.list_categories);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // Uses POST with the token and the current type so the server returns categories for that
        // type only.
        String url = this.host+"categories";
        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {

                // Every top-level value is read with getString, which gives nested arrays back as
                // JSON text; this is why "categories" is parsed again as a JSONArray below.
                JSONObject object = new JSONObject(response);
                Iterator<?> iterator = object.keys();
                Map<String, String> result = new HashMap<String, String>();

                while( iterator.hasNext() ){
                    String key = (String)iterator.next();
                    String value = object.getString(key);
                    result.put(key, value);
                }

                if ("OK".equals(result.get("status"))) {
                    // Clears the list before refilling it, so opening the dialog again replaces
                    // the old entries instead of adding duplicates.
                    categories.clear();
                    JSONArray categories_array = new JSONArray(result.get("categories"));
                    for (int i = 0; i < categories_array.length(); i++) {
                        JSONObject category_object = categories_array.getJSONObject(i);
                        Iterator<?> category_keys = category_object.keys();
                        Map<String, String> category_hash = new HashMap<String, String>();

                        while (category_keys.hasNext()) {
                            String key = (String) category_keys.next();
                            String value = category_object.getString(key);
                            category_hash.put(key, value);
                        }

                        Category category = new Category();
                        category.setId(category_hash.get("id"));
                        category.setType(category_hash.get("type"));
                        category.setSlug(category_hash.get("slug"));
                        category.setName(category_hash.get("name"));
                        categories.add(category);
                    }
                    // The backup copy is taken only after the full list is built, so filtering
                    // always works on the complete server result.
                    categories_bkp.clear();
                    categories_bkp.addAll(categories);
                    // The adapter holds categories by reference, so later changes from
                    // filterCategory show after notifyDataSetChanged.
                    adapterCategory = new CategoriesListAdapter(getApplicationContext(), categories);
                    categoryList.setAdapter(adapterCategory);
                } else
                    ShowMessage.danger(result.get("error"), findViewById(android.R.id.content));

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content))) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("type", _tipo);

                // Log without the auth token
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Zero retries means Volley does not resend the request after a failure or timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);

        category_dialog.show();
    }

    /**
     * Rebuilds categories from categories_bkp as a case-insensitive substring match. For example,
     * "cas" keeps "CASAS" and drops "AUTOS", and an empty query restores every entry. The refresh
     * runs at once.
     */
    public void filterCategory(String query) {
        query = query.toLowerCase();

        categories.clear();
        if (query.length() == 0) {
            categories.addAll(categories_bkp);
            runnable.run();
        }else{
            for (int i = 0; i < categories_bkp.size(); i++) {
                if (categories_bkp.get(i).getName().toLowerCase().contains(query))
                    categories.add(categories_bkp.get(i));
            }
            runnable.run();
        }
    }


    @OnClick(R.id.addImage)
    public void showAddFotoDialog () {
        MaterialDialog mat_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) mat_dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(view -> {
            mat_dialog.dismiss();
            // The second PickerBuilder argument selects the source: 1 for the camera button, 0 for
            // the gallery button.
            new PickerBuilder(EditPublicationActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> appendPicture(imageUri))
                    .setImageName("unomas")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton gallery = (ImageButton) mat_dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            mat_dialog.dismiss();
            new PickerBuilder(EditPublicationActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> appendPicture(imageUri))
                    .setImageName("unomas")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        mat_dialog.show();
    }

    /**
     * Adds a thumbnail for a newly picked photo and queues its local file path for upload. The Uri
     * is stored as the view's tag, which the click, long-click and removePicture all use to find
     * it again.
     */
    public void appendPicture (Uri targetUri) {
        ImageView image = new ImageView(this);
        Resources r = getResources();
        // Converts dp to pixels for this screen's density; at density 2.0, 60 dp gives 120 px and
        // 5 dp gives 10 px. These values then replace the 60 passed to the constructor.
        float _60px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float _5px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
        params.width = (int)_60px;
        params.height = (int)_60px;
        params.topMargin = (int)_5px;
        params.rightMargin = (int)_5px;
        image.setTag(targetUri);
        image.setLayoutParams(params);

        // Tapping a thumbnail loads it again into the same view, which gives another try after the
        // error placeholder.
        image.setOnClickListener((view) -> {
            Uri u = (Uri) view.getTag();
            Picasso.get()
                    .load(u)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(image);
        });

        // A long press asks before removing the thumbnail; returning false leaves the event
        // unconsumed.
        image.setOnLongClickListener((view) -> {
            removePicture((Uri) view.getTag());
            return false;
        });

        // RGB_565 uses 2 bytes per pixel instead of 4. fit() scales the image down to the 60 dp
        // view, and Picasso needs that sizing for centerCrop.
        Picasso.get()
                .load(targetUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(image);

        linearLayout.addView(image);

        // The content Uri is turned into a file path because uploadImage later opens the photo as
        // a File.
        String path= FilePath.getPath(this, targetUri);
        images.add(path);
    }

    /**
     * After confirmation, finds the thumbnail by its Uri tag and removes it from the strip and its
     * path from the photos to upload; nothing is sent to the server.
     */
    public void removePicture (Uri targetUri) {
        MaterialDialog mat_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    ImageView imageview_object = (ImageView) linearLayout.findViewWithTag(targetUri);
                    images.remove(FilePath.getPath(this, targetUri));
                    linearLayout.removeView(imageview_object);
                }).show();
    }

    /**
     * Adds a thumbnail for an image already stored with the publication. Its Image object is the
     * view's tag, which deleteImage later uses to find and remove the view.
     */
    public void appendUrlPicture (Image targetImage) {
        ImageView image = new ImageView(this);
        Resources r = getResources();
        float _60px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float _5px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
        params.width = (int)_60px;
        params.height = (int)_60px;
        params.topMargin = (int)_5px;
        params.rightMargin = (int)_5px;
        image.setTag(targetImage);
        image.setLayoutParams(params);

        image.setOnClickListener((view) -> {
            Image storageImage = (Image) view.getTag();
            Picasso.get()
                    .load(s3Url+"/images/"+storageImage.getFilename())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .into(image);
        });

        // A long press on a stored image leads to a server delete instead of a local-only removal.
        image.setOnLongClickListener((view) -> {
            removeUrlPicture((Image) view.getTag());
            return false;
        });

        Picasso.get()
                .load(s3Url+"/images/"+targetImage.getFilename())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .into(image);

        linearLayout.addView(image);
    }

    /**
     * Asks for confirmation, then passes the stored image to deleteImage; the thumbnail stays
     * until the server confirms the delete.
     */
    public void removeUrlPicture(Image targetImage) {
        MaterialDialog mat_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    deleteImage(targetImage);
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button simply closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the system for one PDF through a chooser; the result comes back in onActivityResult
     * under PICK_FILE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.attach_pdf)), PICK_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST) {
            // A null intent means the chooser was closed without a choice, so the earlier
            // selection is kept.
            if(data == null) return;
            try{
                String path = FilePath.getPath(this, data.getData());
                // Only a resolved path ending in ".pdf" in any letter case is kept;
                // for example "/sdcard/doc.PDF" passes and "/sdcard/doc.txt" shows the cant_upload
                // message and leaves the earlier selection.
                if (path == null || path.equals("") || !path.toLowerCase().endsWith(".pdf"))
                    ShowMessage.danger(getResources().getString(R.string.cant_upload), findViewById(android.R.id.content));
                else {
                    selectedFilePath = path;
                    _attachBtn.setText(selectedFilePath);
                }
            } catch (Exception e) {
                ShowMessage.danger(e.getMessage(), findViewById(android.R.id.content));
            }
        }
    }

    /**
     * Public setter that replaces the chosen category and its button label from outside the dialog
     * flow.
     */
    public void setCategory(Category category) {
        currentCategory = category;
        _categoryBtn.setText(category.getName());
    }

    /**
     * Public setter for a new meeting point; it stores the LatLng and redraws the label with the
     * same 10-character trimming as onCreate.
     */
    public void setMeetingLocation(LatLng latLng) {
        meetingLocation = latLng;
        String lat = String.valueOf(latLng.getLatitude());
        String lng = String.valueOf(latLng.getLongitude());

        try { lat = lat.substring(0,10); } catch (Exception e) { }
        try { lng = lng.substring(0,10); } catch (Exception e) { }

        _locateBtn.setText(getResources().getString(R.string.latitud) + ": " + lat + "    " + getResources().getString(R.string.longitud) + ": " + lng);
    }

    /**
     * Checks every rule without stopping at the first failure, so all missing fields are flagged
     * in one pass.
     */
    public boolean validate() {
        boolean valid = true;

        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        // Clears old field errors first so a field that is now filled loses its earlier error
        // mark.
        _titleText.setError(null);
        _descriptionText.setError(null);

        if (currentCategory == null) {
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.select_a_category), findViewById(android.R.id.content));
        }

        if (title.isEmpty()) {
            valid = false;
            _titleText.setError(getString(R.string.error_field_required));
        }

        if (description.isEmpty()) {
            valid = false;
            _descriptionText.setError(getString(R.string.error_field_required));
        }

        if (meetingLocation == null) {
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.your_location_is_required), findViewById(android.R.id.content));
        }

        return valid;
    }

    /**
     * Starts the save chain: photos first, then the PDF, then the update request. Skipping
     * straight to uploadFile when there are no new photos avoids showing an empty upload dialog.
     */
    private void guardar() {
        if (!validate()) { return; }
        if (images.size() > 0) {
            showProgress(getResources().getString(R.string.uploading_photos));
            // Starts again at the first queued photo, so a retry after a failed upload sends
            // every photo once; uploadImage moves index forward after each accepted upload.
            index = 0;
            pics.clear();
            uploadImage();
        } else
            uploadFile();
    }

    /**
     * Reloads the list fragment for the saved type. If the type changed, it also reloads the old
     * type's list. For example, old V and new A reload seArrienda, then seVende.
     */
    private void saved_successfully() {
        if (_tipo.equals("V")) {
            if (unomas.seVendeFragment != null) unomas.seVendeFragment.reload();
        }else if (_tipo.equals("A")) {
            if (unomas.seArriendaFragment != null) unomas.seArriendaFragment.reload();
        }else if (_tipo.equals("O")) {
            if (unomas.seOfreceFragment != null) unomas.seOfreceFragment.reload();
        }else if (_tipo.equals("N")) {
            if (unomas.seNecesitaFragment != null) unomas.seNecesitaFragment.reload();
        }

        if (!_old_tipo.equals(_tipo)) {
            if (_old_tipo.equals("V")) {
                if (unomas.seVendeFragment != null) unomas.seVendeFragment.reload();
            }else if (_old_tipo.equals("A")) {
                if (unomas.seArriendaFragment != null) unomas.seArriendaFragment.reload();
            }else if (_old_tipo.equals("O")) {
                if (unomas.seOfreceFragment != null) unomas.seOfreceFragment.reload();
            }else if (_old_tipo.equals("N")) {
                if (unomas.seNecesitaFragment != null) unomas.seNecesitaFragment.reload();
            }
        }
    }

    /**
     * Uploads queued photos one per request. A photo counts as done when its server filename is
     * added to pics, and the method calls itself until pics is as long as images. For example,
     * with 3 photos it sends 3 requests and then calls uploadFile. Any failure dismisses the
     * progress dialog and stops the chain.
     */
    public void uploadImage() {
        if (pics.size() < images.size()) {
            String url = this.host+"uploads/image";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject object = new JSONObject(response);
                    Iterator<?> iterator = object.keys();
                    Map<String, String> result = new HashMap<String, String>();

                    while( iterator.hasNext() ){
                        String key = (String)iterator.next();
                        String value = object.getString(key);
                        result.put(key, value);
                    }

                    if ("OK".equals(result.get("status"))) {
                        // Records the server filename and advances index before the next call, so
                        // the next getParams reads the following photo.
                        pics.add(result.get("filename"));
                        index++;
                        uploadImage();
                    } else {
                        progressDialog.dismiss();
                        ShowMessage.danger(result.get("error"), findViewById(android.R.id.content));
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            }, error -> {
                progressDialog.dismiss();
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The photo is read at send time from images[index] and sent Base64-encoded as
                    // a form field along with its name and content type.
                    File file = new File(images.get(index));
                    Uri file_uri = Uri.fromFile(file);

                    params.put("token", usuario.getAuthToken());
                    params.put("image", Utils.getStringImage(file_uri));
                    params.put("filename", file.getName());
                    params.put("content-type", Utils.getContentType(file));
                    params.put("type", "pub");

                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
        } else {
            // All photos are uploaded; the photo dialog closes before uploadFile opens its own.
            progressDialog.dismiss();
            uploadFile();
        }
    }

    /**
     * Sends the chosen PDF, if any, and passes the server's filename to subir; with no PDF, subir
     * gets an empty string.
     */
    public void uploadFile() {
        if (selectedFilePath.equals(""))
            subir("");
        else {
            showProgress(getResources().getString(R.string.uploading_file));
            String url = this.host + "uploads/file";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // The file dialog is dismissed before parsing because subir opens a new "saving"
                // dialog on success.
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    Iterator<?> iterator = object.keys();
                    Map<String, String> result = new HashMap<String, String>();

                    while( iterator.hasNext() ){
                        String key = (String)iterator.next();
                        String value = object.getString(key);
                        result.put(key, value);
                    }

                    if ("OK".equals(result.get("status"))) {
                        subir(result.get("filename"));
                    } else {
                        ShowMessage.danger(String.valueOf(result.get("error")), findViewById(android.R.id.content));
                    }

                } catch (JSONException e) {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            }, error -> {
                progressDialog.dismiss();
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    final File file = new File(selectedFilePath);
                    try {
                        params.put("token", usuario.getAuthToken());
                        params.put("file", Utils.convertFileToBase64String(file));
                        params.put("filename", file.getName());
                        params.put("type", Utils.getContentType(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        throw new AuthFailureError(e.getMessage());
                    }
                    // Log without the auth token
                    Map<String, String> logged = new HashMap<String, String>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
        }
    }

    /**
     * Reads the current form text and starts the background update with the given PDF filename,
     * showing the saving dialog until the task ends.
     */
    public void subir (String path_pdf) {
        showProgress(getResources().getString(R.string.saving));
        String title = _titleText.getText().toString().trim();
        String value = _valueText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();
        updatePublicationTask = new UpdatePublicationTask(title, description, value, path_pdf);
        updatePublicationTask.execute((Void) null);
    }

    /**
     * Creates a new non-cancelable dialog each time and stores it in the shared field; whichever
     * stage runs next must dismiss this instance before showing another.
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
     * Sends the final update off the main thread and returns true only when the server answers
     * HTTP 200 with status "OK"; error holds the message shown on failure.
     */
    private class UpdatePublicationTask extends AsyncTask<Void, Void, Boolean> {
        private String title;
        private String description;
        private String value;
        private String fileUrl;
        private String error;

        UpdatePublicationTask (String title, String description, String value, String fileUrl) {
            this.title = title.trim();
            this.description = description.trim();
            this.value = value.trim();
            this.fileUrl = fileUrl;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // error starts out empty from the constructor, so this check passes on a first run.
            if (!error.equals(""))
                return false;

            HttpClient httpClient = null;
            try {
                JSONArray imagenes = new JSONArray();
                // Only filenames returned by this session's uploads go into "images".
                for(String img : pics)
                    imagenes.put(img);

                JSONObject requestObject = new JSONObject();
                requestObject.put("token", usuario.getAuthToken());
                requestObject.put("pub_id", unomas.currentPub.getId());
                requestObject.put("category", currentCategory.getName());
                requestObject.put("type", _tipo);
                requestObject.put("title", title);
                requestObject.put("description", description);
                requestObject.put("value", value);
                requestObject.put("images", imagenes);
                requestObject.put("lat", meetingLocation.getLatitude());
                requestObject.put("lng", meetingLocation.getLongitude());
                requestObject.put("pdf", fileUrl);

                // A blocking Apache HttpClient call is used here, which is possible because
                // doInBackground runs off the main thread.
                httpClient = HttpClientBuilder.create().build();
                String url = host+"publications/update";
                Log.e("URL", url);
                // Log without the auth token
                JSONObject logged = new JSONObject(requestObject.toString());
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                HttpPost request = new HttpPost(url);
                StringEntity entity = new StringEntity(requestObject.toString(), "UTF-8");

                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200 is treated as a connection error without reading the
                // body.
                if(statusCode == 200){
                    String httpResponse = EntityUtils.toString(response.getEntity());
                    JSONObject responseObject = new JSONObject(httpResponse);

                    Iterator<?> iterator = responseObject.keys();
                    Map<String, String> result = new HashMap<String, String>();

                    while( iterator.hasNext() ){
                        String key = (String)iterator.next();
                        String value = responseObject.getString(key);
                        result.put(key, value);
                    }

                    if ("OK".equals(result.get("status"))) {
                        return true;
                    }
                    else {
                        error = result.get("error");
                        return false;
                    }
                }else
                    error = getResources().getString(R.string.conection_error);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
                error = getResources().getString(R.string.error_conexion);
            } finally {
                HttpClientUtils.closeQuietly(httpClient);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            updatePublicationTask = null;
            progressDialog.dismiss();

            if (success) {
                if (unomas.pubFragment != null) unomas.pubFragment.changeTab(_tipo);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                saved_successfully();
                finish();
            } else {
                ShowMessage.danger(error, findViewById(android.R.id.content));
            }
        }

        @Override
        protected void onCancelled() {
            updatePublicationTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the server to remove one stored image from this publication, identified by its
     * filename. The thumbnail is removed only after an "OK" reply, found again through its Image
     * tag.
     */
    public void deleteImage(Image image) {
        showProgress(getResources().getString(R.string.pulling_photo));
        String url = this.host+"publications/photos/delete";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject object = new JSONObject(response);
                Iterator<?> iterator = object.keys();
                Map<String, String> result = new HashMap<String, String>();

                while( iterator.hasNext() ){
                    String key = (String)iterator.next();
                    String value = object.getString(key);
                    result.put(key, value);
                }

                if ("OK".equals(result.get("status"))) {
                    ImageView imageview_object = (ImageView) linearLayout.findViewWithTag(image);
                    linearLayout.removeView(imageview_object);
                } else
                    Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();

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
                params.put("pub_id", unomas.currentPub.getId());
                params.put("filename", image.getFilename());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * List adapter for the category dialog. It reads the shared categories list by reference, and
     * tapping a row selects that category and closes the dialog.
     */
    private class CategoriesListAdapter extends BaseAdapter {
        private ArrayList<Category> listData;

        private LayoutInflater layoutInflater;

        private CategoriesListAdapter(Context context, ArrayList<Category> categoriesList) {
            this.listData = categoriesList;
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
            // Row position is used as the id because server categories are not given a numeric id
            // here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles row views: a new row inflates the layout once and keeps its TextView in a
            // ViewHolder tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // The holder's category is rebound on every call, so a recycled row always refers to
            // the category now shown at its position.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // The listener reads the category from the holder at tap time instead of capturing
            // position, so the choice stays correct after filtering or recycling.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                currentCategory = holder1.category;
                _categoryBtn.setText(holder1.category.getName());
                category_dialog.dismiss();
            });
            return convertView;
        }

        /**
         * Per-row cache of the name view and the category currently bound to that row.
         */
        class ViewHolder {
            TextView name;
            Category category;
        }
    }
}
