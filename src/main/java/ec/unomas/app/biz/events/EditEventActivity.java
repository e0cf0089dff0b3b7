/*
 * Lets a business owner edit an existing event held in the application object and send the changes
 * to the server. onCreate copies the event's title, description, price, photo, place, location,
 * date and time into the form. The pickers and the location screen report back through the public
 * setters, which update both the shared event and the button labels. Saving runs validate, then
 * uploadPhoto if a new picture was chosen, then update. update sends one POST and, on an "OK"
 * status, reloads the events list and closes the screen.
 */
package ec.unomas.app.biz.events;

import android.app.Activity;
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
import ec.unomas.app.models.BizEvent;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in the application object while alive so other screens can reach it, and edits
 * the application's current event in place rather than a copy.
 */
public class EditEventActivity extends AppCompatActivity {
    private String host;
    private String s3Url;
    SessionManager session;
    private FragmentManager fm;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * Same object as unomas.currentEvent, so every setter below also changes the event the rest of
     * the app sees, even if the save is never sent.
     */
    private BizEvent currentEvent;
    /**
     * Empty means no new picture was picked; updateEvent uses this to decide whether to upload
     * before saving.
     */
    private String _filePath = "";
    /**
     * Location sent by update; it is kept here rather than written back into currentEvent's lat
     * and lng.
     */
    private LatLng eventLocation = null;

    @BindView(R.id.country_btn)
    Button _country_btn;
    @BindView(R.id.province_btn)
    Button _province_btn;
    @BindView(R.id.city_btn)
    Button _city_btn;
    @BindView(R.id.picture)
    ImageView _picture;
    @BindView(R.id.add_photo_btn)
    Button _add_photo_btn;
    @BindView(R.id.title)
    EditText _titleText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;
    @BindView(R.id.precio_entrada)
    EditText _precioEntradaText;
    @BindView(R.id.event_location_btn)
    Button _event_location_btn;
    @BindView(R.id.event_date_btn)
    Button _event_date_btn;
    @BindView(R.id.event_time_btn)
    Button _event_time_btn;
    @BindView(R.id.update_btn)
    Button _update_btn;

