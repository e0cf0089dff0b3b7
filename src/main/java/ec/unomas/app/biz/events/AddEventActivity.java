/*
 * Collects the details of a new business event (photo, title, description, entry price, map
 * location, date, time and a country/province/city chain) and posts them to the API in two steps.
 * saveEvent runs validate, then uploadPhoto sends the image, and only when that reply has status
 * "OK" does save post the event with the returned filename. Selections come back through the
 * public setters and photoSelected, none of which this class calls itself. The activity is stored
 * on the application object while alive, and on success it asks the events fragment held there to
 * reload before closing.
 */
package ec.unomas.app.biz.events;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends AppCompatActivity {

    /**
     * Application object; holds this screen while it is alive, the current business (myBiz) and
     * the events fragment to reload after a save.
     */
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    private String host;
    private String s3;
    /**
     * Source of the logged-in user's id, token and default location.
     */
    SessionManager session;
    private FragmentManager fm;

    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;

    @BindView(R.id.picture) ImageView _picture;
    @BindView(R.id.add_photo_btn) Button _add_photo_btn;

    @BindView(R.id.title) EditText _titleText;
    @BindView(R.id.description_txt) EditText _descriptionText;
    @BindView(R.id.precio_entrada) EditText _precioEntradaText;
    @BindView(R.id.event_location_btn) Button _event_location_btn;
    @BindView(R.id.event_date_btn) Button _event_date_btn;
    @BindView(R.id.event_time_btn) Button _event_time_btn;
    @BindView(R.id.save_btn) Button _save_btn;

    /**
     * Selected location chain; onCreate fills all three from the session, and picking a different
     * parent sets the lower levels back to null so validate blocks submission until they are
     * chosen again.
     */
    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;
    /**
     * Local path of the chosen photo; empty means no photo, which validate rejects.
     */
    private String _filePath = "";

    /**
     * Empty strings and a null location mean "not chosen yet"; validate checks each one.
     */
    private String event_date = "";
    private String event_time = "";
    private LatLng eventLocation = null;

    /**
     * Only the id and auth token are filled, from the session; the token is sent with both
     * requests.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        ButterKnife.bind(this);

        unomas = (UNOMAS) this.getApplication();
        // Cleared in onDestroy only if it still points at this instance.
        unomas.addEventActivity = this;
        host = this.getString(R.string.api_url);
        s3 = this.getString(R.string.s3);
        fm = this.getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        // Missing keys give null ids and names here, which later show as button text and are sent
        // as parameters.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        currentCountry = new Country();
        currentCountry.setId(user.get("country_id"));
        currentCountry.setName(user.get("country_name"));
        currentProvince = new Province();
        currentProvince.setId(user.get("province_id"));
        currentProvince.setName(user.get("province_name"));
        currentCity = new City();
        currentCity.setId(user.get("city_id"));
        currentCity.setName(user.get("city_name"));

        _country_btn.setText(currentCountry.getName());
        _country_btn.setOnClickListener(v -> {
            CountryFragment f = new CountryFragment();
            Bundle args = new Bundle();
            // Every picker gets the string "AddEventActivity" under the key "activity".
            args.putString("activity", "AddEventActivity");
            f.setArguments(args);
            f.show(fm,"select_country");
        });

        _province_btn.setText(currentProvince.getName());
        _province_btn.setOnClickListener(v -> {
            if(currentCountry == null){
                ShowMessage.info(getResources().getString(R.string.select_country_first), this.findViewById(android.R.id.content));
            }else{
                ProvinceFragment f = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "AddEventActivity");
                // Provinces are asked for the selected country only.
                args.putString("country_id", currentCountry.getId());
                f.setArguments(args);
                f.show(fm,"select_province");
            }
        });

        _city_btn.setText(currentCity.getName());
        _city_btn.setOnClickListener(v -> {
            if(currentProvince == null){
                ShowMessage.info(getResources().getString(R.string.select_province_first), this.findViewById(android.R.id.content));
            }else{
                CityFragment f = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "AddEventActivity");
                args.putString("country_id", currentCountry.getId());
                args.putString("province_id", currentProvince.getId());
                f.setArguments(args);
                f.show(fm,"select_city");
            }
        });

        _add_photo_btn.setOnClickListener(v -> showAddPhotoBox());

        _event_location_btn.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), EventLocationActivity.class);
            i.putExtra("activity", "AddEventActivity");
            // The map screen starts at the business's own coordinates.
            i.putExtra("lat", unomas.myBiz.getLat());
            i.putExtra("lng", unomas.myBiz.getLng());
            startActivity(i);
        });

        _event_date_btn.setOnClickListener(v -> {
            Date fecha = new Date();
            // Locale.US keeps the digits ASCII whatever the device language; the picker gets
            // today's date as its start value.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fecha_str = fmt.format(fecha);
            DialogFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putString("fecha", fecha_str);
            args.putString("activity", "AddEventActivity");
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        _event_time_btn.setOnClickListener(v -> showTimePicker());

        _save_btn.setOnClickListener(v -> saveEvent());

        // Keeps the keyboard closed when the screen opens, until a text field is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Guards against clearing a reference that a newer instance of this screen has already
        // replaced.
        if (unomas != null && unomas.addEventActivity == this) {
            unomas.addEventActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Both buttons close the chooser first, then start the same picker set-up, differing only in
     * camera or gallery source; the result arrives in photoSelected.
     */
    public void showAddPhotoBox(){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View cliente = dialog.getCustomView();

        // picker mode 1: camera
        ImageButton camera_btn = cliente.findViewById(R.id.camera);
        camera_btn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        // picker mode 0: gallery
        ImageButton gallery_btn = cliente.findViewById(R.id.gallery);
        gallery_btn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        dialog.show();
    }

    /**
     * Resolves the content URI to a file path, stored in _filePath for validate and uploadPhoto,
     * and shows the file name on the button. RGB_565 uses two bytes per pixel instead of four, and
     * fit().centerCrop() scales the image to the view's measured size.
     */
    public void photoSelected(Uri imageUri){
        _filePath = FilePath.getPath(this, imageUri);
        File image = new File(_filePath);
        _add_photo_btn.setText(image.getName());
        Picasso.get().load(imageUri).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_picture);
    }

    /**
     * Acts only when the id differs, so picking the same country again keeps the province and
     * city. A new country clears both and resets their button labels, because they belonged to the
     * old country.
     */
    public void setCountry(Country ctry){
        if(!currentCountry.getId().equals(ctry.getId())){
            currentCountry = ctry;
            currentProvince = null;
            currentCity = null;
            _country_btn.setText(ctry.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * With no province yet, any choice is taken; otherwise only a different id replaces it and
     * clears the city, so re-picking the same province keeps the city.
     */
    public void setProvince(Province prvnce){
        if(currentProvince == null){
            currentProvince = prvnce;
            currentCity = null;
            _province_btn.setText(prvnce.getName());
            _city_btn.setText(getResources().getString(R.string.select_city));
        }else{
            if(!currentProvince.getId().equals(prvnce.getId())){
                currentProvince = prvnce;
                currentCity = null;
                _province_btn.setText(prvnce.getName());
                _city_btn.setText(getResources().getString(R.string.select_city));
            }
        }
    }

    /**
     * Always replaces the city; no id check is needed because nothing depends on it.
     */
    public void setCity(City cty){
        currentCity = cty;
        _city_btn.setText(cty.getName());
    }

    /**
     * The full-precision coordinates are kept in eventLocation for the request; only the label is
     * cut.
     */
    public void setEventLocation(LatLng latLng){
        eventLocation = latLng;

        // shortened to 10 characters when long enough
        String str_latitud = String.valueOf(latLng.getLatitude());
        try{
            // substring throws when the text is shorter than 10 characters; the empty catch then
            // keeps it whole. "-0.18065321" (11 chars) becomes "-0.1806532", while "-0.1807" stays
            // as is.
            str_latitud = str_latitud.substring(0, 10);
        }catch (Exception e){

        }

        String str_longitud = String.valueOf(latLng.getLongitude());
        try{
            str_longitud = str_longitud.substring(0, 10);
        }catch(Exception e){

        }

        _event_location_btn.setText(getResources().getString(R.string.latitud)+": "+str_latitud+"    "+getResources().getString(R.string.longitud)+": "+str_longitud);
    }

    /**
     * Called with the date string chosen in the picker; stored as given and later joined with the
     * time in save.
     */
    public void setEventDate(String fecha){
        event_date = fecha;
        _event_date_btn.setText(fecha);
    }

    public void showTimePicker(){
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // true selects 24-hour mode. The callback pads both parts to two digits, so 9 h 5 min
        // becomes "09:05", which save extends to "HH:mm:00".
        TimePickerDialog picker = new TimePickerDialog(this, (view, hourOfDay, minute1) -> {
            event_time = ((hourOfDay < 10)? "0" + hourOfDay : "" + hourOfDay) + ":" + ((minute1 < 10)? "0" + minute1 : "" + minute1);
            _event_time_btn.setText(event_time);
        }, hour, minute, true);

        picker.show();
    }

    /**
     * Runs every check without stopping at the first failure, so all problems are flagged at once.
     * Field errors from a previous attempt are cleared first, and surrounding whitespace alone
     * counts as empty.
     */
    public boolean validate() {
        boolean valid = true;

        String eventTitle = _titleText.getText().toString().trim();
        String eventDescription = _descriptionText.getText().toString().trim();

        _titleText.setError(null);
        _descriptionText.setError(null);

        if(_filePath.equals("")){
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.photo_required), this.findViewById(android.R.id.content));
        }

        if (eventTitle.isEmpty()) {
            _titleText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (eventDescription.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(eventLocation == null){
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.event_location_is_required), this.findViewById(android.R.id.content));
        }

        if(event_date.equals("")){
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.event_date_is_required), this.findViewById(android.R.id.content));
        }

        if(event_time.equals("")){
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.event_time_is_required), this.findViewById(android.R.id.content));
        }

        // Only the highest missing level is reported: with no province, the missing city is not
        // mentioned.
        if(currentCountry == null){
            valid = false;
            ShowMessage.info(getResources().getString(R.string.select_country), this.findViewById(android.R.id.content));
        }else{
            if(currentProvince == null){
                valid = false;
                ShowMessage.info(getResources().getString(R.string.select_province), this.findViewById(android.R.id.content));
            }else{
                if(currentCity == null){
                    valid = false;
                    ShowMessage.info(getResources().getString(R.string.select_city), this.findViewById(android.R.id.content));
                }
            }
        }

        return valid;
    }

    /**
     * Builds a new non-cancellable dialog on each call and keeps only the latest in
     * progressDialog, which the request callbacks dismiss; the user cannot back out of a running
     * request.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void uploadPhoto(){
        // The save button is disabled while the upload runs; every failure path enables it again.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String url = host + "uploads/image";
        Log.e("URL", url);
        // The JSON reply is copied into a flat String map; a value that is not text is turned into
        // its string form by getString.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject resp = new JSONObject(response);
                Iterator<String> iter = resp.keys();
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value;

                    value = resp.getString(key);

                    res.put(key, value);
                }
                // A response without a "status" key is handled as an error.
                if ("OK".equals(res.get("status"))) {
                    // Hands over to the second request; the save button stays disabled until
                    // save's callbacks enable it.
                    this.save(res.get("filename"));
                } else { // si hay error al subir el archivo
                    ShowMessage.danger(res.get("error"), this.findViewById(android.R.id.content));
                    _save_btn.setEnabled(true);
                }
            } catch (JSONException e) {
                _save_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), this.findViewById(android.R.id.content));
            }
        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            ShowMessage.danger(getResources().getString(R.string.error_conexion), this.findViewById(android.R.id.content));
        }) {
            // Volley calls this when it builds the request body, so the photo is read and encoded
            // at send time from the current _filePath.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File image = new File(_filePath);
                Uri imageUri = Uri.fromFile(image);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(imageUri));
                params.put("filename", image.getName());
                params.put("content-type", Utils.getContentType(image));
                params.put("type", "photo");
                return params;
            }
        };

        // Zero retries: a failed upload is reported rather than sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Entry point for the save button; nothing is sent unless every field passes validate.
     */
    public void saveEvent(){
        // validate data
        if (!this.validate()) {
            return;
        }

        this.uploadPhoto();
    }

    /**
     * Second step, called only after a successful upload with the server's filename. Title is
     * trimmed and upper-cased; description only trimmed. Both callbacks dismiss the dialog and
     * enable the save button again; only an "OK" status closes the screen.
     */
    public void save(String photo_filename){
        showProgress(getResources().getString(R.string.saving));

        final String title = _titleText.getText().toString().trim().toUpperCase();
        final String description = _descriptionText.getText().toString().trim();

        String url = host+"business/events/add";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    try {
                        JSONObject resp = new JSONObject(response);
                        Iterator<String> iter = resp.keys();
                        Map<String, String> res = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = resp.getString(key);
                            res.put(key, value);
                        }
                        if ("OK".equals(res.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            // Reloads the events list held on the application object, if still
                            // open, before closing, so the new event appears on return.
                            if (unomas.eventsFragment != null) unomas.eventsFragment.reload();
                            finish();
                        }else{
                            // On a rejected save the screen stays open with all input kept, so the
                            // user can retry, which uploads the photo again.
                            Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ){
            @Override
            protected Map<String, String> getParams(){
                // An empty price is sent as "0.0" rather than omitted.
                String precio_entrada = _precioEntradaText.getText().toString().trim();
                if(precio_entrada.isEmpty())
                    precio_entrada = "0.0";
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("country_id", currentCountry.getId());
                params.put("province_id", currentProvince.getId());
                params.put("city_id", currentCity.getId());
                params.put("photo", photo_filename);
                params.put("title", title);
                params.put("description", description);
                params.put("precio_entrada", precio_entrada);
                params.put("lat", String.valueOf(eventLocation.getLatitude()));
                params.put("lng", String.valueOf(eventLocation.getLongitude()));
                // Combines the picked date and the "HH:mm" time with seconds fixed at zero.
                params.put("fecha", event_date+" "+event_time+":00");
                // the auth token is kept out of the log
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // As with the upload, zero retries so the event POST is never resent automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }
}
