package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    /**
     * The wallet balance that the transfer checks compare against. It starts at 0.0, so transfers
     * are refused until loadAmount has set it.
     */
    private Double saldo = 0.0;
    private User usuario = new User();
    private Handler handler;
    private ProgressDialog progressDialog;
    private MaterialDialog confirmTransactionDialog;
    /**
     * Id of the transaction currently being shown, set just before one of the detail runnables is
     * posted.
     */
    private String _transaction_id = "";
    private MaterialDialog paypalTransferDialog;
    private MaterialDialog transfer2BankDialog;
    private BankAccountsList2TransferAdapter adapterBankTransfer;


    /**
     * Opens the password prompt for a transfer to a user. The dialog stays open (autoDismiss
     * false, not cancelable) until the send succeeds or the user cancels. The title shows the raw
     * double amount.
     */
    private void confirmUserTransaction(final User user, final double amount, final String type) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by)+" "+amount)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, action) -> {
                    EditText txtPwd = (EditText) dialog.findViewById(R.id.password);
                    // The password is trimmed both for this emptiness check and for the value that
                    // is sent, so leading or trailing spaces never reach the server.
                    if(!txtPwd.getText().toString().trim().isEmpty()) {
                        sendMoney2User(user, amount, txtPwd.getText().toString().trim(), type);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, action) ->
                        dialog.dismiss()
                )
                .build();

        final EditText txtPwd = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView imgShowPassword = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        // Toggles between masked and plain text. The check compares against the shared
        // PasswordTransformationMethod instance, so any other transformation is treated as
        // unmasked.
        imgShowPassword.setOnClickListener(view -> {
            if (txtPwd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                txtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();

    }


    /**
     * Sends money from this business's wallet to a user. The caller-supplied type is passed
     * through, and on success the shared confirmTransactionDialog is dismissed, so this must
     * follow confirmUserTransaction.
     */
    private void sendMoney2User(final User user, final double amount, final String password, final String type) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        // A new RequestQueue is created on every call rather than shared across requests.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        // Every top-level value is flattened into a string, so nested objects or
                        // arrays arrive as JSON text that has to be parsed again.
                        Iterator<String> iterator = json.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        String key;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            respuesta.put(key, json.getString(key));
                        }
                        // A response with no "status" key makes get() return null, and calling
                        // equals on it throws NullPointerException, which the JSONException catch
                        // does not handle.
                        if (respuesta.get("status").equals("OK")) {
                            // The balance refresh is delayed by 2000 ms, so the wallet amount is
                            // reloaded after the send has completed instead of at the same moment.
                            handler.postDelayed(loadAmount, 2000);
                            confirmTransactionDialog.dismiss();
                            if(unomas.bizTransactionsFragment != null) {
                                unomas.bizTransactionsFragment.reload();
                            }
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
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
                params.put("biz_id", unomas.myBiz.getId());
                params.put("from", unomas.myBiz.getHash());
                params.put("type", type);
                params.put("to", user.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                // Only the parameter names are logged, not their values, so the password and token
                // stay out of the log.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };
        // Zero timeout and zero retries mean Volley never resends the POST by itself. A second
        // send is never triggered automatically after a timeout; the request either succeeds or
        // reports a connection error.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);

    }

    /**
     * Same endpoint as sendMoney2User, but the type is fixed to "biz" and biz_id is not sent. It
     * also dismisses confirmTransactionDialog, so it assumes that dialog is already built.
     */
    private void sendMoney2Biz(final Business biz, final double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> iterator = json.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        String key;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            respuesta.put(key, json.getString(key));
                        }
                        if (respuesta.get("status").equals("OK")) {
                            handler.postDelayed(loadAmount, 2000);
                            confirmTransactionDialog.dismiss();
                            if(unomas.bizTransactionsFragment != null) {
                                unomas.bizTransactionsFragment.reload();
                            }
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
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
                params.put("from", unomas.myBiz.getHash());
                params.put("type", "biz");
                params.put("to", biz.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);

    }


   /**
    * Stores the id for the runnables posted below; showTicket, showOrder and showTransfer are
    * expected to read _transaction_id. Any source other than "ticket" or "order" is treated as a
    * transfer.
    */
   private void showTransactionDialog(Transaction transaction) {
        _transaction_id = transaction.getId();
        if(transaction.getSource().equals("ticket")) {
            handler.post(showTicket);
        } else if(transaction.getSource().equals("order")) {
            handler.post(showOrder);
        } else {
            handler.post(showTransfer);
        }
   }

    /**
     * Looks up the PayPal email stored for this business to prefill the transfer form. A non-OK
     * status still opens the form, just with an empty email. No progress dialog is shown for this
     * request.
     */
    private void loadPaypalAccount() {

        String url = host+"wallet/paypal/account";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        JSONObject jso = new JSONObject(response);
                        Iterator<String> keys2 = jso.keys();
                        Map<String, String> map = new HashMap<>();
                        String key2;
                        while (keys2.hasNext()) {
                            key2 = keys2.next();
                            map.put(key2, jso.getString(key2));
                        }
                        if (map.get("status").equals("OK")) {
                            showTransfer2PayPal(map.get("email"));
                        } else {
                            showTransfer2PayPal("");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                params.put("type","biz");
                params.put("biz_id",unomas.myBiz.getId());
                return params;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);

    }

    /**
     * The PayPal transfer form. Validation runs top to bottom and stops at the first field that
     * fails, marking it with setError. The dialog stays open until a transfer succeeds.
     */
    private void showTransfer2PayPal(String paypalEmail) {

        paypalTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_paypal)
                .customView(R.layout.content_paypal_transfer, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, action) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, action) -> {
                    EditText txtEmail = (EditText) dialog.findViewById(R.id.email);
                    EditText txtAmount = (EditText) dialog.findViewById(R.id.amount);
                    EditText txtPassword = (EditText) dialog.findViewById(R.id.password);
                    String strEmail = txtEmail.getText().toString();
                    String strPassword = txtPassword.getText().toString();
                    if(strEmail.isEmpty()) {
                        txtEmail.setError(getString(R.string.error_field_required));
                    } else if(!Utils.isValidEmail(strEmail)) {
                        txtEmail.setError(getString(R.string.error_invalid_email));
                    } else if(txtAmount.getText().toString().isEmpty()) {
                        txtAmount.setError(getString(R.string.error_field_required));
                    } else if (Double.parseDouble(txtAmount.getText().toString().trim()) < 10) {
                        txtAmount.setError(getResources().getString(R.string.error_min_10_usd));
                    } else if(strPassword.isEmpty()) {
                        txtPassword.setError(getString(R.string.error_field_required));
                    } else {
                        // The value is parsed again here without trim, unlike the minimum check
                        // above.
                        double dAmount = Double.parseDouble(txtAmount.getText().toString());
                        // at least 1 has to stay in the wallet for the fee
                        if ((saldo - 1) >= dAmount) {
                            sendTransfer2Paypal(strEmail, dAmount, strPassword);
                        } else if (saldo == dAmount) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_leave_for_fee), Toast.LENGTH_SHORT).show();
                        } else {
                            txtAmount.setError(getString(R.string.no_fund_to_send));
                        }
                    }
                })
                .build();

        EditText txtEmail = (EditText) paypalTransferDialog.findViewById(R.id.email);
        // Prefills the email field. This is an empty string when the account lookup did not return
        // OK.
        txtEmail.setText(paypalEmail);
        final EditText txtPwd = (EditText) paypalTransferDialog.findViewById(R.id.password);
        ImageView imgShowPassword = (ImageView) paypalTransferDialog.findViewById(R.id.show_pass);
        imgShowPassword.setOnClickListener(view -> {
            if (txtPwd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                txtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        paypalTransferDialog.show();
    }


    /**
     * On success this dismisses paypalTransferDialog rather than confirmTransactionDialog, because
     * the password is entered inside the PayPal form itself.
     */
    private void sendTransfer2Paypal(final String email, final Double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/paypal/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> iterator = json.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        String key;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            respuesta.put(key, json.getString(key));
                        }
                        if (respuesta.get("status").equals("OK")) {
                            handler.postDelayed(loadAmount, 2000);
                            paypalTransferDialog.dismiss();
                            if(unomas.bizTransactionsFragment != null) {
                                unomas.bizTransactionsFragment.reload();
                            }
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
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
                params.put("email", email);
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Opens only when the balance is positive. The dialog is shown right away, and the list is
     * filled once the accounts response arrives.
     */
    private void showTransfer2BankBox() {

        if(saldo > 0) {
            transfer2BankDialog = new MaterialDialog.Builder(this)
                    .title(R.string.select_a_bank_account)
                    .customView(R.layout.content_bank_accounts, true)
                    .negativeText(R.string.close)
                    .build()
                    ;
            // The explanatory note in the shared bank-accounts layout is hidden in this transfer
            // context.
            transfer2BankDialog.findViewById(R.id.note).setVisibility(View.GONE);

            final ListView list = (ListView) transfer2BankDialog.findViewById(R.id.list_bank_accounts);
            RequestQueue queue = Volley.newRequestQueue(this);
            String url = host + "banks/accounts";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    (String response) -> {
                        try {
                            JSONObject jso = new JSONObject(response);
                            Iterator<String> keys2 = jso.keys();
                            Map<String, String> map = new HashMap<>();
                            String key2;
                            while (keys2.hasNext()) {
                                key2 = keys2.next();
                                map.put(key2, jso.getString(key2));
                            }
                            if (map.get("status").equals("OK")) {
                                List<BankAccount> _accounts = new ArrayList<>();
                                // "bank_accounts" comes back as a string from the flattened map,
                                // so it is parsed again as an array. The "bank" value for each
                                // account is parsed the same way below.
                                JSONArray jArr = new JSONArray(map.get("bank_accounts"));
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jo = jArr.getJSONObject(i);
                                    Iterator<String> keys = jo.keys();
                                    Map<String, String> map2 = new HashMap<>();
                                    String key;
                                    while (keys.hasNext()) {
                                        key = keys.next();
                                        map2.put(key, jo.getString(key));
                                    }
                                    BankAccount account = new BankAccount();
                                    account.setId(map2.get("id"));
                                    Bank bank = new Bank();
                                    JSONObject jBank = new JSONObject(map2.get("bank"));
                                    Iterator<String> keysBank = jBank.keys();
                                    Map<String, String> jsBank = new HashMap<>();
                                    String keyBank;
                                    while (keysBank.hasNext()) {
                                        keyBank = keysBank.next();
                                        jsBank.put(keyBank, jBank.getString(keyBank));
                                    }
                                    bank.setId(jsBank.get("id"));
                                    bank.setCode(jsBank.get("code"));
                                    bank.setName(jsBank.get("name"));
                                    bank.setImage(jsBank.get("image"));
                                    account.setBank(bank);
                                    account.setAccount(map2.get("account"));
                                    account.setType(map2.get("type"));
                                    account.setBeneficiario(map2.get("beneficiario"));
                                    account.setIdentification(map2.get("identification"));
                                    _accounts.add(account);
                                }

                                adapterBankTransfer = new BankAccountsList2TransferAdapter(getApplicationContext(), _accounts);
                                list.setAdapter(adapterBankTransfer);
                            } else {
                                Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }){

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token",usuario.getAuthToken());
                    params.put("type","biz");
                    params.put("biz_id",unomas.myBiz.getId());
                    // Only the first 20 accounts are requested; there is no paging beyond skip 0.
                    params.put("limit","20");
                    params.put("skip","0");
                    return params;
                }

            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(postRequest);
            transfer2BankDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks for the amount to send to the chosen bank account, then hands off to the password
     * confirmation.
     */
    private void showAddMoney2TransferBox(final BankAccount bankAccount) {

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.cantidad)
                .customView(R.layout.content_bank_transfer, true)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .onPositive((dialog1, action) -> {
                    EditText txtAmount = (EditText) dialog1.findViewById(R.id.amount);
                    if (txtAmount.getText().toString().isEmpty()) {
                        txtAmount.setError(getString(R.string.error_field_required));
                    } else {
                        double dAmount = Double.parseDouble(txtAmount.getText().toString());
                        // Checks are applied in order: minimum 10, then leave 1 for the fee, then
                        // the full-balance case, then insufficient funds. Example: with saldo
                        // 15.0, an amount of 14.0 goes on to confirmation, while 15.0 shows the
                        // fee message.
                        if (dAmount < 10) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_minimum_for_transaction), Toast.LENGTH_SHORT).show();
                        } else if ((saldo - 1) >= dAmount) {
                            confirmTransaction2Bank(bankAccount, dAmount);
                            // This dialog closes only once the amount is accepted; because
                            // autoDismiss is false, it stays open after any validation message.
                            dialog1.dismiss();
                        } else if (saldo == dAmount) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_leave_for_fee), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds_for_transaction), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();

        dialog.show();
    }


    /**
     * This builds the shared confirmTransactionDialog, which transferMoney dismisses when the
     * transfer succeeds.
     */
    private void confirmTransaction2Bank(final BankAccount bankAccount, final Double dAmount) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by)+" $ "+dAmount+" USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, action) -> {
                    EditText txtPwd = (EditText) dialog.findViewById(R.id.password);
                    if(!txtPwd.getText().toString().trim().isEmpty()) {
                        transferMoney(bankAccount, dAmount, txtPwd.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, action) ->
                        dialog.dismiss()
                )
                .build();

        final EditText txtPwd = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView imgShowPassword = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        imgShowPassword.setOnClickListener(view -> {
            if (txtPwd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                txtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();

    }

    /**
     * Bank transfer request. Double.toString formats the amount, so 20 is sent as "20.0".
     */
    private void transferMoney(final BankAccount bankAccount, final Double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/transfer";
        Log.e("URL", url);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> iterator = json.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        String key;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            respuesta.put(key, json.getString(key));
                        }
                        if (respuesta.get("status").equals("OK")) {
                            handler.postDelayed(loadAmount, 2000);
                            confirmTransactionDialog.dismiss();
                            if(unomas.bizTransactionsFragment != null) {
                                unomas.bizTransactionsFragment.reload();
                            }
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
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
                params.put("type","biz");
                params.put("biz_id", unomas.myBiz.getId());
                params.put("bank_account_id", bankAccount.getId());
                // amount is a boxed Double, so a null value here would throw when the parameters
                // are built.
                params.put("amount", amount.toString());
                params.put("password", password);
                return params;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

}
