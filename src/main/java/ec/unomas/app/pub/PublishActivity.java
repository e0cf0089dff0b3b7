/*
 * Runs the screen where a signed-in user writes and publishes a listing, which holds a type code,
 * a category, a title, a description, a value, optional photos, an optional PDF and a meeting
 * point. The user's identity comes from the SessionManager. The meeting point comes either from
 * the first location fix or from a later call to setMeetingLocation. Saving follows a fixed chain:
 * validate, then upload the photos one at a time and collect the server's file names in pics, then
 * upload the PDF, then subir starts PublishTask, which posts everything as JSON and on success
 * reloads the matching list and closes the screen. Each step that talks to the server shows its
 * own progress dialog, so the step before it must dismiss the shared dialog before the next one
 * opens.
 */
package ec.unomas.app.pub;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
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

public class PublishActivity extends AppCompatActivity {
    private static final String TAG = "PUBLISH";
    /**
     * Request code for the PDF chooser started by showFileChooser; onActivityResult acts only on
     * this code.
     */
    private static final int PICK_FILE_REQUEST = 11;

    /**
     * Updates are requested at most every 1000 ms with a minimum distance of 0 metres, so any fix
     * is delivered; the first fix stops the updates anyway.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;

    @BindView(R.id.attach)              Button _attachBtn;
    @BindView(R.id.moneda)           TextView _moneda;
    @BindView(R.id.value)           EditText _valueText;
    @BindView(R.id.category)          Button _categoryBtn;
    @BindView(R.id.type)              Button _typeBtn;
    @BindView(R.id.title)           EditText _titleText;
    @BindView(R.id.locate)            Button _locateBtn;
    @BindView(R.id.description_txt)  EditText _descriptionText;
    @BindView(R.id.save_btn)          Button _save_btn;

    private FragmentManager fm;
    private LinearLayout linearLayout;

    private Handler handler = new Handler();

    private MaterialDialog category_dialog;
    private CategoriesListAdapter adapterCategory;
    /**
     * categories is the list the adapter actually shows and is filtered in place. categories_bkp
     * keeps the full list from the last server response, so each filter can start over from it.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private ArrayList<Category> categories_bkp = new ArrayList<>();
    /**
     * images holds the local file paths of the added photos in the order their thumbnails were
     * added. pics receives the file names the server returns, one per uploaded photo, and
     * uploadImage compares the two sizes to know when it is done.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> pics = new ArrayList<>();

    /**
     * Set while a publish request runs; cleared again in onPostExecute or onCancelled.
     */
    private PublishTask publishTask = null;
    /**
     * Meeting point sent with the publication; validate refuses to save while it is null.
     */
    private LatLng meetingLocation = null;
    private Boolean is_gps_active = false;
    private Category currentCategory = null;
    /**
     * _tipo is a one-letter type code, V, A, O or N, chosen in selectPublicationType. It drives
     * the category request, the publish body, the tab switched to and the list reloaded
     * afterwards.
     */
    private String _tipo = "V", host, s3Url;
    /**
     * Path of the attached PDF, or the empty string for no attachment; uploadFile skips the file
     * upload when it is empty.
     */
    private String selectedFilePath = "";
    private Location lastLocation;
    private LocationManager mLocationManager = null;
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    private User usuario = new User();
    SessionManager session;

