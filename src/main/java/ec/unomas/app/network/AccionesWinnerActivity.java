/*
 * Shows the user's WNR balance and walks them through sending WNR to another user. The balance
 * request (loadAmount) runs shortly after creation, whenever the balance label is tapped, and two
 * seconds after a successful send, and it stores the number in saldo. The send menu item opens a
 * search dialog. A successful lookup builds a User and opens the amount dialog, the amount is
 * checked against saldo, and a password dialog then leads to the send request. Every request is a
 * form POST carrying the session token from the usuario field, and each reply is flattened into a
 * map of string values before its status is checked.
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccionesWinnerActivity extends AppCompatActivity {

    private Handler handler;
    private TextView amount_wnr;
    private String host, s3;
    /**
     * These are fields because the async reply handlers must close them: the search dialog when a
     * user is found, and the confirm dialog when a send succeeds.
     */
    private MaterialDialog phoneSearchDialog, confirmTransactionDialog;
    /**
     * Last balance reported by the server, in whole WNR. Because it starts at 0, every positive
     * amount is refused until the first balance reply arrives, and a later failed request leaves
     * the old value in place.
     */
    private Integer saldo = 0;
    /**
     * Replaced by each showProgress call; reply handlers dismiss whichever dialog is stored here
     * when they run.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Holds only the session id and auth token; every getParams below reads the token from this
     * field.
     */
    private User usuario = new User();
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acciones_winner);

        unomas = (UNOMAS) getApplication();
        handler = new Handler();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        amount_wnr = (TextView)findViewById(R.id.wnr);

        // Tapping the balance reloads it; posting through the handler runs loadAmount on the main
        // thread.
        amount_wnr.setOnClickListener(view -> handler.post(loadAmount));

        // First balance load, queued 100 ms after onCreate.
        handler.postDelayed(loadAmount, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        // The send item opens the search dialog and then still falls through to the default
        // handling.
        if(id == R.id.action_send) {
            showEnviarAcciones();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * autoDismiss(false) keeps the dialog open after Search, so an empty or failed lookup can be
     * retried; only searchPhoneNumber's success path dismisses it.
     */
    private void showEnviarAcciones()
    {
        phoneSearchDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.transfer_acciones))
                .content(R.string.input_phone_or_username)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.mobile_or_username, R.string.empty, (MaterialDialog dialog, CharSequence input) -> {
                    if(!input.toString().trim().isEmpty()) {
                        searchPhoneNumber(input.toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Builds a fresh non-cancelable indeterminate spinner with a transparent window background and
     * stores it in progressDialog; a NullPointerException during setup is caught and ignored.
     */
    public void showProgress(String message)
    {
        try
        {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        catch(NullPointerException npe){}
    }

    /**
     * Looks up a recipient by the typed text. On status OK the nested user value is parsed again
     * and copied into a new User, whose Profile keeps the typed text as its phone. The search
     * dialog then closes and the amount dialog opens. Any other status shows the server's error
     * text and leaves the search dialog open.
     */
    private void searchPhoneNumber(String phone)
    {
        showProgress(getResources().getString(R.string.searching));

        String uri = host + "wallet/phone/search";

        Log.e("URL", uri);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                (response) -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        // Flattens the top level with getString, which turns nested objects into
                        // their JSON text, so a reply like {'status':'OK','user':{...}} gives a
                        // map whose user entry must be parsed again below.
                        Map responseMap = new HashMap();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            responseMap.put(key, res.getString(key));
                        }

                        if ("OK".equals(responseMap.get("status"))) {
                            JSONObject user = new JSONObject((String) responseMap.get("user"));
                            Iterator<String> userIter = user.keys();
                            Map responseUserMap = new HashMap();
                            while (userIter.hasNext()) {
                                String keyuser = userIter.next();
                                responseUserMap.put(keyuser, user.getString(keyuser));
                            }

                            // This local User shadows the field; the request token still comes
                            // from the field in getParams.
                            User usuario = new User();
                            usuario.setId((String) responseUserMap.get("id"));
                            usuario.setFirstName((String) responseUserMap.get("first_name"));
                            usuario.setLastName((String) responseUserMap.get("last_name"));

                            Profile profile = new Profile();
                            profile.setAvatar((String) responseUserMap.get("avatar"));
                            profile.setGender((String) responseUserMap.get("gender"));
                            // The phone shown in the next dialog is the search text, which may be
                            // a username rather than a number.
                            profile.setPhone(phone);
                            usuario.setProfile(profile);

                            phoneSearchDialog.dismiss();
                            showTransfer2UserBox(usuario);

                        } else {
                            Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                (error) ->
                {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);
                return params;
            }
        };

        // Zero retries: each POST is sent once, and a failure goes straight to the error listener
        // instead of being repeated.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, (float) 0));
        queue.add(postRequest);
    }

    /**
     * Shows the chosen recipient and asks for an amount. Transfer parses the cantidad field as an
     * int and goes on only when saldo covers it. With saldo 50, an amount of 50 opens the password
     * dialog and closes this one, while 60 shows the no-funds message and keeps this dialog open.
     */
    private void showTransfer2UserBox(final User user)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.transfer_acciones_to))
                .customView(R.layout.content_transfer_cantidad_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    EditText cantidad_box = (EditText) dialog.findViewById(R.id.cantidad);
                    int amount;
                    try {
                        amount = Integer.parseInt(cantidad_box.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(saldo >= amount) {
                        confirmUserTransaction(user, amount);
                        dialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }

                })
                .negativeText(R.string.cancel)
                .onNegative((MaterialDialog dialog, DialogAction which) -> {
                    dialog.dismiss();
                });

        MaterialDialog enviarBox = builder.build();

        // The views are filled on the built dialog before show, so the recipient details are
        // already in place when it appears.
        ImageView avatar = (ImageView) enviarBox.findViewById(R.id.avatar);
        TextView name = (TextView) enviarBox.findViewById(R.id.name);
        TextView phone = (TextView) enviarBox.findViewById(R.id.phone);

        // An empty avatar name falls back to a bundled image: gender m gets the male one and any
        // other value gets the female one. Otherwise the file is loaded from the s3 base under
        // /avatars/.
        if(user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            Picasso.get().load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        }
        else {
            if(user.getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
        }

        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());

        enviarBox.show();
    }

    /**
     * Asks for the transaction password before sending. Back and outside touches cannot cancel the
     * dialog, and Confirm does not close it. It stays until Cancel or until sendMoney2User's
     * success path dismisses it, so a rejected password can be entered again. A blank password
     * only shows a reminder.
     */
    private void confirmUserTransaction(final User user, final int amount) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    EditText password_box = (EditText) dialog.findViewById(R.id.password);

                    if(!password_box.getText().toString().trim().isEmpty())
                    {
                        sendMoney2User(user, amount, password_box.getText().toString().trim());
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((MaterialDialog dialog, DialogAction which) -> {
                    dialog.dismiss();
                });

        confirmTransactionDialog = builder.build();

        // The toggle compares the field's method against the shared PasswordTransformationMethod
        // instance, so any other method counts as already shown and flips back to masked.
        EditText pass = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);

        show_pass.setOnClickListener(v -> {
            if(pass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
            {
                pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else
            {
                pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmTransactionDialog.show();
    }

    /**
     * Posts the transfer with the recipient id, amount and password. On OK it schedules a balance
     * reload two seconds later, closes the confirm dialog, reloads the application's transactions
     * fragment if one is set, and shows the sent message. Otherwise the server's error appears and
     * the confirm dialog stays open.
     */
    private void sendMoney2User(final User receiver, final int amount, final String password) {
        showProgress(getResources().getString(R.string.sending));

        String uri = host + "acciones/send";

        Log.e("URL", uri);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                (response) -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        Map responseMap = new HashMap();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            responseMap.put(key, res.getString(key));
                        }

                        if ("OK".equals(responseMap.get("status"))) {

                            handler.postDelayed(loadAmount, 2000);
                            confirmTransactionDialog.dismiss();
                            if(unomas.accionesTransactionsFragment != null)
                                unomas.accionesTransactionsFragment.reload();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                (error) ->
                {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("to", receiver.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, (float) 0));
        queue.add(postRequest);
    }

    /**
     * Fetches the balance and updates both the label and saldo. The label is reset to 0 WNR first,
     * so 0 shows until a reply arrives. A network error is ignored, which leaves 0 on screen while
     * saldo keeps its previous value.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            amount_wnr.setText("0 WNR");

            String uri = host + "acciones/amount";

            Log.e("URL", uri);

            RequestQueue queue = HelperUtil.getRequestQueue(AccionesWinnerActivity.this);

            StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                    (response) -> {

                        try {
                            JSONObject res = new JSONObject(response);
                            Iterator<String> iter = res.keys();
                            Map responseMap = new HashMap();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                responseMap.put(key, res.getString(key));
                            }

                            if ("OK".equals(responseMap.get("status"))) {
                                // wnr must be an integer string; for example, 120 sets saldo to
                                // 120 and shows 120 WNR.
                                saldo = Integer.parseInt((String) responseMap.get("wnr"));
                                amount_wnr.setText((String) responseMap.get("wnr") + " WNR");
                            } else {
                                Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    (error) -> {})
            {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "user");
                    return params;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, (float) 0));
            queue.add(postRequest);
        }
    };
}