    /**
     * Fills the form from the event; bind must follow setContentView so the annotated views exist,
     * and currentEvent must be set before any field is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_event);

        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();
        // Cleared again in onDestroy, but only while it still points to this instance.
        unomas.editEventActivity = EditEventActivity.this;

        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        fm = getSupportFragmentManager();

        // SessionManager
        session = new SessionManager(getApplicationContext());
        // Only the user id and auth token are taken from the stored session; the token goes into
        // every request below.
        HashMap<String, String> userSession = session.getUserDetails();
        usuario.setId(userSession.get("_id"));
        usuario.setAuthToken(userSession.get("auth_token"));

        // Event to be edited;
        currentEvent = unomas.currentEvent;

        // Load photo
        Picasso.get()
                .load(s3Url + "/photos/" + currentEvent.getPhoto())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);

        _titleText.setText(currentEvent.getTitle());
        _descriptionText.setText(currentEvent.getDescription());
        // The price is shown as its numeric text, so an event with no charge shows "0.0" rather
        // than an empty field.
        _precioEntradaText.setText(String.valueOf(currentEvent.getPrecioEntrada()));

        // Starts from the saved coordinates, so validate passes the location check even if the
        // user never opens the map.
        eventLocation = new LatLng(currentEvent.getLat(), currentEvent.getLng());
        // Shorten coordinates to 10 characters; shorter values are kept as they are
        String lat = String.valueOf(currentEvent.getLat());
        try {
            lat = lat.substring(0, 10);
        } catch (Exception e) {
        }
        String lng = String.valueOf(currentEvent.getLng());
        try {
            lng = lng.substring(0, 10);
        } catch (Exception e) {
        }
        _event_location_btn.setText(getResources().getString(R.string.latitud) + ": " + lat + "    " + getResources().getString(R.string.longitud) + ": " + lng);

        DateFormat readFormat = null;
        DateFormat dayFormat = null;
        DateFormat timeFormat = null;
        Date date = null;

        // getFecha() is expected as "yyyy-MM-dd HH:mm", and ":00" is appended to fit this pattern.
        // readFormat, dayFormat and timeFormat all use America/Guayaquil, so the day and the
        // time shown come from the same zone.
        readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        readFormat.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
        dayFormat.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));

        try {
            // After parsing, fecha is cut down to "yyyy-MM-dd" and hora set to "HH:mm" (for
            // example "18:30"), the two halves that update joins again when saving.
            date = readFormat.parse(currentEvent.getFecha() + ":00");
            String day = dayFormat.format(date);
            _event_date_btn.setText(day);
            currentEvent.setFecha(day);

            String time = timeFormat.format(date);
            _event_time_btn.setText(time);
            currentEvent.setHora(time);

        } catch (Exception e) {
            // If parsing fails, fecha and hora keep their old values and the date and time buttons
            // keep their layout text.
            Log.e("ERROR", e.getMessage());
        }

        // SetCountry
        _country_btn.setText(currentEvent.getCountry().getName());
        // The "activity" argument tells the picker which screen to report its choice to.
        _country_btn.setOnClickListener(v -> {
            CountryFragment dialogFragment = new CountryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("activity", "EditEventActivity");
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fm, "select_country");
        });

        // SetProvince
        _province_btn.setText(currentEvent.getProvince().getName());
        _province_btn.setOnClickListener(v -> {
            // A province list needs a country id, so the picker only opens once a country is set;
            // setCountry clears the province and city below it.
            if (currentEvent.getCountry() == null) {
                ShowMessage.info(getResources().getString(R.string.select_country_first), findViewById(android.R.id.content));
            } else {
                ProvinceFragment dialogFragment = new ProvinceFragment();
                Bundle bundle = new Bundle();
                bundle.putString("activity", "EditEventActivity");
                bundle.putString("country_id", currentEvent.getCountry().getId());
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "select_province");
            }
        });

        // SetCity
        _city_btn.setText(currentEvent.getCity().getName());
        _city_btn.setOnClickListener(v -> {
            if (currentEvent.getProvince() == null) {
                ShowMessage.info(getResources().getString(R.string.select_province_first), findViewById(android.R.id.content));
            } else {
                CityFragment dialogFragment = new CityFragment();
                Bundle bundle = new Bundle();
                bundle.putString("activity", "EditEventActivity");
                // Both parent ids are passed because a city list is filtered by country and
                // province.
                bundle.putString("country_id", currentEvent.getCountry().getId());
                bundle.putString("province_id", currentEvent.getProvince().getId());
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "select_city");
            }
        });

        // AddPhoto
        _add_photo_btn.setOnClickListener(v -> showAddPhotoBox());

        // AddEventLocation
        _event_location_btn.setOnClickListener(v -> {
            // Opens the map at the event's stored coordinates; the chosen point comes back through
            // setEventLocation.
            Intent intent = new Intent(getApplicationContext(), EventLocationActivity.class);
            intent.putExtra("activity", "EditEventActivity");
            intent.putExtra("lat", currentEvent.getLat());
            intent.putExtra("lng", currentEvent.getLng());
            startActivity(intent);
        });

        // The picker receives the current fecha to start from, and its result comes back through
        // setEventDate.
        _event_date_btn.setOnClickListener(v -> {
            DialogFragment dialogFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putString("fecha", currentEvent.getFecha());
            args.putString("activity", "EditEventActivity");
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "datePicker");
        });

        _event_time_btn.setOnClickListener(v -> showTimePicker());

        _update_btn.setOnClickListener(v -> updateEvent());

        // Hide keyboard when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The toolbar's back arrow closes the screen without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The check stops an older instance that is being destroyed late from clearing a reference
        // a newer instance has already set.
        if (unomas != null && unomas.editEventActivity == this) {
            unomas.editEventActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Offers camera or gallery; both paths dismiss the chooser first and send the picked image to
     * photoSelected.
     */
    public void showAddPhotoBox() {

        final MaterialDialog dialog = new MaterialDialog.Builder(EditEventActivity.this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View view = dialog.getCustomView();

        ImageButton camera = view.findViewById(R.id.camera);
        ImageButton gallery = view.findViewById(R.id.gallery);

        camera.setOnClickListener(v -> {
            dialog.dismiss();

            Activity activity = EditEventActivity.this;
            // 1: pick from camera
            PickerBuilder pb = new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(this::photoSelected)
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            pb.start();
        });

        gallery.setOnClickListener(v -> {
            dialog.dismiss();

            Activity activity = EditEventActivity.this;
            // 0: pick from gallery
            PickerBuilder pb = new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(this::photoSelected)
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            pb.start();
        });

        dialog.show();
    }

    /**
     * Only records the local path and shows a preview from the Uri; nothing is uploaded until the
     * user saves.
     */
    public void photoSelected(Uri uri) {
        this._filePath = FilePath.getPath(this, uri);
        File file = new File(_filePath);
        _add_photo_btn.setText(file.getName());
        Picasso.get()
                .load(uri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);
    }

    /**
     * A country that differs from the current one clears province and city, so ids from another
     * country are never sent. Picking the same country again changes nothing.
     */
    public void setCountry(Country country) {
        if (!currentEvent.getCountry().getId().equals(country.getId())) {
            currentEvent.setCountry(country);
            currentEvent.setProvince(null);
            currentEvent.setCity(null);
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * Accepts the first province after a country change, when none is set; a different province
     * clears the city.
     */
    public void setProvince(Province province) {
        if (currentEvent.getProvince() == null || !currentEvent.getProvince().getId().equals(province.getId())) {
            currentEvent.setProvince(province);
            currentEvent.setCity(null);
            _province_btn.setText(province.getName());
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * Set without a comparison, since nothing depends on the city.
     */
    public void setCity(City city) {
        currentEvent.setCity(city);
        _city_btn.setText(city.getName());
    }

    /**
     * Same 10-character cut as in onCreate: a latitude printed as "-0.1806532" already has 10
     * characters and is shown whole.
     */
    public void setEventLocation(LatLng eventLocation) {
        this.eventLocation = eventLocation;

        // Shorten coordinates to 10 characters; shorter values are kept as they are
        String lat = String.valueOf(eventLocation.getLatitude());
        try {
            lat = lat.substring(0, 10);
        } catch (Exception e) {
        }
        String lng = String.valueOf(eventLocation.getLongitude());
        try {
            lng = lng.substring(0, 10);
        } catch (Exception e) {
        }
        _event_location_btn.setText(getResources().getString(R.string.latitud) + ": " + lat + "    " + getResources().getString(R.string.longitud) + ": " + lng);
    }

    /**
     * The string is stored as given; update later appends " " + hora + ":00", so it is expected in
     * "yyyy-MM-dd" form.
     */
    public void setEventDate(String eventDate) {
        currentEvent.setFecha(eventDate);
        _event_date_btn.setText(eventDate);
    }

    /**
     * The clock opens at the device's current time, not the event's hora, and uses 24-hour mode.
     */
    public void showTimePicker() {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(EditEventActivity.this, (timePicker, selectedHour, selectedMinute) -> {
            // Pads to two digits: hour 9 and minute 5 give "09:05", matching the HH:mm form
            // onCreate produces.
            String hs = selectedHour < 10 ? "0" + selectedHour : "" + selectedHour;
            String ms = selectedMinute < 10 ? "0" + selectedMinute : "" + selectedMinute;

            currentEvent.setHora(hs + ":" + ms);
            _event_time_btn.setText(currentEvent.getHora());
        }, hour, minute, true);
        mTimePicker.show();
    }

    /**
     * Every check runs instead of stopping at the first failure, so all missing fields are flagged
     * at once. The country, province and city chain reports only the first missing level.
     */
    public boolean validate() {
        boolean valid = true;

        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        // Errors from an earlier attempt are cleared so only current problems stay marked.
        _titleText.setError(null);
        _descriptionText.setError(null);

        if (title.isEmpty()) {
            _titleText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (eventLocation == null) {
            ShowMessage.danger(getResources().getString(R.string.event_location_is_required), findViewById(android.R.id.content));
            valid = false;
        }

        if (currentEvent.getFecha().equals("")) {
            ShowMessage.danger(getResources().getString(R.string.event_date_is_required), findViewById(android.R.id.content));
            valid = false;
        }

        if (currentEvent.getHora().equals("")) {
            ShowMessage.danger(getResources().getString(R.string.event_time_is_required), findViewById(android.R.id.content));
            valid = false;
        }

        if (currentEvent.getCountry() == null) {
            ShowMessage.info(getResources().getString(R.string.select_country), findViewById(android.R.id.content));
            valid = false;
        } else if (currentEvent.getProvince() == null) {
            ShowMessage.info(getResources().getString(R.string.select_province), findViewById(android.R.id.content));
            valid = false;
        } else if (currentEvent.getCity() == null) {
            ShowMessage.info(getResources().getString(R.string.select_city), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Creates a new dialog on each call and replaces the field; uploadPhoto's success handler
     * dismisses its dialog before update opens the next.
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
     * First half of a save with a new picture. A reply with status "OK" stores the server's
     * filename and goes straight on to update. Any other outcome re-enables the button and shows
     * the error.
     */
    public void uploadPhoto() {

        _update_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.uploading));

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        String network_url = host + "uploads/image";

        Log.e("URL", network_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, network_url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Every value is read as a string, so status, filename and error are
                        // compared and used as text.
                        Iterator<String> x = jsonObject.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (x.hasNext()) {
                            String key = x.next();
                            responseMap.put(key, jsonObject.getString(key));
                        }

                        // The filename returned by the server is stored before update() runs, so
                        // the save request sends the new photo. A missing "status" key is
                        // handled as an error.
                        if ("OK".equals(responseMap.get("status"))) {
                            currentEvent.setPhoto(responseMap.get("filename"));
                            update();
                        } else {
                            ShowMessage.danger(responseMap.get("error"), findViewById(android.R.id.content));
                            _update_btn.setEnabled(true);
                        }

                    } catch (JSONException e) {
                        _update_btn.setEnabled(true);
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
            // Runs when Volley builds the request body; the file at _filePath is read and encoded
            // then, together with its name and content type.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File file = new File(_filePath);
                Uri fileUri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");
                return params;
            }
        };
        // Zero retries, so a failed upload goes straight to the error handler and the image is not
        // posted twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));

        requestQueue.add(stringRequest);
    }

    /**
     * Nothing is sent unless validate passes; the button is disabled on both paths so a second tap
     * can't start a second save.
     */
    public void updateEvent() {

        if (!validate()) {
            return;
        }

        if (!_filePath.equals("")) {
            uploadPhoto();
        } else {
            // uploadPhoto disables the button itself, so only this direct path needs it here.
            _update_btn.setEnabled(false);
            update();
        }
    }

    public void update() {

        showProgress(getResources().getString(R.string.saving));

        // Title and description are read when update runs and sent as they are then; the title is
        // upper-cased before sending.
        String title = _titleText.getText().toString().trim().toUpperCase();
        String description = _descriptionText.getText().toString().trim();

        String network_url = host + "business/events/update";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, network_url,
                response -> {
                    progressDialog.dismiss();
                    // Re-enabled before the reply is parsed, so the user can retry after a
                    // rejected save or an unreadable reply.
                    _update_btn.setEnabled(true);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> x = jsonObject.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (x.hasNext()) {
                            String key = x.next();
                            responseMap.put(key, jsonObject.getString(key));
                        }

                        if ("OK".equals(responseMap.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            // The events list, if still open, is reloaded before the screen
                            // closes, so it shows the saved changes.
                            if (unomas.eventsFragment != null) unomas.eventsFragment.reload();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() {

                // An empty price field is sent as "0.0".
                String precioEntrada = _precioEntradaText.getText().toString().trim();
                if (precioEntrada.isEmpty()) {
                    precioEntrada = "0.0";
                }

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The event is saved under the business held in unomas.myBiz.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("event_id", currentEvent.getId());
                params.put("country_id", currentEvent.getCountry().getId());
                params.put("province_id", currentEvent.getProvince().getId());
                params.put("city_id", currentEvent.getCity().getId());
                // Either the event's existing filename or the one just returned by uploadPhoto.
                params.put("photo", currentEvent.getPhoto());
                params.put("title", title);
                params.put("description", description);
                params.put("precio_entrada", precioEntrada);
                params.put("lat", String.valueOf(eventLocation.getLatitude()));
                params.put("lng", String.valueOf(eventLocation.getLongitude()));
                // Joins the halves back into "yyyy-MM-dd HH:mm:ss", for example a date plus "
                // 18:30" plus ":00".
                params.put("fecha", currentEvent.getFecha() + " " + currentEvent.getHora() + ":00");

                // Keep the auth token out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());

                return params;
            }
        };
        // As with the upload, the save is tried only once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        requestQueue.add(stringRequest);
    }
}