    /**
     * Builds the user from values stored in the session, shows the country ISO code next to the
     * value field and wires the buttons. It also asks for location permission so that a first fix
     * can fill the meeting point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        ButterKnife.bind(this);

        unomas = (UNOMAS)getApplication();
        // The application object holds this activity so other screens can call back into it, for
        // example setMeetingLocation and setCategory, until it is destroyed.
        unomas.publishActivity = this;

        // Endpoint paths such as categories and uploads/image are appended directly to this base.
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setAvatar(user.get("avatar"));

        Country country = new Country();
        country.setIso(user.get("country_iso"));
        _moneda.setText(country.getIso());

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // The map screen opens on the chosen point if there is one, otherwise on the latitude and
        // longitude saved in the session.
        _locateBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), MeetingLocationActivity.class);
            intent.putExtra("activity", "PublishActivity");
            if (meetingLocation != null) {
                intent.putExtra("lat", meetingLocation.getLatitude());
                intent.putExtra("lng", meetingLocation.getLongitude());
            } else {
                intent.putExtra("lat", session.getLat());
                intent.putExtra("lng", session.getLng()
                );
            }
            startActivity(intent);
        });

        // Starts location updates right away when permission is already held; otherwise they start
        // from onRequestPermissionsResult once the user grants it.
        requestGPSPermission();

        // Below API 19 the attach button is hidden, so no PDF can be chosen and selectedFilePath
        // stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            _attachBtn.setVisibility(View.GONE);
        }

        _attachBtn.setOnClickListener(v -> showFileChooser());
        _save_btn.setOnClickListener(v -> publicar());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Removes the location listeners before the activity goes away. The application reference is
     * cleared only if it still points here, so a newer instance that registered itself keeps its
     * entry.
     */
    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        if (unomas.publishActivity == this) unomas.publishActivity = null;
        super.onDestroy();
    }

    /**
     * Maps the picked label to its code by comparing it with four string resources. A label that
     * matches none keeps the previous code but still shows the new text. The category is reset
     * because the category list is fetched per type code.
     */
    @OnClick(R.id.type)
    public void selectPublicationType() {
        new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_a_type))
            .items(R.array.publication_types)
            .itemsCallback((dialog, itemView, position, text) -> {
                if (text.equals(getResources().getString(R.string.se_vende))) {
                    _tipo = "V";
                } else if (text.equals(getResources().getString(R.string.se_arrienda))) {
                    _tipo = "A";
                } else if (text.equals(getResources().getString(R.string.se_ofrece))) {
                    _tipo = "O";
                } else if (text.equals(getResources().getString(R.string.se_necesita))) {
                    _tipo = "N";
                }
                _typeBtn.setText(text);
                currentCategory = null;
                _categoryBtn.setText(getResources().getString(R.string.select_a_category));
            })
            .negativeText(getResources().getString(R.string.cancel))
            .show();
    }

    /**
     * Opens a dialog that lists the server's categories for the current type and also lets the
     * user type a new name. autoDismiss is off, so a failed name check keeps the dialog open with
     * the error shown.
     */
    @OnClick(R.id.category)
    public void selectCategory() {
        category_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_a_category))
            .customView(R.layout.content_category, true)
            .autoDismiss(false)
            .positiveText(R.string.add)
            .onPositive((dialog1, which) -> {
                EditText txt = (EditText) dialog1.findViewById(R.id.name);
                // A typed name is trimmed and upper-cased before the checks, so "  bikes " becomes
                // "BIKES". It must have 1 to 30 characters, and the new Category gets only a name.
                String name = txt.getText().toString().toUpperCase().trim();

                if (name.isEmpty()) {
                    txt.setError(getResources().getString(R.string.error_field_required));
                } else if (name.length() > 30) {
                    txt.setError(getResources().getString(R.string.text_max_30));
                }  else {
                    currentCategory = new Category();
                    currentCategory.setName(name);
                    _categoryBtn.setText(name);
                    dialog1.dismiss();
                }
            })
            .negativeText(R.string.close)
            .onNegative((dialog1, which) -> {
                dialog1.dismiss();
            })
            .build();

        EditText name = (EditText) category_dialog.findViewById(R.id.name);
        // Each keystroke filters the shown list by the typed text, so the same field works as both
        // the search box and the new-name input.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCategory(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        ListView list_categories = (ListView) category_dialog.findViewById(R.id.list_categories);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        final String url = host + "categories";
        Log.e("URL", url);

        // Posted with the token and the type code. Every top-level value is read as a string, so
        // the categories array arrives as JSON text and is parsed a second time below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            (String response) -> {
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keys = obj.keys();
                    Map<String, String> json = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        json.put(key, obj.getString(key));
                    }

                    String status = json.get("status");
                    if ("OK".equals(status)) {
                        categories.clear();
                        JSONArray list = new JSONArray(json.get("categories"));

                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObj = list.getJSONObject(i);
                            Iterator<String> keysObj = jsonObj.keys();
                            Map<String, String> jsonList = new HashMap<>();

                            while (keysObj.hasNext()) {
                                String keyObj = keysObj.next();
                                jsonList.put(keyObj, jsonObj.getString(keyObj));
                            }

                            Category category = new Category();
                            category.setId(jsonList.get("id"));
                            category.setType(jsonList.get("type"));
                            category.setSlug(jsonList.get("slug"));
                            category.setName(jsonList.get("name"));
                            categories.add(category);
                        }

                        // The full list is copied to the backup before the adapter is built on
                        // categories itself. Later filtering edits categories in place, and that
                        // is what the list shows.
                        categories_bkp.clear();
                        categories_bkp.addAll(categories);
                        adapterCategory = new CategoriesListAdapter(getApplicationContext(), categories);
                        list_categories.setAdapter(adapterCategory);
                    } else {
                        ShowMessage.danger(json.get("error"), findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            },
            (VolleyError error) -> {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", _tipo);
                return params;
            }
        };

        // Sends the request once with no retries; every upload on this screen uses the same
        // policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(stringRequest);

        // The dialog shows at once and its list fills in when the response arrives.
        category_dialog.show();
    }

    /**
     * Matching ignores case and looks for the text anywhere in the name; an empty filter brings
     * back the full list. The refresh runs right away.
     */
    public void filterCategory(String text){
        text = text.toLowerCase();
        categories.clear();

        if(text.length()==0){
            categories.addAll(categories_bkp);
            runnable.run();
        } else {
            for (int i=0; i < categories_bkp.size(); i++){
                if(categories_bkp.get(i).getName().toLowerCase().contains(text)){
                    categories.add(categories_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Refreshes the category adapter; it does nothing until the first category response has
     * created one.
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
     * Adapter over a list it does not copy, so edits that filterCategory makes to that list appear
     * on the next notifyDataSetChanged.
     */
    private class CategoriesListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<Category> listData;

        private CategoriesListAdapter(Context context, ArrayList<Category> listData) {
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
         * Rows reuse a ViewHolder kept in the view tag. The click handler reads the category from
         * that tag rather than from the position, so a recycled row picks the category it shows
         * now. Picking one sets it as current, shows its name on the button and closes the dialog.
         */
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

            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(view -> {
                ViewHolder _holder = (ViewHolder)view.getTag();
                currentCategory = _holder.category;
                _categoryBtn.setText(_holder.category.getName());
                category_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            Category category;
            TextView name;
        }
    }

    /**
     * Offers camera or gallery. Both run the same picker setup and pass the resulting image URI to
     * appendPicture.
     */
    @OnClick(R.id.add_picture)
    public void showAddFotoDialog() {
        final MaterialDialog material_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.add_picture_from))
            .customView(R.layout.dialog_add_foto, false)
            .negativeText(getResources().getString(R.string.cancel))
            .build();

        ImageButton camera = (ImageButton) material_dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            material_dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                .setOnImageReceivedListener(uri -> appendPicture(uri))
                .setImageName("pub")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        ImageButton gallery = (ImageButton) material_dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            material_dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(uri -> appendPicture(uri))
                .setImageName("pub")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        material_dialog.show();
    }

    /**
     * Adds a thumbnail for the picked image and records its path. Sizes are given in dp and
     * converted to pixels: at a display density of 2.0, 60 dp gives a 120 px square with 10 px
     * right and top margins, which replace the 60 passed to the constructor.
     */
    public void appendPicture(Uri uri) {
        ImageView imageView = new ImageView(this);
        Resources r = getResources();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
        layoutParams.width = (int)size;
        layoutParams.height = (int)size;
        layoutParams.rightMargin = (int)margin;
        layoutParams.topMargin = (int)margin;
        // The resolved path is stored both as the view tag and in images, and removePicture later
        // uses it to match a view to its list entry.
        String path = FilePath.getPath(this, uri);
        imageView.setTag(path);
        imageView.setLayoutParams(layoutParams);
        // A long press asks whether to remove the picture; returning false leaves the event
        // unconsumed.
        imageView.setOnLongClickListener((View v) -> {
            removePicture(v);
            return false;
        });

        Picasso.get()
            .load(uri)
            .placeholder(R.drawable.ic_timelapse_white_48dp)
            .error(R.drawable.placeholder)
            .config(Bitmap.Config.RGB_565)
            .fit()
            .centerCrop()
            .into(imageView);

        linearLayout.addView(imageView);
        images.add(path);
    }

    /**
     * Accepts the chosen file only when its resolved path ends in .pdf in any letter case, so
     * "Doc.PDF" passes. Anything else, including a path that cannot be resolved, resets the
     * attachment to none and shows an error. A cancelled chooser returns no data and changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FILE_REQUEST) {
            if (data == null) {
                return;
            }

            Uri selectedFileUri = data.getData();
            this.selectedFilePath = FilePath.getPath(this, selectedFileUri);
            if (this.selectedFilePath != null && !this.selectedFilePath.equals("") && this.selectedFilePath.toLowerCase().endsWith(".pdf")) {
                _attachBtn.setText(this.selectedFilePath);
            } else {
                this.selectedFilePath = "";
                ShowMessage.danger(getResources().getString(R.string.cant_upload), findViewById(android.R.id.content));
            }
        }
    }

    /**
     * After the user confirms, drops the list entries and the views for the picture whose path is
     * the long-pressed view's tag.
     */
    public void removePicture(final View v) {
        new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.remove_photo))
            .content(getResources().getString(R.string.confirm_delete_photo))
            .positiveText(getResources().getString(R.string.accept))
            .negativeText(getResources().getString(R.string.cancel))
            .onPositive((dialog, which) -> {
                String tag = String.valueOf(v.getTag());
                // Every entry matching the tag is removed; the loop steps back after a removal,
                // so the entry that slides into slot i is checked too.
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).equals(tag)) {
                        // The view index is the list index plus one, so thumbnails are expected to
                        // follow one leading child in the layout. The view and the list entry are
                        // removed together to keep that pairing.
                        linearLayout.removeViewAt(i + 1);
                        images.remove(i);
                        i--;
                    }
                }
            })
            .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Limits the chooser to PDF content; the result comes back through onActivityResult with
     * PICK_FILE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.attach_pdf)), PICK_FILE_REQUEST);
    }

    /**
     * Sets the category without opening the dialog and shows its name on the button. The category
     * must not be null, because its name is read.
     */
    public void setCategory(Category category) {
        currentCategory = category;
        _categoryBtn.setText(category.getName());
    }

    /**
     * Stopping updates first keeps a later fix from replacing the point that was picked on the
     * map.
     */
    public void setMeetingLocation(LatLng latlng) {
        meetingLocation = latlng;
        stopLocationUpdates();
        String l_lat;
        String l_long;
        // Coordinates are cut, not rounded, to their first ten characters, so -78.4678381234 shows
        // as -78.467838. A shorter text such as -0.18 makes substring throw, and the catch then
        // shows the value whole.
        try {
            l_lat = String.valueOf(latlng.getLatitude()).substring(0, 10);
        } catch (Exception e) {
            l_lat = String.valueOf(latlng.getLatitude());
        }
        try {
            l_long = String.valueOf(latlng.getLongitude()).substring(0, 10);
        } catch (Exception e) {
            l_long = String.valueOf(latlng.getLongitude());
        }
        this._locateBtn.setText(getResources().getString(R.string.latitud) + ": " + l_lat + "    " + getResources().getString(R.string.longitud) + ": " + l_long);
    }

    /**
     * Checks every rule rather than stopping at the first, so all problems show together, and
     * clears old field errors first. It requires a category, a non-blank title, a non-blank
     * description and a meeting point; the value is not checked.
     */
    public boolean validate() {
        boolean valid = true;

        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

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
     * Entry point of the save chain. index and pics are reset before the first image upload, so a
     * new attempt after a failed upload starts again from the first photo.
     */
    private void publicar() {
        if (!validate()) {
            return;
        }
        if (images.size() > 0) {
            showProgress(getResources().getString(R.string.uploading_photos));
            index = 0;
            pics.clear();
            uploadImage();
        } else {
            uploadFile();
        }
    }

    /**
     * Reloads only the list fragment for the current type code; a fragment the application does
     * not hold is skipped.
     */
    private void saved_successfully() {
        if (_tipo.equals("V")) {
            if (unomas.seVendeFragment != null) {
                unomas.seVendeFragment.reload();
            }
        } else if (_tipo.equals("A")) {
            if (unomas.seArriendaFragment != null) {
                unomas.seArriendaFragment.reload();
            }
        } else if (_tipo.equals("O")) {
            if (unomas.seOfreceFragment != null) {
                unomas.seOfreceFragment.reload();
            }
        } else if (_tipo.equals("N")) {
            if (unomas.seNecesitaFragment != null) {
                unomas.seNecesitaFragment.reload();
            }
        }
    }

    /**
     * Position in images of the photo being uploaded; it moves forward only when the server
     * answers OK.
     */
    private int index = 0;

    // Uploads the pending images one per request, then continues with the attached file.
    public void uploadImage() {
        // pics grows by one for each successful upload, so all photos are done once its size
        // matches images. With three photos there are three requests with index 0, 1 and 2, and
        // then the else branch runs.
        if (pics.size() < images.size()) {
            final String url = host + "uploads/image";
            RequestQueue queue = HelperUtil.getRequestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> keys = obj.keys();
                        Map<String, String> json = new HashMap<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            json.put(key, obj.getString(key));
                        }

                        String status = json.get("status");
                        if ("OK".equals(status)) {
                            // On success the returned name is stored and the method calls itself
                            // for the next photo. Any failure dismisses the dialog and ends the
                            // chain, leaving the form as it was for another try.
                            String l = json.get("filename");
                            pics.add(l);
                            index +=1;
                            uploadImage();
                        } else {
                            progressDialog.dismiss();
                            ShowMessage.danger(json.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                (VolleyError error) -> {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley sends the request, so it reads the index current
                    // at that moment. The image is sent as an encoded string together with its
                    // file name and content type.
                    File l_file = new File(images.get(index));
                    Uri l_uri = Uri.fromFile(l_file);
                    params.put("token", usuario.getAuthToken());
                    params.put("image", Utils.getStringImage(l_uri));
                    params.put("filename", l_file.getName());
                    params.put("content-type", Utils.getContentType(l_file));
                    params.put("type", "pub");
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(stringRequest);
        } else {
            // The photo dialog is dismissed before uploadFile, which may open its own.
            // showProgress replaces the shared reference, so a dialog still open at that point
            // could no longer be reached.
            progressDialog.dismiss();
            this.uploadFile();
        }
    }

    /**
     * Goes straight to subir with an empty name when no PDF is attached. Otherwise it uploads the
     * file and passes the returned file name on to subir.
     */
    public void uploadFile() {
        if (this.selectedFilePath.equals("")) {
            this.subir("");
        } else {
            showProgress(getResources().getString(R.string.uploading_file));
            final String url = this.host + "uploads/file";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    // The dialog is dismissed before parsing so that subir can open the publishing
                    // dialog in its place.
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> keys = obj.keys();
                        Map<String, String> json = new HashMap<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            json.put(key, obj.getString(key));
                        }

                        String status = json.get("status");
                        if ("OK".equals(status)) {
                            subir(json.get("filename"));
                        } else {
                            ShowMessage.danger(String.valueOf(json.get("error")), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                (VolleyError error) -> {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
                // A missing file is rethrown as AuthFailureError, the only checked exception
                // getParams may throw. It then reaches the error listener instead of a request
                // going out without the file.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    File file = new File(selectedFilePath);
                    try {
                        params.put("token", usuario.getAuthToken());
                        params.put("file", Utils.convertFileToBase64String(file));
                        params.put("filename", file.getName());
                        params.put("type", Utils.getContentType(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        throw new AuthFailureError(e.getMessage());
                    }
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(stringRequest);
        }
    }

    /**
     * Reads the form text at this moment and starts PublishTask with the uploaded PDF's name,
     * which is empty when there is none.
     */
    public void subir(String file_url) {
        showProgress(getResources().getString(R.string.publishing));

        String title = _titleText.getText().toString().trim();
        String value = _valueText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        publishTask = new PublishTask(title, description, value, file_url);
        publishTask.execute((Void) null);
    }

    /**
     * Sends the publication off the main thread and reports back on it; error holds the message
     * that onPostExecute shows on failure.
     */
    private class PublishTask extends AsyncTask<Void, Void, Boolean> {
        private String title, description, value, file_url, error;

        PublishTask(String title, String description, String value, String file_url) {
            this.title = title.trim();
            this.description = description.trim();
            this.value = value.trim();
            this.file_url = file_url;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) {
                return false;
            }

            HttpClient httpClient = null;
            try {
                // The image names collected by the uploads go in as a JSON array, in the order the
                // photos were added. The body also carries the category name, type code, form
                // text, coordinates and PDF name.
                JSONArray list = new JSONArray();
                for (String l : pics) {
                    list.put(l);
                }
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("token", usuario.getAuthToken());
                jsonBody.put("category", currentCategory.getName());
                jsonBody.put("type", _tipo);
                jsonBody.put("title", title);
                jsonBody.put("description", description);
                jsonBody.put("value", value);
                jsonBody.put("images", list);
                // Falls back to the session's stored coordinates when no meeting point is set.
                if (meetingLocation != null) {
                    jsonBody.put("lat", meetingLocation.getLatitude());
                    jsonBody.put("lng", meetingLocation.getLongitude());
                } else {
                    jsonBody.put("lat", session.getLat());
                    jsonBody.put("lng", session.getLng());
                }
                jsonBody.put("pdf", this.file_url);

                httpClient = HttpClientBuilder.create().build();
                String uri = host + "publications/store";
                Log.e("URL", uri);
                HttpPost post = new HttpPost(uri);
                StringEntity entity = new StringEntity(jsonBody.toString(), "UTF-8");
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // Only HTTP 200 is read as a reply. Any other status, or a reply whose status is
                // not OK, sets error and returns false; in the second case the server's own error
                // text is shown.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity conn_entity = response.getEntity();
                    String xml = EntityUtils.toString(conn_entity);

                    JSONObject obj = new JSONObject(xml);
                    Iterator<String> keys = obj.keys();
                    Map<String, String> json = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        json.put(key, obj.getString(key));
                    }
                    String status = json.get("status");
                    if ("OK".equals(status)) {
                        return true;
                    } else {
                        error = json.get("error");
                        return false;
                    }
                } else {
                    error = getResources().getString(R.string.conection_error);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // Any failure while building, sending or parsing the request leads to the same
                // connection message.
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } finally {
                // The client is closed on every path, including the returns inside the try.
                HttpClientUtils.closeQuietly(httpClient);
            }
        }

        /**
         * On success it switches the publications tab to the posted type, shows a toast, reloads
         * that list and closes the screen. On failure the form stays as it was, so the user can
         * press save again.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            publishTask = null;
            progressDialog.dismiss();
            if (success) {
                if (unomas.pubFragment != null) {
                    unomas.pubFragment.changeTab(_tipo);
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.published), Toast.LENGTH_SHORT).show();
                saved_successfully();
                PublishActivity.this.finish();
            } else {
                ShowMessage.danger(error, findViewById(android.R.id.content));
            }
        }

        /**
         * Clears the task reference and dismisses the publishing dialog if the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            publishTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Each call creates a new dialog and replaces the shared reference, so callers dismiss the
     * previous one first. Back presses and outside touches cannot cancel it; only the upload and
     * publish callbacks close it.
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
     * Only coarse location is requested; updates start at once when it is already granted.
     */
    private void requestGPSPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:{
                // An empty results array, as when the request is interrupted, counts as a denial
                // and only shows a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeLocationManager();
                    startLocationUpdates();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Creates the LocationManager once; later calls keep the existing one.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Listener that turns the first fix into the meeting point. Each constructor overwrites
     * lastLocation with an empty Location for its provider, so once the array below is built it
     * holds the network one.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The first fix from either provider sets the meeting point and stops all updates; a
            // point picked on the map stops them too, so no fix overwrites it.
            meetingLocation = new LatLng();
            meetingLocation.setLatitude(location.getLatitude());
            meetingLocation.setLongitude(location.getLongitude());

            String l_lat;
            String l_long;
            try {
                l_lat = String.valueOf(location.getLatitude()).substring(0, 10);
            } catch (Exception e) {
                l_lat = String.valueOf(location.getLatitude());
            }
            try {
                l_long = String.valueOf(location.getLongitude()).substring(0, 10);
            } catch (Exception e) {
                l_long = String.valueOf(location.getLongitude());
            }
            _locateBtn.setText(getResources().getString(R.string.latitud) + ": " + l_lat + "    " +
                getResources().getString(R.string.longitud) + ": " + l_long);
            _locateBtn.setEnabled(true);
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

    }

    /**
     * Index 0 listens to GPS and index 1 to the network provider; startLocationUpdates relies on
     * that order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
        new LocationListener(LocationManager.GPS_PROVIDER),
        new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Registers the network listener first and the GPS listener only if that succeeded. When
     * neither provider is on, the button asks the user to turn on location instead. It must run
     * after initializeLocationManager, since it uses the manager directly.
     */
    private void startLocationUpdates() {
        boolean network_enabled = false;

        try {
            mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
            network_enabled = true;
        } catch (Exception ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        if (network_enabled) {
            try {
                mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
            } catch (Exception ex) {
                Log.d(TAG, "gps provider does not exist " + ex.getMessage());
            }
        }

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            is_gps_active = true;
        } else {
            _locateBtn.setText(getResources().getString(R.string.activate_gps));
        }
    }

    /**
     * Does nothing before the manager exists, so onDestroy can call it even when permission was
     * never granted. A failure on one listener is only logged, and the loop goes on to the other.
     */
    private void stopLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }
}
