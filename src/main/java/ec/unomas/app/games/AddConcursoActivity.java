/*
 * Runs the screen where a user creates a contest for one of their businesses. At start it fetches
 * the user's businesses from the API. Picking a business also fetches that business's wallet
 * balance. The user then chooses a content type, a cover image from the gallery, and an expiry
 * date and time. Saving is two chained POSTs: validate() runs first, then uploadPhoto() sends the
 * image, and the filename the server returns is passed to save(), which posts the contest. Pickers
 * and network callbacks fill the shared fields (currentBusiness, saldo, _filePath, expire_date,
 * expire_time, currentType), which validate() and save() read later. Every request sends the
 * session auth token and treats a JSON reply whose "status" is "OK" as success.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddConcursoActivity extends AppCompatActivity {
    @BindView(R.id.business_btn)
    Button _business_btn;
    @BindView(R.id.tipo_contenido_btn)
    Button _tipo_contenido_btn;
    @BindView(R.id.picture)
    ImageView _picture;
    @BindView(R.id.add_photo_btn)
    Button _add_photo_btn;
    @BindView(R.id.name)
    EditText _nameText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;
    @BindView(R.id.note_txt)
    EditText _notaText;
    @BindView(R.id.price)
    EditText _priceText;
    @BindView(R.id.expire_date_btn)
    Button _expire_date_btn;
    @BindView(R.id.expire_time_btn)
    Button _expire_time_btn;
    @BindView(R.id.save_btn)
    Button _save_btn;

    SessionManager session;
    private ProgressDialog progressDialog;
    private FragmentManager fm;

    private UNOMAS unomas;
    /**
     * Backs the business picker. The adapter is given this same list object, so it is cleared and
     * refilled in place on each successful load rather than replaced.
     */
    private ArrayList<Business> businesses = new ArrayList<>();
    private MaterialDialog businesses_dialog;
    private ArrayList<Business> businesses_bkp = new ArrayList<>();
    private BusinessesListAdapter adapterBusinesses;
    /**
     * Stays null until the user taps a row in the business dialog. validate() rejects a save while
     * it is null, and save() and loadSaldo() dereference it.
     */
    private Business currentBusiness = null;
    /**
     * Sent as the contest "type". It defaults to "images" and only selectTypeBox() changes it.
     */
    private String currentType = "images";
    private Double saldo = 0.0;
    /**
     * An empty string means no image has been picked yet, and validate() checks for exactly that.
     * uploadPhoto() reads the path when the request body is built.
     */
    private String _filePath = "";
    /**
     * Both expiry strings stay empty until their pickers report a value. save() joins them as
     * "date time:00".
     */
    private String expire_date = "";
    private String expire_time = "";

    private String host;

    private User usuario = new User();

    private String s3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_concurso);
        // Must run before the listeners below are attached, because it is what assigns the view
        // fields.
        ButterKnife.bind(this);
        unomas = (UNOMAS)getApplication();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();

        // The stored auth token is read by the getParams() of every request this screen sends.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        _tipo_contenido_btn.setOnClickListener(view -> selectTypeBox());
        _add_photo_btn.setOnClickListener(view -> showAddPhotoBox());
        // Opens the date picker with today's date as "yyyy-MM-dd" plus this activity's name. The
        // chosen date comes back through the public setExpireDate().
        _expire_date_btn.setOnClickListener(view -> {
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String formattedDate = formatter.format(d);
            DialogFragment newFragment = new DatePickerFragment();
            Bundle b = new Bundle();
            b.putString("fecha", formattedDate);
            b.putString("activity", "AddConcursoActivity");
            newFragment.setArguments(b);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        _expire_time_btn.setOnClickListener(view -> {
            showTimePicker();
        });
        _save_btn.setOnClickListener(view -> saveContest());

        // Ocultar el teclado al inicio
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Started right away so the list is ready when the user opens the picker. If the dialog is
        // opened before the reply arrives, the list is simply empty.
        loadBusinesses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up/home arrow just closes this screen. Other items fall through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadBusinesses() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host + "concursos/businesses";
        Log.e("URL", url);
        // Sends only the token. A reply whose status is not "OK" shows the server's "error" text.
        // An HTTP failure shows a toast, and a malformed body shows the generic connection
        // message.
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // Every top-level value is flattened to a string, so "businesses" arrives as JSON
                // text and is parsed again below. A reply without "status" is handled as a failure.
                Iterator<String> keysIt = obj.keys();
                Map<String, String> params = new HashMap();

                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    String value = obj.getString(key);
                    params.put(key, value);
                }

                if ("OK".equals(params.get("status"))) {
                    // Agregamos todos los negocios
                    businesses.clear();
                    // Each item's values are read as strings, but only "id" and "name" are kept on
                    // the Business.
                    JSONArray items = new JSONArray(params.get("businesses"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.getJSONObject(i);
                        Iterator<String> iter = o.keys();
                        Map<String, String> p = new HashMap();
                        while (iter.hasNext()) {
                            String k = iter.next();
                            p.put(k, o.getString(k));
                        }
                        Business b = new Business();
                        b.setId(p.get("id"));
                        b.setName(p.get("name"));
                        businesses.add(b);
                    }

                    businesses_bkp.clear();
                    businesses_bkp.addAll(businesses);
                } else {
                    String msg = params.get("error");
                    ShowMessage.danger(msg, findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // A zero retry count means a failed or timed-out request is reported once and never
        // resent. The same policy is used by every request here.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(sr);
    }

    @OnClick(R.id.business_btn)
    public void selectBusiness() {
        // With autoDismiss(false) the dialog only closes through an explicit dismiss(): either the
        // Close button or a tap on a row.
        businesses_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_business))
                .customView(R.layout.content_businesses, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        ListView listView = (ListView) businesses_dialog.findViewById(R.id.list_businesses);
        // A new adapter is built on every open, over the current contents of the shared businesses
        // list.
        adapterBusinesses = new BusinessesListAdapter(getApplicationContext(), businesses);
        listView.setAdapter(adapterBusinesses);
        businesses_dialog.show();
    }

    private class BusinessesListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<Business> listData;

        private BusinessesListAdapter(Context aContext, ArrayList<Business> listData) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(aContext);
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
            // Row ids are just positions, since Business ids are strings.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Classic view-holder recycling: a view is inflated only when no recycled row is
            // supplied, and the holder rides on the view's tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Must be refreshed on every bind. A recycled row would otherwise still carry the
            // business it showed before, and a tap would select the wrong one.
            holder.business = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // The tapped business is read from the row's tag at click time, not from the position
            // captured here, so it matches what the row currently shows.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                _business_btn.setText(holder1.business.getName());
                currentBusiness = holder1.business;
                // Changing the business also refetches its balance. Until that reply comes in,
                // saldo stays 0.0.
                loadSaldo();
                businesses_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Business business;
        }
    }

    /**
     * Requests the "biz" wallet balance for currentBusiness, which must be non-null when this is
     * called. Network errors show a message, and saldo stays 0.0 until a reply arrives.
     */
    private void loadSaldo() {
        // Captured so the request parameters and the reply check both refer to the business
        // selected when this call started.
        final Business biz = currentBusiness;
        saldo = 0.0;
        String url = host + "wallet/amount";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> keysIt = obj.keys();
                Map<String, String> params = new HashMap();

                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    String value = obj.getString(key);
                    params.put(key, value);
                }
                if ("OK".equals(params.get("status"))) {
                    // Compares by reference and drops late replies. For example, pick A, then B,
                    // and A's balance arrives last: biz is A, not currentBusiness B, so saldo is
                    // left alone.
                    if (biz == currentBusiness) saldo = Double.parseDouble(params.get("usd"));
                } else {
                    String msg = params.get("error");
                    Toast.makeText(getApplicationContext(),
                            msg,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only printed to the log. No message is shown and saldo
                // keeps the 0.0 set above.
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", biz.getId());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(sr);
    }

    private void selectTypeBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_type))
                .items(R.array.contest_type)
                .itemsCallback((dialog, itemView, position, text) -> {
                    // The chosen label is matched against the localized strings. If it matches
                    // neither, the button text still changes but currentType keeps its previous
                    // value.
                    if (text.equals(getResources().getString(R.string.images))) {
                        currentType = "images";
                    } else if (text.equals(getResources().getString(R.string.video))) {
                        currentType = "video";
                    }
                    _tipo_contenido_btn.setText(text);
                })
                .show();

    }

    private void showAddPhotoBox() {
        // Opens a gallery picker configured with a crop-screen colour and an image name and
        // folder. The picked image's Uri is handed to photoSelected().
        new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(this::photoSelected)
                .setImageName("contest")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
    }

    private void photoSelected(Uri imageUri) {
        // Resolves the picked Uri to a file-system path. Only the path is kept, because
        // uploadPhoto() later reopens the image from it.
        _filePath = FilePath.getPath(this, imageUri);
        File file = new File(_filePath);

        _add_photo_btn.setText(file.getName());

        // The preview loads straight from the Uri. RGB_565 uses 2 bytes per pixel instead of 4,
        // and fit().centerCrop() scales the image to the ImageView's size.
        Picasso.get().load(imageUri).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_picture);
    }

    /**
     * Public so the date picker can report its choice. The string is stored and shown exactly as
     * given.
     */
    public void setExpireDate(String date) {
        expire_date = date;
        _expire_date_btn.setText(date);
    }

    public void showTimePicker() {
        Calendar c = Calendar.getInstance();
        // A 24-hour picker that starts at the current time. Both parts are zero-padded, so hour 9
        // and minute 5 become "09:05".
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            String hora = (hour < 10 ? "0" : "") + hour;
            String minutos = (minute < 10 ? "0" + minute : "" + minute);
            expire_time = hora + ":" + minutos;
            _expire_time_btn.setText(expire_time);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Every failing field is flagged in one pass rather than stopping at the first. Only the
     * business → price → balance checks form a chain, so with no business chosen the price is not
     * examined at all.
     */
    public boolean validate() {
        String name = _nameText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();
        String nota = _notaText.getText().toString().trim();
        String price = _priceText.getText().toString().trim();
        boolean valid = true;

        // reset errors
        _nameText.setError(null);
        // Errors from any earlier attempt are cleared first, so only this pass's problems remain
        // visible.
        _notaText.setError(null);
        _descriptionText.setError(null);
        _priceText.setError(null);

        if (currentBusiness == null) {
            ShowMessage.info(getResources().getString(R.string.select_business), findViewById(android.R.id.content));
            valid = false;
        } else if (price.isEmpty()) {
            _priceText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (Utils.toDouble(price) == 0) {
            ShowMessage.info(getResources().getString(R.string.input_amount_to_pay), findViewById(android.R.id.content));
            valid = false;
        } else {
            // Compares the price against the loaded balance. Because saldo is 0.0 until
            // loadSaldo() answers, any positive price fails until then. For example, saldo 10.0
            // with price "12.5" is rejected.
            if (saldo < Double.parseDouble(price)) {
                ShowMessage.info(getResources().getString(R.string.saldo_insuficiente_en_el_monedero_del_negocio), findViewById(android.R.id.content));
                valid = false;
            }
        }

        if (_filePath.equals("")) {
            ShowMessage.danger(getResources().getString(R.string.photo_required), findViewById(android.R.id.content));
            valid = false;
        }

        if (name.isEmpty()) {
            _nameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (nota.isEmpty()) {
            _notaText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (expire_date.equals("")) {
            ShowMessage.danger(getResources().getString(R.string.expire_date_is_required), findViewById(android.R.id.content));
            valid = false;
        }

        if (expire_time.equals("")) {
            ShowMessage.danger(getResources().getString(R.string.expire_time_is_required), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Builds a new non-cancellable dialog on each call and keeps only the latest one in
     * progressDialog. Each network callback dismisses it before anything else runs.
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

    public void uploadPhoto() {
        // Disabling the button blocks a second submit while requests are in flight. Every failure
        // path below turns it back on. On success it stays off until save()'s reply arrives.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String url = host + "uploads/image";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first because save() immediately opens its own "saving" dialog in this
            // field.
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> keysIt = obj.keys();
                Map<String, String> msg = new HashMap<>();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    String value = obj.getString(key);
                    msg.put(key, value);
                }
                if ("OK".equals(msg.get("status"))) {
                    // The filename the server returns becomes the contest's "portada" in the next
                    // request.
                    save(msg.get("filename"));
                } else {
                    ShowMessage.danger(msg.get("error"), findViewById(android.R.id.content));
                    _save_btn.setEnabled(true);
                }
            } catch (JSONException e) {
                _save_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Runs when Volley builds the body, so it reads whatever _filePath holds at that
                // moment. The image content is sent as a string from Utils.getStringImage,
                // together with its name and content type.
                File file = new File(_filePath);
                Uri uri = Uri.fromFile(file);

                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(sr);
    }

    /**
     * Enforces the order validate → upload → store. If validation fails, no request is sent.
     */
    public void saveContest() {
        if (!validate()) return;
        uploadPhoto();
    }

    public void save(String filename) {
        showProgress(getResources().getString(R.string.saving));
        // The form values are read now and captured by getParams(). The name is upper-cased before
        // sending.
        String _name = _nameText.getText().toString().trim().toUpperCase();
        String _description = _descriptionText.getText().toString().trim();
        String _nota = _notaText.getText().toString().trim();
        String _price = _priceText.getText().toString().trim();

        String url = host + "concursos/store";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // Re-enabled on any reply, so after a server-side rejection the user can correct the
            // form and retry.
            _save_btn.setEnabled(true);
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> keysIt = obj.keys();
                Map<String, String> msg = new HashMap<>();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    String value = obj.getString(key);
                    msg.put(key, value);
                }
                if ("OK".equals(msg.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    // Refreshes the contest list held on the application object, if one exists,
                    // before closing this screen. A non-"OK" status keeps the screen open and
                    // shows the server's error.
                    if (unomas.concursosFragment != null) unomas.concursosFragment.reload();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), msg.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // currentBusiness is read when the body is built. validate() has already made sure
                // it is non-null.
                params.put("biz_id", currentBusiness.getId());
                params.put("type", currentType);
                params.put("portada", filename);
                params.put("name", _name);
                params.put("description", _description);
                params.put("nota", _nota);
                params.put("price", _price);
                // Seconds are appended to the picked time, so "09:05" is sent as "09:05:00" after
                // the date and a space.
                params.put("expire_at", expire_date + " " + expire_time + ":00");
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(sr);
    }
}
