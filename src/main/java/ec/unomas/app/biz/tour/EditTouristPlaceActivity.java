/*
 * Edits the place held in the application object's currentPlace. onCreate fills the form, the
 * location label and the country, province and city buttons from it and shows its stored photos,
 * while the public setters write picker results back into currentPlace and the button labels. The
 * activity stores itself on the application object and clears that reference when destroyed.
 * Saving runs in a fixed order: validate, upload each newly added local photo one at a time while
 * collecting the returned filenames in pics, then post the whole place as JSON in a background
 * task. Stored photos are deleted on the server at once, separately from saving.
 */
package ec.unomas.app.biz.tour;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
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
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTouristPlaceActivity extends AppCompatActivity {
    @BindView(R.id.name) EditText _nameText;
    @BindView(R.id.description_txt) EditText _descriptionText;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.place_location_btn) Button _place_location_btn;
    @BindView(R.id.update_btn) Button _update_btn;

    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    private UpdatePlaceTask updatePlaceTask = null;
    private FragmentManager fm;
    /**
     * Local file paths of photos added on this screen, in the order they were added; only these
     * are uploaded on save.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Server filenames returned for uploaded entries of images, in the same order, so pics.size()
     * counts how many of them are already uploaded; the list survives a failed save, so a later
     * save continues from the first photo not yet uploaded.
     */
    private ArrayList<String> pics = new ArrayList<>();
    private LinearLayout linearLayout;
    /**
     * Position in images of the photo being uploaded; savePlace sets it to pics.size() and each
     * successful upload advances it together with pics.
     */
    private int index = 0;
    /**
     * Holds only the id and auth token read from the session; the token is sent with every request
     * made from this screen.
     */
    private User usuario = new User();
    SessionManager session;
    /**
     * Request paths such as "uploads/image" are concatenated directly onto host with no separator
     * added; stored photos are loaded from s3 plus "/photos/" plus the filename.
     */
    private String host,s3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tourist_place);
        ButterKnife.bind(this);
        unomas = ((UNOMAS)getApplication());
        // Publishes this instance on the application object; onDestroy removes it again.
        unomas.editTouristPlaceActivity = this;
        host = this.getString(R.string.api_url);
        s3 = this.getString(R.string.s3);
        fm = getSupportFragmentManager();

        // Session
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Places
        _nameText.setText(unomas.currentPlace.getName());
        _descriptionText.setText(unomas.currentPlace.getDescription());
        // The double's text is cut to its first 10 characters for display, e.g. -0.180654321
        // becomes "-0.1806543"; a shorter text such as "-0.18" makes substring throw, and the
        // empty catch keeps it whole.
        String lat =  String.valueOf(unomas.currentPlace.getLat());
        try { lat = lat.substring(0, 10); } catch (Exception e){}
        String lng = String.valueOf(unomas.currentPlace.getLng());
        try { lng = lng.substring(0, 10); } catch (Exception e){}
        _place_location_btn.setText(getResources().getString(R.string.latitud)+": "+lat+"    "+getResources().getString(R.string.longitud)+": "+lng);
        // Country, province and city are dereferenced directly here, so currentPlace must arrive
        // with all three set.
        _country_btn.setText(unomas.currentPlace.getCountry().getName());
        _country_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CountryFragment countryFragment = new CountryFragment();
                Bundle args = new Bundle();
                // The "activity" argument tells the picker dialog which screen opened it.
                args.putString("activity", "EditTouristPlaceActivity");
                countryFragment.setArguments(args);
                countryFragment.show(fm, "select_country");
            }
        });
        _province_btn.setText(unomas.currentPlace.getProvince().getName());
        _province_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guards the state left by setCountry, which clears province and city; the
                // province list is requested for the current country id.
                if (unomas.currentPlace.getCountry() == null) {
                    ShowMessage.info(getResources().getString(R.string.select_country_first),findViewById(android.R.id.content));
                }else {
                    ProvinceFragment provinceFragment = new ProvinceFragment();
                    Bundle args = new Bundle();
                    args.putString("activity", "EditTouristPlaceActivity");
                    args.putString("country_id", unomas.currentPlace.getCountry().getId());
                    provinceFragment.setArguments(args);
                    provinceFragment.show(fm, "select_province");
                }
            }
        });
        _city_btn.setText(unomas.currentPlace.getCity().getName());
        _city_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The city picker needs both the country and the province id, so it is refused
                // until a province is chosen again after a country change.
                if (unomas.currentPlace.getProvince() == null) {
                    ShowMessage.info(getResources().getString(R.string.select_province_first),findViewById(android.R.id.content));
                }else {
                    CityFragment cityFragment = new CityFragment();
                    Bundle args = new Bundle();
                    args.putString("activity", "EditTouristPlaceActivity");
                    args.putString("country_id", unomas.currentPlace.getCountry().getId());
                    args.putString("province_id", unomas.currentPlace.getProvince().getId());
                    cityFragment.setArguments(args);
                    cityFragment.show(fm, "select_city");
                }
            }
        });
        _place_location_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the current coordinates as extras to the map screen; a chosen point is
                // applied through the public setPlaceLocation.
                Intent activity = new Intent(getApplicationContext(), TouristPlaceLocationActivity.class);
                activity.putExtra("activity","EditTouristPlaceActivity");
                activity.putExtra("lat",unomas.currentPlace.getLat());
                activity.putExtra("lng",unomas.currentPlace.getLng());
                startActivity(activity);
            }
        });
        // Image
        linearLayout = findViewById(R.id.linearLayout);
        _update_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               savePlace();
            }
        });

        // Stored photos are shown from their URLs but never added to images, so saving does not
        // upload them again.
        for (Image img: unomas.currentPlace.getImages()){
            appendUrlPicture(img);
        }

        // Ocultar teclado
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points to this instance, so destroying an older
        // instance does not unregister a newer one that stored itself in its own onCreate.
        if (unomas.editTouristPlaceActivity == this) {
            unomas.editTouristPlaceActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Closes the screen without saving; choices already written into currentPlace by the
        // setters stay there.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A different country clears province and city, since both belong to the old country, and
     * resets their labels to the select prompts; choosing the same country id again changes
     * nothing. The current country is dereferenced, so it must be set when this is called.
     */
    public void setCountry(Country country){
        if (!unomas.currentPlace.getCountry().getId().equals(country.getId())){
            unomas.currentPlace.setCountry(country);
            unomas.currentPlace.setProvince(null);
            unomas.currentPlace.setCity(null);
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    public void setProvince(Province province){
        // The null test covers the state right after a country change; a new province id clears
        // the city, while the same id keeps it.
        if (unomas.currentPlace.getProvince() == null || !unomas.currentPlace.getProvince().getId().equals(province.getId())){
            unomas.currentPlace.setProvince(province);
            unomas.currentPlace.setCity(null);
            _province_btn.setText(province.getName());
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * Always replaces the city, since nothing below it depends on the choice.
     */
    public void setCity(City city){
        unomas.currentPlace.setCity(city);
        _city_btn.setText(city.getName());
    }

    /**
     * currentPlace keeps the full-precision coordinates; only the label is shortened, with the
     * same 10-character rule as in onCreate.
     */
    public void setPlaceLocation(LatLng latLng){
        unomas.currentPlace.setLat(latLng.getLatitude());
        unomas.currentPlace.setLng(latLng.getLongitude());
        String lat =  String.valueOf(latLng.getLatitude());
        try { lat = lat.substring(0, 10); } catch (Exception e){}
        String lng = String.valueOf(latLng.getLongitude());
        try { lng = lng.substring(0, 10); } catch (Exception e){}
        _place_location_btn.setText(getResources().getString(R.string.latitud)+": "+lat+"    "+getResources().getString(R.string.longitud)+": "+lng);
    }

    @OnClick(R.id.add_foto_btn)
    public void showAddFotoDialog() {
        // Builds a chooser with camera and gallery buttons; each button closes the chooser first
        // and then starts PickerBuilder, whose result goes to appendPicture.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton cameraBtn = dialog.getCustomView().findViewById(R.id.camera);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new PickerBuilder(EditTouristPlaceActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                appendPicture(imageUri);
                            }
                        })
                        .setImageName("place")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });
        ImageButton galleryBtn = dialog.getCustomView().findViewById(R.id.gallery);
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new PickerBuilder(EditTouristPlaceActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                appendPicture(imageUri);
                            }
                        })
                        .setImageName("place")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });
        dialog.show();
    }

    public void appendPicture(Uri imageUri){
        ImageView myImageView = new ImageView(this);
        Resources r = getResources();
        float sizeInDP = 60;
        float paddingInDP = 5;
        // The 60dp thumbnail size and 5dp margins are converted to pixels for the screen density,
        // e.g. at density 2.0 that gives 120px and 10px; the 60 passed to the LayoutParams
        // constructor is overwritten right after.
        float iconSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeInDP, r.getDisplayMetrics());
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, paddingInDP, r.getDisplayMetrics());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(60, 60);
        lparams.height = (int) iconSize;
        lparams.width = (int) iconSize;
        lparams.topMargin = (int)padding;
        lparams.rightMargin = (int)padding;
        // The resolved path is both the view's tag and the entry in images; removePicture uses it
        // to find the view and list entry again, and uploadImage opens the file from it.
        String path = FilePath.getPath(this, imageUri);
        myImageView.setTag(path);
        myImageView.setLayoutParams(lparams);
        myImageView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                removePicture(v);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Picasso loads asynchronously, showing the placeholder meanwhile and the error drawable
        // if loading fails.
        Picasso.get().load(imageUri).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(myImageView);
        linearLayout.addView(myImageView);
        images.add(path);
    }

    public void appendUrlPicture(Image foto){
        final ImageView myImageView = new ImageView(this);
        Resources r = getResources();
        float sizeInDP = 60;
        float paddingInDP = 5;
        float iconSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeInDP, r.getDisplayMetrics());
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, paddingInDP, r.getDisplayMetrics());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(60, 60);
        lparams.height = (int) iconSize;
        lparams.width = (int) iconSize;
        lparams.topMargin = (int)padding;
        lparams.rightMargin = (int)padding;
        // The tag is the Image itself; the long-click handler reads it back, and deleteImage finds
        // this view by it with findViewWithTag.
        myImageView.setTag(foto);
        myImageView.setLayoutParams(lparams);
        // A tap loads the same URL again, giving a thumbnail that failed to load another try.
        myImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Image foto = (Image) v.getTag();
                String path = s3 + "/photos/" + foto.getFilename();
                Picasso.get()
                        .load(path)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .into(myImageView);
            }
        });
        myImageView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Image foto = (Image) v.getTag();
                removeUrlPicture(foto);
                return false;
            }
        });
        Picasso.get().load(s3 + "/photos/" + foto.getFilename()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(myImageView);
        linearLayout.addView(myImageView);
    }

    /**
     * Only the accept button calls deleteImage, which removes the photo on the server straight
     * away rather than at save time.
     */
    public void removeUrlPicture(final Image foto){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteImage(foto);
                    }
                })
                .show();
    }

    /**
     * Removes a photo not yet uploaded from the layout and from images after confirmation; nothing
     * is sent to the server.
     */
    public void removePicture(final View v){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String path = String.valueOf(v.getTag());
                        // The i-- after a removal keeps the loop on the same position once later
                        // entries shift down, so every copy of the path is removed.
                        for (int i=0; i<images.size(); i++)
                            if (images.get(i).equals(path)) {
                                // Each match removes the first view still tagged with this path,
                                // so server pictures earlier in the layout are left alone.
                                linearLayout.removeView(linearLayout.findViewWithTag(path));
                                images.remove(i);
                                i--;
                            }
                    }
                })
                .show();
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all field errors show at
     * once; old errors are cleared first so fields that are now filled lose their message.
     */
    public boolean validate() {
        boolean valid = true;

        String name = _nameText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        _nameText.setError(null);
        _descriptionText.setError(null);

        if (name.isEmpty()) {
            _nameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // Equal latitude and longitude, as with 0.0 and 0.0, are treated as no location chosen.
        if (unomas.currentPlace.getLat() == unomas.currentPlace.getLng()){
            ShowMessage.danger(getResources().getString(R.string.place_location_is_required),findViewById(android.R.id.content));
            valid = false;
        }

        // The region checks are chained, so only the first missing level is reported: country,
        // then province, then city.
        if (unomas.currentPlace.getCountry() == null) {
            ShowMessage.info(getResources().getString(R.string.select_country), findViewById(android.R.id.content));
            valid = false;
        }else if (unomas.currentPlace.getProvince() == null) {
            ShowMessage.info(getResources().getString(R.string.select_province), findViewById(android.R.id.content));
            valid = false;
        }else if (unomas.currentPlace.getCity() == null) {
            ShowMessage.info(getResources().getString(R.string.select_city), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Each call creates a new dialog and overwrites progressDialog, so the previous one must be
     * dismissed first or it can no longer be reached; it ignores back and outside touches, so it
     * stays until code dismisses it.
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

    public void savePlace() {
        if (!validate()) return;
        // Uploads only when local photos exist; starting index at pics.size() skips photos already
        // uploaded by an earlier failed attempt.
        if (images.size() > 0) {
            showProgress(getResources().getString(R.string.uploading_photos));
            index = pics.size();
            uploadImage();
        }else{
            update();
        }
    }

    public void uploadImage(){
        // Each successful response calls this method again, so requests go strictly one after
        // another. Example: three photos and pics empty post images[0], images[1] and images[2] in
        // turn; then pics.size() is 3 and the else branch saves.
        if (pics.size() < images.size()) {
            String uri = host + "uploads/image";
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest sr = new StringRequest(Request.Method.POST,uri, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Every value of the response object is read as a string into a map; a
                        // "status" of OK appends the returned "filename" to pics.
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iter = jsonObject.keys();
                        Map<String, String> json = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObject.getString(key);
                            json.put(key, value);
                        }
                        String status = json.get("status");
                        if ("OK".equals(status)){
                            pics.add(json.get("filename"));
                            index++;
                            uploadImage();
                        } else {
                            // A server-reported failure or an unreadable response stops the chain;
                            // pics keeps what was uploaded so far.
                            progressDialog.dismiss();
                            ShowMessage.danger(json.get("error"),findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
                }
            }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Create Map to send with POST
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley builds the request body and reads images at
                    // index, which onResponse advances only after the previous upload succeeded.
                    File file = new File(images.get(index));
                    Uri fileURI = Uri.fromFile(file);
                    // The file's content is sent as a form field together with the local file name
                    // and its content type, tagged with type "place".
                    String imgPath = Utils.getStringImage(fileURI);
                    params.put("token", usuario.getAuthToken());
                    params.put("image", imgPath);
                    params.put("filename", file.getName());
                    String content_type = Utils.getContentType(file);
                    params.put("content-type", content_type);
                    params.put("type", "place");
                    return params;
                }
            };
            // No retries, so each photo is posted once per save attempt.
            sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(sr);
        } else {
            // The upload dialog is dismissed before update shows its own, because showProgress
            // replaces the reference.
            progressDialog.dismiss();
            update();
        }
    }

    /**
     * Starts the background save; updatePlaceTask holds the running task until onPostExecute or
     * onCancelled clears it.
     */
    public void update() {
        showProgress(getResources().getString(R.string.updating));
        String name = _nameText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();
        updatePlaceTask = new UpdatePlaceTask(name,description);
        updatePlaceTask.execute((Void) null);
    }

    // Guardado exitoso
    private void saved_successfully(){
        // Reloads the list screen if one is registered on the application object, so it shows the
        // edited place.
        if (unomas.touristPlacesFragment != null) unomas.touristPlacesFragment.reload();
    }

    /**
     * Posts the place as JSON with a blocking HTTP client inside doInBackground, off the main
     * thread; the outcome and the error text reach the UI in onPostExecute.
     */
    private class UpdatePlaceTask extends AsyncTask<Void, Void, Boolean> {

        private String name;
        private String description;
        private String error;

        UpdatePlaceTask(String n, String d) {
            name = n.trim();
            description = d.trim();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;
            HttpClient httpclient = null;
            try {
                JSONArray postparams = new JSONArray();
                // Only filenames uploaded during this screen's saves go into "images"; stored
                // photos are not resent.
                for(String image : pics) {
                    postparams.put(image);
                }
                //envia json
                JSONObject json = new JSONObject();
                json.put("token",usuario.getAuthToken());
                json.put("place_id",unomas.currentPlace.getId());
                // validate has already required country, province and city, so these three ids are
                // read directly.
                json.put("country_id",unomas.currentPlace.getCountry().getId());
                json.put("province_id",unomas.currentPlace.getProvince().getId());
                json.put("city_id",unomas.currentPlace.getCity().getId());
                json.put("name", name);
                json.put("description", description);
                json.put("images" ,postparams);
                // Coordinates are sent as the full text of the doubles, unlike the shortened
                // label.
                json.put("lat", String.valueOf(unomas.currentPlace.getLat()));
                json.put("lng", String.valueOf(unomas.currentPlace.getLng()));

                httpclient = HttpClientBuilder.create().build();
                // The business id from unomas.myBiz is part of the update path.
                String uri = host + "tourism/"+unomas.myBiz.getId()+"/update";
                Log.e("URL",uri);
                HttpPost httppost = new HttpPost(uri);
                StringEntity se = new StringEntity(json.toString(),"UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);
                // Success needs both HTTP 200 and a "status" of OK in the body; any other status
                // code gives the generic connection message, while a body without OK gives the
                // server's "error" text.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonstring = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(jsonstring);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> jsonObj = new HashMap();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);
                        jsonObj.put(key, value);
                    }
                    if ("OK".equals(jsonObj.get("status"))) {
                        return true;
                    } else {
                        error = jsonObj.get("error");
                        return false;
                    }
                }else{
                    error = getResources().getString(R.string.conection_error);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // Every encoding, protocol, I/O or JSON failure maps to the same connection
                // message.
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
                // Runs on every exit path, including the early returns inside the try.
                HttpClientUtils.closeQuietly(httpclient);
            }
        }

        /**
         * Runs on the main thread: success shows a toast, reloads the list and finishes; failure
         * keeps the screen open with the error and the collected pics, so saving again skips
         * photos already uploaded.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            updatePlaceTask = null;
            progressDialog.dismiss();
            if (success) {
                Toast toast= Toast.makeText(getApplicationContext(),getResources().getString(R.string.updated), Toast.LENGTH_SHORT);toast.show();
                saved_successfully();
                finish();
            } else {
                ShowMessage.danger(error, findViewById(android.R.id.content));
            }
        }

        /**
         * Cancellation only clears the task reference and dismisses the dialog, with no message.
         */
        @Override
        protected void onCancelled() {
            updatePlaceTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * The thumbnail is removed only after the server answers OK, found by its Image tag; otherwise
     * the server's error or the connection message is shown as a toast.
     */
    public void deleteImage(final Image foto){
        showProgress(getResources().getString(R.string.pulling_photo));
        String uri = host + "tourism/" + unomas.myBiz.getId()+"/delete/photo";
        Log.e("URL",uri);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST,uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first in both listeners, so the dialog closes whatever the response.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> json = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);
                        json.put(key, value);
                    }
                    String status = json.get("status");
                    if ("OK".equals(status)) {
                        ImageView tagObj = linearLayout.findViewWithTag(foto);
                        linearLayout.removeView(tagObj);
                    } else {
                        Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Create Map to send with POST
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("place_id", unomas.currentPlace.getId());
                params.put("filename", foto.getFilename());
                return params;
            }
        };
        // No retries, so a failed delete is not sent again automatically.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(sr);
    }
}
