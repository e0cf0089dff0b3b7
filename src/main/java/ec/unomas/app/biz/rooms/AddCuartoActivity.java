/*
 * Screen that assigns a room number and a from/until time span to the user held in the
 * application's currentUser, then posts it to the API's cuartos/store endpoint. onCreate shows
 * that user's avatar, name and phone, starts both time buttons at the current time, and wires the
 * buttons. Each picker method chains a date dialog into a time dialog and writes the choice into
 * date_from or date_until and into the button label. saveCuarto runs validate, shows a progress
 * dialog and sends a Volley POST whose fields are read when Volley builds the body. currentUser
 * and myBiz must be set on the application before this screen opens, and cuartosFragment, if still
 * open, is reloaded on success.
 */
package ec.unomas.app.biz.rooms;

import android.annotation.SuppressLint;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCuartoActivity extends AppCompatActivity {
    /**
     * Holds only the auth token copied from the session, which is sent as the token field.
     */
    private User usuario = new User();
    SessionManager session;
    @BindView(R.id.photo) CircularImageView _photo;
    @BindView(R.id.fullname) TextView _fullname;
    @BindView(R.id.phone) TextView _phone;
    @BindView(R.id.nro_txt) EditText _nroText;
    @BindView(R.id.from_btn) Button _from_btn;
    @BindView(R.id.until_btn) Button _until_btn;
    @BindView(R.id.save_btn) Button _save_btn;

    /**
     * Start and end of the span. getParams formats these calendars, not the button labels, so they
     * are what the server receives.
     */
    private Calendar date_from;
    private Calendar date_until;
    private FragmentManager fm;
    private String host;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    private String s3;
    /**
     * Collects the room's user, number and start text; its user's id is what goes out as user_id.
     */
    private Cuarto _cuarto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cuarto);
        // The application object carries the state shared between screens: currentUser, myBiz and
        // cuartosFragment.
        unomas = ((UNOMAS) getApplication());
        fm = getSupportFragmentManager();
        // Binding must come after setContentView, because the generated binding looks the views up
        // in the window's decor view; a missing id throws here.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // Any gender other than "m" gets the female placeholder.
        int avatar = unomas.currentUser.getProfile().getGender().equals("m") ?
                R.mipmap.avatar_male :
                R.mipmap.avatar_female;
        // A stored avatar name is loaded from the s3 base plus /avatars/, fitted and cropped into
        // the circle; otherwise the bundled avatar chosen above is shown.
        if (unomas.currentUser.getProfile().getAvatar() != null && !unomas.currentUser.getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(s3 + "/avatars/" + unomas.currentUser.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop()
                    .into(_photo);
        } else {
            Picasso.get()
                    .load(avatar)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .into(_photo);
        }
        _cuarto = new Cuarto();
        _cuarto.setUser(unomas.currentUser);
        _fullname.setText(unomas.currentUser.getFullname());
        _phone.setText(unomas.currentUser.getProfile().getPhone());
        date_from = Calendar.getInstance();
        // Labels show minutes plus a fixed ":00", so 14:05 reads as "yyyy-MM-dd 14:05:00"; the
        // request sends only up to the minutes.
        _from_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_from.getTime()) + ":00");
        _from_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFromDateTime();
            }
        });
        date_until = Calendar.getInstance();
        _until_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_until.getTime()) + ":00");
        _until_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUntilDateTime();
            }
        });
        _save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCuarto();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens, until the user taps the number
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Cuando el usuario presione el ícono, cerramos esta pantalla
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces progressDialog with a new dialog that back press and outside touches cannot close;
     * only the response listeners dismiss it. A NullPointerException during setup is swallowed, so
     * saving goes on without the dialog being shown.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void setFromDateTime() {
        final Calendar currentDate = Calendar.getInstance();
        final Calendar pickedFrom = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(AddCuartoActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so the value goes in
                // unchanged.
                pickedFrom.set(year, month, dayOfMonth);
                // The false argument gives the 12-hour view; the result still arrives as a 0–23
                // hourOfDay.
                new TimePickerDialog(AddCuartoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date_from = pickedFrom;
                        date_from.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date_from.set(Calendar.MINUTE, minute);
                        _from_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_from.getTime()) + ":00");
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DATE));
        dialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        dialog.show();
    }

    @SuppressLint("SimpleDateFormat")
    private void setUntilDateTime() {
        final Calendar currentDate = Calendar.getInstance();
        final Calendar pickedUntil = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(AddCuartoActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                pickedUntil.set(year, month, dayOfMonth);
                new TimePickerDialog(AddCuartoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date_until = pickedUntil;
                        date_until.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date_until.set(Calendar.MINUTE, minute);
                        _until_btn.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_until.getTime()) + ":00");
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DATE));
        dialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        dialog.show();
    }

    @SuppressWarnings("static-access")
    public boolean validate() {
        boolean valid = true;
        _cuarto.setNro(_nroText.getText().toString().trim());
        _cuarto.setFrom(_from_btn.getText().toString().trim());
        _nroText.setError(null);
        if (_nroText.getText().toString().trim().isEmpty()) {
            _nroText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }

    /**
     * From a valid submit until either listener runs, the save button stays disabled, which keeps
     * repeat taps from sending the same room twice.
     */
    public void saveCuarto() {
        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        } else {
            _save_btn.setEnabled(false);
        }
        showProgress(getResources().getString(R.string.saving));
        String URL = host + "cuartos/store";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each top-level value is flattened to a string with getString, so the reply
                    // is read as a flat map of status and error.
                    Iterator<String> keysIterator = jsonObject.keys();
                    Map<String, String> respMap = new HashMap<String, String>();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        respMap.put(key, jsonObject.getString(key));
                    }
                    // On status OK the room list fragment held by the application, if still open,
                    // is reloaded before this screen closes; any other status shows the server's error text
                    // and leaves the form open for another try.
                    if ("OK".equals(respMap.get("status"))) {
                        if (unomas.cuartosFragment != null) unomas.cuartosFragment.reload();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), respMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported like a connection failure.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("user_id", _cuarto.getUser().getId());
                params.put("nro", _nroText.getText().toString().trim());
                params.put("from", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_from.getTime()));
                params.put("until", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_until.getTime()));
                // El token no se escribe en el log
                Map<String,String> logged = new HashMap<String, String>(params);
                // Logging uses a copy so the returned params still carry the token.
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Zero retries and zero backoff: one failed attempt goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        requestQueue.add(request);
    }
}
