/*
 * Shows one course fetched from the API and lets the user obtain it and play its videos. onCreate
 * reads the auth token from the session and the course id from the launching intent. loadCurso
 * then posts to courses/{id}, turns the JSON into a Courses object with its author and videos, and
 * fillData binds it to the header views and the video list. Tapping the price either obtains a
 * free course at once or opens a wallet choice, whose confirmation dialog asks for a password and
 * loads the wallet balance before makePayment posts the purchase. A successful purchase marks the
 * shared curso as enabled, and the list's play buttons check that flag on every tap before setView
 * records a view and opens the player.
 */
package ec.unomas.app.cursos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Courses;
import ec.unomas.app.models.CursoVideo;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.video.FullscreenActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here is a Volley form POST, and Volley delivers its callbacks on the main thread,
 * which is why the listeners update views and dialogs directly.
 */
public class CursoActivity extends AppCompatActivity {

    /**
     * Session store, read once in onCreate to get the auth token.
     */
    SessionManager session;
    /**
     * host is the API base that every endpoint path is appended to; s3 is the base for cover
     * images, joined with /images/ and the file name.
     */
    private String host, s3;
    private RoundedImageView portada;
    private UNOMAS unomas;
    /**
     * Starts as an empty Courses and is replaced by loadCurso. makePayment receives this same
     * object, so its setEnabled(true) is what the play buttons see afterwards.
     */
    private Courses curso = new Courses();
    /**
     * Holds only the auth token taken from the session; each authenticated request copies it into
     * its token form field.
     */
    private User usuario = new User();
    private TextView description, duration, author, precio, puntos;
    private CustomListAdapter adapterNormal;
    /**
     * Set by confirmMultichainPayment. loadSaldo writes the balance into it and makePayment
     * dismisses it after a successful multichain purchase, so both rely on the dialog having been
     * built first.
     */
    private MaterialDialog confirmMultichainTransactionDialog;
    private ListView list_videos;
    /**
     * Replaced on each showProgress call; makePayment's callbacks dismiss whatever dialog is
     * stored here when its reply or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by confirmUsdtPayment. loadSaldoUsdt fills its balance lines and makePayment dismisses
     * it after a successful usdt purchase.
     */
    private MaterialDialog confirmUsdtTransactionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curso);

        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userData = session.getUserDetails();
        // The getParams overrides of loadCurso, loadSaldo, loadSaldoUsdt and makePayment read the
        // token from the usuario field when Volley builds each request body.
        usuario.setAuthToken(userData.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        description = (TextView) findViewById(R.id.name);

        TextView videos_txt = (TextView) findViewById(R.id.videos_txt);
        // Section labels are upper-cased in code and given a trailing colon, so a label text abc
        // is shown as ABC:.
        videos_txt.setText(getResources().getString(R.string.videos).toUpperCase() + ":");

        TextView puntos_txt = (TextView) findViewById(R.id.puntos_txt);
        puntos_txt.setText(getResources().getString(R.string.puntos).toUpperCase() + ":");

        duration = (TextView) findViewById(R.id.videos);
        portada = (RoundedImageView) findViewById(R.id.portada);
        author = (TextView) findViewById(R.id.author);
        puntos = (TextView) findViewById(R.id.puntos);
        precio = (TextView) findViewById(R.id.precio);
        list_videos = (ListView) findViewById(R.id.list_videos);

        // Loading starts only after every view field is bound, because fillData writes to them
        // when the reply arrives.
        loadCurso(getIntent().getStringExtra("curso_id"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches one course with a POST that carries the auth token. On status OK it rebuilds curso
     * from the reply and calls fillData. Any other status shows the server's error text, and a
     * parse failure or network error shows the generic connection message.
     */
    public void loadCurso(String id) {

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        String url = host + "courses/" + id;
        Log.e("URL", url);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {

            JSONObject j = null;
            try {
                j = new JSONObject(response);

                // Every top-level value is flattened to a string. org.json's getString renders
                // nested objects and arrays as JSON text, which is why course, user, biz and
                // videos are parsed again from strings below.
                Iterator<String> keys = j.keys();

                Map<String, String> params = new HashMap<>();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = j.getString(key);
                    params.put(key, value);
                }

                // Writing the check as "OK".equals(...) means a missing status key does not throw;
                // the reply simply falls to the error branch.
                if ("OK".equals(params.get("status"))) {

                    JSONObject j_curso = new JSONObject(params.get("course"));

                    Iterator<String> curso_keys = j_curso.keys();

                    Map<String, String> curso_params = new HashMap<>();

                    while( curso_keys.hasNext() ) {
                        String key = curso_keys.next();
                        String value = j_curso.getString(key);
                        curso_params.put(key, value);
                    }

                    curso = new Courses();
                    curso.setId(curso_params.get("id"));
                    curso.setTipo(curso_params.get("tipo"));

                    // tipo picks the author source: the value user reads a nested user object, and
                    // any other value reads a nested biz object. fillData makes the same split
                    // when it shows and links the author.
                    if (curso.getTipo().equals("user")) {
                        JSONObject user = new JSONObject(curso_params.get("user"));
                        Iterator<String> user_keys = user.keys();

                        Map<String, String> user_params = new HashMap<>();

                        while( user_keys.hasNext() ) {
                            String key = user_keys.next();
                            String value = user.getString(key);
                            user_params.put(key, value);
                        }

                        // This local variable is separate from the usuario field, which keeps
                        // holding the auth token.
                        User usuario = new User();
                        usuario.setId(user_params.get("id"));
                        usuario.setFirstName(user_params.get("first_name"));
                        usuario.setLastName(user_params.get("last_name"));

                        curso.setUser(usuario);
                    } else {
                        JSONObject biz = new JSONObject(curso_params.get("biz"));
                        Iterator<String> biz_keys = biz.keys();

                        Map<String, String> biz_params = new HashMap<>();

                        while( biz_keys.hasNext() ) {
                            String key = biz_keys.next();
                            String value = biz.getString(key);
                            biz_params.put(key, value);
                        }

                        Business b = new Business();
                        b.setId(biz_params.get("id"));
                        b.setName(biz_params.get("name"));

                        curso.setBiz(b);
                    }

                    curso.setName(curso_params.get("name"));
                    curso.setImage(curso_params.get("image"));
                    // amount and puntos arrive as text and are parsed to double, so a reply value
                    // of 10 becomes 10.0.
                    curso.setAmount(Double.parseDouble(curso_params.get("amount")));
                    curso.setPuntos(Double.parseDouble(curso_params.get("puntos")));
                    curso.setCategory(curso_params.get("category"));
                    // Boolean.parseBoolean returns true only for the text true, ignoring case. Any
                    // other value, including a missing key, leaves the course locked.
                    curso.setEnabled(Boolean.parseBoolean(curso_params.get("enabled")));

                    List<CursoVideo> videos = new ArrayList<>();

                    // Each video element goes through the same flatten-to-strings step, so views
                    // must be numeric text for Integer.parseInt to read it.
                    JSONArray array = new JSONArray(curso_params.get("videos"));
                    for (int i=0; i < array.length(); i++)
                    {
                        JSONObject video = array.getJSONObject(i);

                        Iterator<String> video_keys = video.keys();

                        Map<String, String> video_params = new HashMap<>();

                        while( video_keys.hasNext() ) {
                            String key = video_keys.next();
                            String value = video.getString(key);
                            video_params.put(key, value);
                        }

                        CursoVideo v = new CursoVideo();
                        v.setId(video_params.get("id"));
                        v.setDescription(video_params.get("description"));
                        v.setThumbnail(video_params.get("thumbnail"));
                        v.setFilename(video_params.get("filename"));
                        v.setDuration(video_params.get("duration"));
                        v.setViews(Integer.parseInt(video_params.get("views")));

                        videos.add(v);
                    }

                    curso.setCursoVideos(videos);

                    // Called only after curso is fully built, since fillData reads its videos,
                    // author and price.
                    fillData();


                } else {
                    Toast toast1 = Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT);
                    toast1.show();
                }

            } catch (JSONException e) {
                Toast toast1 =
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                toast1.show();
            }

        }, error -> {
            Toast toast1 =
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
            toast1.show();
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                return MyData;
            }
        };

        // Zero retries means each request is sent once and a failure goes straight to the error
        // listener.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyRequestQueue.add(MyStringRequest);

    }

    /**
     * Binds curso to the header and the list. The cover is loaded from s3/images/name, showing a
     * progress icon while loading and a placeholder on failure or when the name is empty.
     */
    private void fillData() {
        try {
            if (!curso.getImage().equals("")) {
                Picasso.get().load(s3 + "/images/" + curso.getImage()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(portada);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(portada);
            }
            description.setText(curso.getName());
            duration.setText(String.valueOf(curso.getCursoVideos().size()));
            puntos.setText(String.valueOf(curso.getPuntos()));
            // Only a locked course shows the price label and gets a click handler; for an enabled
            // course the label is hidden.
            if (!curso.isEnabled()) {
                if (curso.getAmount() > 0) {
                    // The raw double is printed, so an amount of 12.5 reads 12.5 USD here, while
                    // the confirmation dialogs show 12.50 USD.
                    precio.setText(curso.getAmount() + " USD");
                    precio.setBackground(getResources().getDrawable(R.drawable.label_primary));
                } else {
                    precio.setText(getResources().getString(R.string.gratis).toUpperCase());
                    precio.setBackground(getResources().getDrawable(R.drawable.label_success));
                }
                // The amount is checked again at tap time. A positive price opens the wallet
                // choice; otherwise the course is obtained at once through makePayment with wallet
                // free and an empty password.
                precio.setOnClickListener(view -> {
                    if (curso.getAmount() > 0) {
                        showPaymentMethods(curso);
                    } else {
                        makePayment("free", curso, "");
                    }
                });
            } else {
                precio.setVisibility(View.GONE);
            }
            // The author label opens the matching profile screen, passing user_id or biz_id taken
            // from the parsed author.
            if (curso.getTipo().equals("user")) {
                author.setText(curso.getUser().getFullname());
                author.setOnClickListener(view -> {
                    Intent i = new Intent(getApplicationContext(), UserProfileActivity.class);
                    i.putExtra("user_id", curso.getUser().getId());
                    startActivity(i);
                });
            } else {
                author.setText(curso.getBiz().getName());
                author.setOnClickListener(view -> {
                    Intent i = new Intent(getApplicationContext(), BusinessProfileActivity.class);
                    i.putExtra("biz_id", curso.getBiz().getId());
                    startActivity(i);
                });
            }

            // The adapter wraps the course's own video list, so its rows show curso exactly as
            // loadCurso built it.
            adapterNormal = new CustomListAdapter(getApplicationContext(), curso.getCursoVideos());
            list_videos.setAdapter(adapterNormal);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Offers the two wallets as list items and routes the tap by comparing its text with the same
     * string resources, so the two labels must stay distinct.
     */
    private void showPaymentMethods(Courses curso) {
        ArrayList<String> modalidades = new ArrayList<>();
        modalidades.add(getResources().getString(R.string.pay_from_multichain_wallet));
        modalidades.add(getResources().getString(R.string.pay_from_usdt_wallet));

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_payment_method))
                .items(modalidades)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if (text.equals(getResources().getString(R.string.pay_from_multichain_wallet))) {
                        confirmMultichainPayment(curso);
                    } else if (text.equals(getResources().getString(R.string.pay_from_usdt_wallet))) {
                        confirmUsdtPayment(curso);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Builds the password dialog for the multichain wallet, fills in the course price with two
     * decimals, shows the dialog and then requests the USD balance into it.
     */
    private void confirmMultichainPayment(Courses curso) {
        confirmMultichainTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_taxi_payment, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.pay)
                .onPositive((dialog, which) -> {
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    // The trimmed password is both checked and sent, so leading and trailing
                    // spaces are never part of it.
                    if (!password.getText().toString().trim().isEmpty()) {
                        makePayment("multichain", curso, password.getText().toString().trim());
                    } else {
                        Toast toast1 =
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT);
                        toast1.show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        TextView valor = (TextView) confirmMultichainTransactionDialog.findViewById(R.id.valor);
        // BigDecimal.valueOf works from the double's shortest text, so 9.995 rounds half-up to
        // 10.00 and 12.5 shows as 12.50.
        valor.setText(BigDecimal.valueOf(curso.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " USD");

        EditText password = (EditText) confirmMultichainTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmMultichainTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            // Each tap swaps between the shared PasswordTransformationMethod instance, which masks
            // the text, and HideReturnsTransformationMethod, which shows it. Comparing with that
            // singleton tells which state is active.
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmMultichainTransactionDialog.show();

        // The balance is requested only after the dialog field is assigned, because loadSaldo
        // writes into this dialog's saldo view.
        loadSaldo("USD");
    }

    /**
     * Follows the same flow as the multichain dialog but uses a different layout, makes an extra
     * TRX balance line visible, and shows a USDT total equal to the USD price. For example, 12.5
     * gives 12.50 USD and 12.50 USDT.
     */
    private void confirmUsdtPayment(Courses courses) {
        confirmUsdtTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_wallet_payment, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.pay)
                .onPositive((dialog, which) -> {
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    if (!password.getText().toString().trim().isEmpty()) {
                        makePayment("usdt", courses, password.getText().toString().trim());
                    } else {
                        Toast toast1 =
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT);
                        toast1.show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        TextView valor = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.valor);
        TextView saldo_trx = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
        // saldo_trx is made visible before loadSaldoUsdt fills it with the TRX balance.
        saldo_trx.setVisibility(View.VISIBLE);
        valor.setText(BigDecimal.valueOf(courses.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " USD");

        TextView total = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.total);
        total.setText(BigDecimal.valueOf(courses.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " USDT");

        EditText password = (EditText) confirmUsdtTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmUsdtTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmUsdtTransactionDialog.show();

        // Called after the dialog field is set, since loadSaldoUsdt writes into this dialog.
        loadSaldoUsdt();
    }

    /**
     * Posts the token, type user and the currency. On OK it writes the returned balance followed
     * by the currency code into the multichain dialog; for example, a balance of 40.2 with USD
     * shows 40.2 USD. Other statuses show the server error.
     */
    private void loadSaldo(String moneda) {
        String url = host + "wallet/balance";

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {

            JSONObject j = null;
            try {
                j = new JSONObject(response);

                Iterator<String> keys = j.keys();

                Map<String, String> params = new HashMap<>();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = j.getString(key);
                    params.put(key, value);
                }

                if ("OK".equals(params.get("status"))) {
                    // confirmMultichainTransactionDialog is set at this point because
                    // confirmMultichainPayment is the only caller of loadSaldo, and it builds the
                    // dialog first.
                    TextView monto = (TextView) confirmMultichainTransactionDialog.findViewById(R.id.saldo);
                    monto.setText(params.get("balance") + " " + moneda);
                } else {
                    Toast toast1 = Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT);
                    toast1.show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<>();

                MyData.put("token", usuario.getAuthToken());
                MyData.put("type", "user");
                MyData.put("moneda", moneda);

                return MyData;
            }
        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Fetches both balances of the USDT wallet in one call and writes the usdt value with USDT and
     * the trx value with TRX into the USDT dialog.
     */
    private void loadSaldoUsdt() {
        String url = host + "wallet/usdt/saldo";

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {

            JSONObject j = null;
            try {
                j = new JSONObject(response);

                Iterator<String> keys = j.keys();

                Map<String, String> params = new HashMap<>();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = j.getString(key);
                    params.put(key, value);
                }

                if ("OK".equals(params.get("status"))) {
                    // confirmUsdtTransactionDialog is set at this point because confirmUsdtPayment
                    // builds it before calling this method.
                    TextView monto = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo);
                    monto.setText(params.get("usdt") + " USDT");
                    TextView monto_trx = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
                    monto_trx.setText(params.get("trx") + " TRX");
                } else {
                    Toast toast1 = Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT);
                    toast1.show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<>();

                MyData.put("token", usuario.getAuthToken());
                MyData.put("type", "user");

                return MyData;
            }
        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Shows a blocking progress dialog, then posts the token, course id, password and wallet to
     * buy/course. The progress dialog is closed on either outcome before the reply is handled.
     */
    private void makePayment(String wallet, Courses curso, String password) {
        showProgress(getResources().getString(R.string.obtaining));

        String url = host + "buy/course";
        Log.e("URL", url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            JSONObject j = null;
            try {
                j = new JSONObject(response);

                Iterator<String> keys = j.keys();

                Map<String, String> params = new HashMap<>();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = j.getString(key);
                    params.put(key, value);
                }

                if ("OK".equals(params.get("status"))) {
                    // Only the dialog for the wallet that was used is dismissed. For wallet free
                    // no confirmation dialog was opened, so neither is touched.
                    if (wallet.equals("multichain")) {
                        confirmMultichainTransactionDialog.dismiss();
                    }
                    if (wallet.equals("usdt")) {
                        confirmUsdtTransactionDialog.dismiss();
                    }
                    // Hiding the price and enabling the course in place unlocks the play buttons
                    // without a reload, since they read curso.isEnabled() on each tap.
                    precio.setVisibility(View.GONE);
                    curso.setEnabled(true);
                    Toast toast1 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.obtained), Toast.LENGTH_SHORT);
                    toast1.show();
                } else {
                    // A failed purchase leaves the confirmation dialog open, so the user can
                    // correct the password and press Pay again.
                    Toast toast1 = Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT);
                    toast1.show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast toast1 =
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                toast1.show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast toast1 =
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
            toast1.show();
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<>();

                MyData.put("token", usuario.getAuthToken());
                MyData.put("curso_id", curso.getId());
                MyData.put("password", password);
                MyData.put("wallet", wallet);
                return MyData;
            }
        };

        // With no retries, Volley never posts a slow purchase request a second time.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Creates a non-cancelable, indeterminate dialog with a transparent window background. It
     * stays on screen until a callback dismisses the progressDialog field.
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

    /**
     * Binds each CursoVideo to a list_videos row. Playback is gated on the activity's curso field,
     * which the adapter reads directly as an inner class.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<CursoVideo> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, List<CursoVideo> listData) {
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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
            // tag only when no view is handed back for reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_videos, null);
                holder = new ViewHolder();
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's video is overwritten on every bind, so a recycled row always points at
            // the video it now shows.
            holder.video = listData.get(position);
            holder.description.setText(listData.get(position).getDescription());
            holder.duration.setText(listData.get(position).getDuration());

            // The holder is stored in the button's tag, so the click handler finds the current
            // row's video rather than the one bound when the row was first created.
            holder.play_btn.setTag(holder);

            holder.play_btn.setOnClickListener(v -> {
                CustomListAdapter.ViewHolder holder1 = (CustomListAdapter.ViewHolder) v.getTag();

                // Checked at tap time, so a course bought on this screen plays without rebuilding
                // the list.
                if (curso.isEnabled()) {
                    setView(holder1.video);
                } else {
                    Toast toast1 =
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.you_must_pay_to_access_this_course), Toast.LENGTH_SHORT);
                    toast1.show();
                }

            });

            return convertView;
        }

        class ViewHolder {
            TextView description, duration;
            ImageView play_btn;
            CursoVideo video;
        }
    }

    /**
     * Posts the video id to courses/view without a token. On any successful response, whatever its
     * content, it opens the fullscreen player with the video's file name; only a network error
     * stops playback and shows the connection message.
     */
    public void setView(CursoVideo video) {

        String url = host + "courses/view";

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            Intent intent = new Intent(getApplicationContext(), FullscreenActivity.class);
            intent.putExtra("filename", video.getFilename());
            startActivity(intent);
        }, error -> {
            Toast toast1 =
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
            toast1.show();
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("id", video.getId());

                return MyData;
            }
        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyRequestQueue.add(MyStringRequest);
    }

}
