package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.Utils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {
    private MaterialDialog airtmTransferDialog, confirmTransactionDialog, tronTransferDialog, etheremTransferDialog, walletTransferDialog;

    private Double saldo = 0D;
    private User usuario = new User();
    private String host;
    private UNOMAS unomas;
    private Handler handler;
    private ProgressDialog progressDialog;

    private String _transaction_id = "";

    /**
     * Asks the server for the AirTM email linked to this business, then opens the transfer dialog
     * prefilled with it.
     */
    private void loadAirTmAccount() {
        String url = host + "wallet/airtm/account";
        Log.e("URL", url);

        // A new request queue is created on each call, with its own worker threads.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // The reply is flattened into a map of strings with getString, so nested objects
                // arrive as their JSON text. If "status" is missing, get() returns null and
                // equals() throws a NullPointerException, which this catch does not handle.
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                // Any status other than "OK" still opens the dialog, with an empty email for the
                // user to type in.
                if (jRespon.get("status").equals("OK")) {
                    showTransfer2AirTm(jRespon.get("email"));
                } else {
                    showTransfer2AirTm("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };

        // Zero timeout, zero retries and a zero backoff multiplier mean Volley makes a single
        // attempt and never resends this POST on its own. The transfer requests below rely on
        // this, since a resend could move the money twice.
        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Builds the AirTM transfer dialog. autoDismiss(false) keeps it open while fields fail
     * validation; it closes only through the close button or after the server confirms the
     * transfer.
     */
    private void showTransfer2AirTm(String email) {
        airtmTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_airtm)
                .customView(R.layout.content_airtm_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText eEmail = (EditText) dialog.findViewById(R.id.email);
                    EditText eAmount = (EditText) dialog.findViewById(R.id.amount);
                    EditText ePassword = (EditText) dialog.findViewById(R.id.password);

                    String address = eEmail.getText().toString();
                    String password = ePassword.getText().toString();
                    // Checks run in order and stop at the first failure: email present, email
                    // format, amount present, amount at least 10, then password. Only one field
                    // shows an error at a time.
                    if(address.isEmpty()) {
                        eEmail.setError(getString(R.string.error_field_required));
                    } else if(!Utils.isValidEmail(address)) {
                        eEmail.setError(getString(R.string.error_invalid_email));
                    } else if(eAmount.getText().toString().isEmpty()) {
                        eAmount.setError(getString(R.string.error_field_required));
                    } else if(Double.parseDouble(eAmount.getText().toString().trim()) < 10D) {
                        eAmount.setError(getResources().getString(R.string.error_min_10_usd));
                    } else if(password.isEmpty()) {
                        ePassword.setError(getString(R.string.error_field_required));
                    } else {
                        double mount = Double.parseDouble(eAmount.getText().toString());
                        // One unit of the balance is kept back for the fee
                        if(saldo - 1 >= mount) {
                            sendTransfer2AirTm(address, mount, password);
                        } else if(saldo == mount) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_leave_for_fee), Toast.LENGTH_SHORT).show();
                        } else {
                            eAmount.setError(getString(R.string.no_fund_to_send));
                        }
                    }
                })
                .build();

        ((EditText) airtmTransferDialog.findViewById(R.id.email)).setText(email);
        // The dialog's custom view is inflated by build(), so these lookups must come after
        // build() and before show().
        EditText passwordText = (EditText) airtmTransferDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) airtmTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            // Switches the password field between masked and plain text. Any transformation other
            // than the password one counts as visible, so the next tap masks it again.
            if(passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        airtmTransferDialog.show();
    }

    /**
     * Sends the AirTM transfer. On success it schedules a balance reload, closes the dialog and
     * refreshes the transactions list if that fragment exists.
     */
    private void sendTransfer2AirTm(String email, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/airtm/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismisses the progress dialog first, on both success and failure, so it never stays
            // on screen after a reply.
            progressDialog.dismiss();
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    // The balance reload is delayed 2000 ms rather than run at once. The dialog
                    // and list updates below do not wait for it.
                    handler.postDelayed(loadAmount, 2000);
                    airtmTransferDialog.dismiss();
                    // The fragment is held on the shared app object and may not exist yet, so it
                    // is reloaded only when set.
                    if(unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    // The server's "error" text is shown as is. If the reply has no such key, the
                    // toast text is null.
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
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
                // getParams runs when Volley builds the request body, so the token and business id
                // are read at send time, not when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());

                params.put("email", email);
                // String.valueOf on a Double gives Java's decimal form, for example 12.5 becomes
                // "12.5" and 10 becomes "10.0".
                params.put("amount",  String.valueOf(amount));
                params.put("password",  password);
                return params;
            }
        };

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Same flow as the AirTM transfer but for a Tron address given as hash. The dialog closed on
     * success is tronTransferDialog.
     */
    private void sendTron2Wallet(String hash, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/tron/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    tronTransferDialog.dismiss();
                    if(unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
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
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());

                params.put("hash", hash);
                params.put("amount",  String.valueOf(amount));
                params.put("password",  password);
                return params;
            }
        };

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Same flow for an Ethereum address given as hash. On success it closes etheremTransferDialog.
     */
    private void sendEthereum2Wallet(String hash, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/ethereum/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    etheremTransferDialog.dismiss();
                    if(unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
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
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());

                params.put("hash", hash);
                params.put("amount",  String.valueOf(amount));
                params.put("password",  password);
                return params;
            }
        };

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Posts to the bitcoin endpoint and also sends the fee and two currency fields, passed through
     * unchanged.
     */
    private void sendTransfer2Wallet(String hash, Double amount, Double fee, String password, String moneda,
            String moneda2) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/bitcoin/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    walletTransferDialog.dismiss();
                    if(unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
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
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());

                params.put("hash", hash);
                params.put("amount",  String.valueOf(amount));
                // Sent as a separate value; nothing here subtracts it from amount.
                params.put("fee",  String.valueOf(fee));
                params.put("password",  password);
                params.put("moneda",  moneda);
                params.put("moneda2",  moneda2);
                return params;
            }
        };

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Replaces the progressDialog field on every call, so the callbacks dismiss the most recent
     * dialog. A NullPointerException, for example from a missing window, is swallowed and leaves
     * the new dialog unshown.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            // Not cancelable and not closed by outside touches, so only the request callbacks can
            // remove it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch(NullPointerException e) {

        }
    }

    /**
     * Internal transfer from the business wallet, identified by its hash, to an employee's user
     * id. The amount string goes out exactly as typed.
     */
    private void sendMoney(Employee employee, String amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    // On success this closes the confirmation dialog, not a transfer dialog.
                    confirmTransactionDialog.dismiss();
                    if(unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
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
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from",  unomas.myBiz.getHash());
                // Unlike the external transfers, the type here is "employee", not "biz".
                params.put("type", "employee");
                params.put("biz_id", unomas.myBiz.getId());

                params.put("to",  employee.getUser().getId());
                params.put("amount",  amount);
                params.put("password",  password);
                return params;
            }
        };

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * Looks up a transaction by hash, only while _transaction_id is empty; otherwise the call does
     * nothing.
     */
    public void searchTransaction(String hash) {
        if(_transaction_id.equals("")) {
            String url = host + "wallet/transactions/search";
            Log.e("URL", url);
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jResult = new JSONObject(response);
                    Iterator<String> iterator = jResult.keys();
                    Map<String, String> jRespon = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        jRespon.put(key, jResult.getString(key));
                    }
                    if (jRespon.get("status").equals("OK")) {
                        // "transaction" arrived as JSON text through the flattening above and is
                        // parsed again here. Only id and source are copied into the Transaction
                        // shown.
                        JSONObject jTransaction = new JSONObject(jRespon.get("transaction"));
                        iterator = jTransaction.keys();
                        Map<String, String> jMapTransaction = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            jMapTransaction.put(key, jTransaction.getString(key));
                        }

                        Transaction transaction = new Transaction();
                        transaction.setId(jMapTransaction.get("id"));
                        transaction.setSource(jMapTransaction.get("source"));
                        showTransactionDialog(transaction);
                    } else {
                        Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    // "all" asks for a match in any source, not only this business's own.
                    params.put("source", "all");
                    params.put("hash", hash);
                    return params;
                }
            };
            eRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0f));
            queue.add(eRequest);
        }
    }

    /**
     * Resolves a scanned or typed hash to a business or a user and opens the matching payment box.
     */
    public void searchHash(String hash) {
        String url = host + "wallet/hash/search";
        Log.e("URL", url);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if (jRespon.get("status").equals("OK")) {
                    // Any type other than "biz" is treated as a user, and a "user" object is
                    // expected.
                    if(jRespon.get("type").equals("biz")) {
                        // The nested object is parsed again from its string form, as with the
                        // transaction search.
                        JSONObject jBusiness = new JSONObject(jRespon.get("business"));
                        iterator = jBusiness.keys();
                        Map<String, String> jMapBusiness = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            jMapBusiness.put(key, jBusiness.getString(key));
                        }

                        Business business = new Business();
                        business.setId(jMapBusiness.get("id"));
                        business.setLogo(jMapBusiness.get("logo"));
                        business.setName(jMapBusiness.get("name"));
                        business.setRuc(jMapBusiness.get("ruc"));

                        showPaymentBox(business);
                    } else {
                        JSONObject jUser = new JSONObject(jRespon.get("user"));
                        iterator = jUser.keys();
                        Map<String, String> jMapUser = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            jMapUser.put(key, jUser.getString(key));
                        }

                        User user = new User();
                        user.setId(jMapUser.get("id"));
                        user.setFirstName(jMapUser.get("first_name"));
                        user.setLastName(jMapUser.get("last_name"));
                        user.setEmail(jMapUser.get("email"));
                        // The avatar is kept on a new Profile attached to the user, since that is
                        // where it is read from.
                        Profile profile = new Profile();
                        profile.setAvatar(jMapUser.get("avatar"));
                        user.setProfile(profile);

                        showUserPaymentBox(user);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), jRespon.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("hash", hash);
                return params;
            }
        };
        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }
}
