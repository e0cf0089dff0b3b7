/*
 * Edits a room entry taken from the shared application object's currentRoom. onCreate fills the
 * header (avatar, username, phone), the number field and both date buttons from it. The from and
 * until buttons open a date picker and then a time picker, and the result replaces date_from or
 * date_until. The update button runs validate, then updateCuarto posts the token, room id, number
 * and both dates to cuartos/update through Volley. On an "OK" reply it asks the registered rooms
 * list and room view to reload, then closes; other replies and errors show a toast and re-enable
 * the button. currentRoom must be set before this activity starts, since onCreate dereferences it
 * at once.
 */
package ec.unomas.app.biz.rooms;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Cuarto;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCuartoActivity extends AppCompatActivity {
    SessionManager session;
    private UNOMAS unomas;
    private FragmentManager fm;
    private String s3;
    private String host;
    /**
     * Only carries the auth token read in onCreate, which getParams sends as "token" with each
     * update.
     */
    private User usuario = new User();
    private ProgressDialog progressDialog;
    private Cuarto _cuarto;

    @BindView(R.id.photo)
    CircularImageView _photo;
    @BindView(R.id.username)
    TextView _username;
    @BindView(R.id.phone)
    TextView _phone;
    @BindView(R.id.nro_txt)
    EditText _nroText;
    @BindView(R.id.from_btn)
    Button _from_btn;
    @BindView(R.id.until_btn)
    Button _until_btn;
    @BindView(R.id.update_btn)
    Button _update_btn;

    /**
     * Hold the chosen interval. getParams formats these fields, not the button text, so each pick
     * updates both the field and its button together.
     */
    private Calendar date_from;
    private Calendar date_until;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cuarto);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();

        // Must run after setContentView so the bound views exist, and before any of the @BindView
        // fields below are touched.
        ButterKnife.bind(this);

        //Sessions Manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // Any gender value other than "m" gets the female default avatar.
        int avatar = R.mipmap.avatar_male;
        if(!unomas.currentRoom.getUser().getProfile().getGender().equals("m")){
            avatar = R.mipmap.avatar_female;
        }

        // A non-empty avatar name is loaded from the s3 string followed by "/avatars/" and the
        // name. fit and centerCrop scale it to the view, and RGB_565 uses 2 bytes per pixel
        // instead of 4.
        if(unomas.currentRoom.getUser().getProfile().getAvatar() != null && !unomas.currentRoom.getUser().getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(s3 + "/avatars/" + unomas.currentRoom.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        }else{
            // With no avatar name, the bundled default chosen above is shown instead.
            Picasso.get()
                    .load(avatar)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .into(_photo);
        }

        // Starts with only the room's user; validate later adds the number and the from text.
        _cuarto = new Cuarto();
        _cuarto.setUser(unomas.currentRoom.getUser());

        _username.setText(unomas.currentRoom.getUser().getUsername());
        _phone.setText(unomas.currentRoom.getUser().getProfile().getPhone());
        _nroText.setText(String.valueOf(unomas.currentRoom.getNro()));

        // The button shows the stored string as is until the user picks a new value.
        date_from = Utils.getDateTimeObj(unomas.currentRoom.getFrom());
        _from_btn.setText(unomas.currentRoom.getFrom());
        _from_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFromDateTime();
            }
        });

        date_until = Utils.getDateTimeObj(unomas.currentRoom.getUntil());
        _until_btn.setText(unomas.currentRoom.getUntil());
        _until_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUntilDateTime();
            }
        });

        _update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCuarto();
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even if the number field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar's home arrow is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            //Cierra la actividad cuando el usuario presiona la flecha para ir hacia atrás
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a new non-cancelable, indeterminate dialog on each call and keeps it in
     * progressDialog so the response listeners can dismiss it. A NullPointerException during setup
     * is caught, so the save goes on without the dialog.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException e){}
    }

    /**
     * The picked value is kept apart and only replaces from once a time is set. If the user
     * cancels, from keeps its previous value, matching the button text.
     */
    private void setFromDateTime(){
        // currentDate seeds the pickers with the present date and time and sets the earliest
        // selectable day. picked keeps the current seconds and milliseconds, which the formats
        // drop.
        final Calendar currentDate = Calendar.getInstance();
        final Calendar picked = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, which is the same as Calendar.set expects.
                picked.set(year, month, dayOfMonth);
                // The time picker opens only after a date is set. The false argument gives a
                // 12-hour display, but hourOfDay still arrives as 0–23.
                new TimePickerDialog(EditCuartoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        date_from = picked;
                        // For example, a pick of 14:05 gives button text ending in "14:05:00".
                        _from_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_from.getTime())+":00");
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
        // Days before today cannot be picked, but earlier times on today's date still can.
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Follows the same flow as setFromDateTime, but writes date_until and the until button.
     */
    private void setUntilDateTime(){
        final Calendar currentDate = Calendar.getInstance();
        final Calendar picked = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                picked.set(year, month, dayOfMonth);
                new TimePickerDialog(EditCuartoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        date_until = picked;
                        _until_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_until.getTime())+":00");
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Only the number field decides the result: trimmed empty text sets the required-field error
     * and returns false. The method also copies the number and the from button text into _cuarto.
     */
    public boolean validate() {
        boolean valid = true;

        _cuarto.setNro(_nroText.getText().toString().trim());
        _cuarto.setFrom(_from_btn.getText().toString().trim());

        // Clears any earlier error first, so a corrected field no longer shows one.
        _nroText.setError(null);

        if (_nroText.getText().toString().trim().isEmpty()) {
            _nroText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    public void updateCuarto() {
        // On failure the button stays enabled so the user can fix the field and tap again.
        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }

        // Stays disabled until one of the listeners re-enables it, so repeated taps send no second
        // request meanwhile.
        _update_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.saving));

        // The path is appended to host as is, so host must supply the separating slash.
        String url = host + "cuartos/update";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
                        try {
                            JSONObject jsonRootObject = new JSONObject(ServerResponse);
                            // Each top-level key is stored with its value read as a string, so a
                            // nested object arrives as its JSON text.
                            Iterator<String> iter = jsonRootObject.keys();
                            Map< String, String > map = new HashMap< String, String >();
                            while ( iter.hasNext() ) {
                                String key = iter.next();
                                map.put( key, jsonRootObject.getString(key) );
                            }
                            // A reply without "status", or with any other status, shows the
                            // server's "error" text as the toast. A reply that is
                            // not JSON shows the connection error instead.
                            if("OK".equals(map.get("status"))) {
                                // Both references are optional and each is refreshed only if set
                                // on the application object. loadRoom gets the current room's id
                                // so the view shows the saved values.
                                if(unomas.cuartosFragment != null) {
                                    unomas.cuartosFragment.reload();
                                }
                                if(unomas.viewRoomActivity != null) {
                                    unomas.viewRoomActivity.loadRoom(unomas.currentRoom.getId());
                                }
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                                // The activity closes only on success, so after a failed save the
                                // edits stay on screen.
                                finish();
                            }
                            else{
                                Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley routes network failures, timeouts and non-2xx statuses here, so
                        // each case shows the same connection error.
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                //Adding parameters to request
                params.put("token", usuario.getAuthToken());
                params.put("cuarto_id", unomas.currentRoom.getId());
                params.put("nro", _nroText.getText().toString().trim());
                // from and until are sent to the minute only, without the ":00" that the buttons
                // show.
                params.put("from", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_from.getTime()));
                params.put("until", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_until.getTime()));

                // The auth token is kept out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());

                //returning parameters
                return params;
            }
        };

        // With zero retries, each tap makes a single attempt and ends in exactly one listener
        // call.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));

        // The request runs asynchronously, and Volley delivers the listener callbacks on the main
        // thread.
        requestQueue.add(stringRequest);
    }
}
