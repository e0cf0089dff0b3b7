package ec.unomas.app.biz.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.zxing.WriterException;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.WebViewCCActivity;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.User;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {

    private UNOMAS unomas;

    private User usuario = new User();
    private String host;
    private ProgressDialog progressDialog;

    private MaterialDialog mywalletDialog;

    private Handler handler;

    private BraintreeFragment mBraintreeFragment;

    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;

    private String paypalToken = "";
    private BankAccountsListAdapter adapterBank;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach any Braintree listeners that were registered.
        if (paymentMethodNonceCreatedListener != null) {
            mBraintreeFragment.removeListener(paymentMethodNonceCreatedListener);
        }
        if (braintreePaymentResultListener != null) {
            mBraintreeFragment.removeListener(braintreePaymentResultListener);
        }
        if (braintreeCancelListener != null) {
            mBraintreeFragment.removeListener(braintreeCancelListener);
        }
        if (braintreeErrorListener != null) {
            mBraintreeFragment.removeListener(braintreeErrorListener);
        }
    }

    private void setErrorMessage(String message) {
        new MaterialDialog.Builder(this)
            .title(R.string.error)
            .content(message)
            .negativeText(R.string.close)
            .show();
    }

    // Charges the account through the server API using a PayPal nonce.
    private void chargePayPal(final double amount, final String nonce, final String email, final String firstName, final String lastName) {
        showProgress(getResources().getString(R.string.wait));
        String url = host + "wallet/paypal/charge";
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Volley calls both callbacks on the main thread, so dismissing the progress dialog and
        // showing toasts here needs no extra posting. Every value in the reply is flattened to a
        // string with getString, so a nested object or array arrives as its JSON text.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject result = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys=result.keys();
                Map<String,String> response1 =new HashMap<>();
                while(keys.hasNext()){
                    String currentKey=keys.next();
                    response1.put(currentKey,result.getString(currentKey));
                }
                // Only the exact status "OK" counts as success; any other status shows the
                // server's "error" text instead.
                if (response1.get("status").equals("OK")) {
                    // Wait inside the handler for one second before load amount.
                    handler.postDelayed(loadAmount, 1000);
                    if(unomas.bizTransactionsFragment!=null) unomas.bizTransactionsFragment.reload();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), response1.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                // The charge is sent with type "user", while the token request below sends "biz";
                // both carry the same biz_id.
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("biz_id", unomas.myBiz.getId());
                // String.valueOf on a double always has a decimal part, so 5 is sent as "5.0".
                params.put("amount", String.valueOf(amount));
                params.put("nonce", nonce);
                params.put("email", email);
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                return params;
            }
        };
        // DefaultRetryPolicy(timeout, retries, backoff) with zero retries means this POST is sent
        // once and never resent by Volley, so a slow reply cannot turn into a second charge. A
        // zero timeout is handed to the connection, where zero means no time limit.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Shows the Bitcoin address as text and QR code, with a button that copies the same address to
     * the clipboard.
     */
    private void showBitcoinWalletBox() {
        MaterialDialog addSaldoBitcoinDialog = new MaterialDialog.Builder(this)
            .title(R.string.bitcoin_wallet_transfer)
            .customView(R.layout.content_qr_code, true)
            .negativeText(R.string.close)
            .positiveText(R.string.copy)
            .onPositive((dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Wallet", unomas.myBiz.getBhash());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            })
            .build();
        // Views of a custom dialog can be looked up right after build(), before show(), so the
        // text and image are filled in before the dialog appears.
        TextView hash = (TextView)addSaldoBitcoinDialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getBhash());
        ImageView qrCodeImageView = (ImageView)addSaldoBitcoinDialog.findViewById(R.id.qr_code);
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR side is three quarters of the shorter screen edge so it fits in either
        // orientation; a 1080 x 1920 screen gives 1080 * 3 / 4 = 810 pixels.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(
                unomas.myBiz.getBhash(), null,
                "TEXT_TYPE",
                smallerDimension);
        // getting our qrcode in the form of bitmap.
        Bitmap bitmap;
        // If encoding fails the error is only logged and the dialog still opens, showing the
        // address text with an empty image.
        try {
            bitmap = qrgEncoder.encodeAsBitmap();
            // the bitmap is set inside our image view using .setimagebitmap method.
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        addSaldoBitcoinDialog.show();
    }

    /**
     * Same layout and sizing as the Bitcoin box, using the Ethereum address for text, QR code and
     * clipboard.
     */
    private void showEthereumWalletBox() {
        MaterialDialog addSaldoEthereumDialog = new MaterialDialog.Builder(this)
            .title(R.string.ethereum_wallet_transfer)
            .customView(R.layout.content_qr_code, true)
            .negativeText(R.string.close)
            .positiveText(R.string.copy)
            .onPositive((dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Wallet", unomas.myBiz.getEhash());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            })
            .build();
        TextView hash = (TextView)addSaldoEthereumDialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getEhash());
        ImageView qrCodeImageView = (ImageView)addSaldoEthereumDialog.findViewById(R.id.qr_code);
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(
                unomas.myBiz.getEhash(), null,
                "TEXT_TYPE",
                smallerDimension);
        // getting our qrcode in the form of bitmap.
        Bitmap bitmap;
        try {
            bitmap = qrgEncoder.encodeAsBitmap();
            // the bitmap is set inside our image view using .setimagebitmap method.
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        addSaldoEthereumDialog.show();
    }

    /**
     * Same layout and sizing as the Bitcoin box, using the TRON address for text, QR code and
     * clipboard.
     */
    private void showTRONWalletBox() {
        MaterialDialog addSaldoTRONDialog = new MaterialDialog.Builder(this)
            .title(R.string.tron_wallet_transfer)
            .customView(R.layout.content_qr_code, true)
            .negativeText(R.string.close)
            .positiveText(R.string.copy)
            .onPositive((dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Wallet", unomas.myBiz.getThash());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            })
            .build();
        TextView hash = (TextView)addSaldoTRONDialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getThash());
        ImageView qrCodeImageView = (ImageView)addSaldoTRONDialog.findViewById(R.id.qr_code);
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(
                unomas.myBiz.getThash(), null,
                "TEXT_TYPE",
                smallerDimension);
        // getting our qrcode in the form of bitmap.
        Bitmap bitmap;
        try {
            bitmap = qrgEncoder.encodeAsBitmap();
            // the bitmap is set inside our image view using .setimagebitmap method.
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        addSaldoTRONDialog.show();
    }

    /**
     * Opens the dialog at once and fills the list when the bank accounts arrive; on failure the
     * list stays empty and only a toast is shown.
     */
    public void showBankAccountBox() {
        MaterialDialog bankAccountsDialog = new MaterialDialog.Builder(this)
            .title(R.string.bank_accounts)
            .customView(R.layout.content_bank_accounts, true)
            .negativeText(R.string.close)
            .build();
        final ListView list_bank_accounts = (ListView)bankAccountsDialog.findViewById(R.id.list_bank_accounts);
        RequestQueue queue = Volley.newRequestQueue(this);
        String URL = host + "wallet/banks";
        Log.e("URL", URL);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject result = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = result.keys();
                Map<String, String> response1 =new HashMap<>();
                while(keys.hasNext()){
                    String currentKey = keys.next();
                    response1.put(currentKey, result.getString(currentKey));
                }
                if (response1.get("status").equals("OK")) {
                    List<BankAccount> listBankAccountsArray = new ArrayList<>();
                    // "banks" was flattened to its JSON text above, so it is parsed again here as
                    // an array; each account's "bank" is re-parsed the same way below.
                    JSONArray listBankAccounts = new JSONArray(response1.get("banks"));
                    for (int i = 0; i < listBankAccounts.length(); i++) {
                        JSONObject bankAccount = listBankAccounts.getJSONObject(i);
                        @SuppressWarnings("unchecked")
                        Iterator<String> bankAccountKeys = bankAccount.keys();
                        Map<String, String> response1BankAccount = new HashMap<>();
                        while (bankAccountKeys.hasNext()) {
                            String currentKey = bankAccountKeys.next();
                            response1BankAccount.put(currentKey, bankAccount.getString(currentKey));
                        }
                        BankAccount mBankAccount = new BankAccount();
                        mBankAccount.setId(response1BankAccount.get("id"));
                        Bank bank = new Bank();
                        JSONObject mBank = new JSONObject(response1BankAccount.get("bank"));
                        @SuppressWarnings("unchecked")
                        Iterator<String> bankKeys = mBank.keys();
                        Map<String, String> bankMap = new HashMap<>();
                        while (bankKeys.hasNext()) {
                            String currentKey = bankKeys.next();
                            bankMap.put(currentKey, mBank.getString(currentKey));
                        }
                        bank.setId(bankMap.get("id"));
                        bank.setCode(bankMap.get("code"));
                        bank.setName(bankMap.get("name"));
                        bank.setImage(bankMap.get("image"));
                        mBankAccount.setBank(bank);
                        mBankAccount.setAccount(response1BankAccount.get("account"));
                        mBankAccount.setType(response1BankAccount.get("type"));
                        mBankAccount.setBeneficiario(response1BankAccount.get("beneficiario"));
                        mBankAccount.setIdentification(response1BankAccount.get("identification"));
                        listBankAccountsArray.add(mBankAccount);
                    }
                    // The adapter is kept in a field so it outlives this callback; it is replaced
                    // with a new one on every call.
                    adapterBank = new BankAccountsListAdapter(getApplicationContext(), listBankAccountsArray);
                    list_bank_accounts.setAdapter(adapterBank);
                } else {
                    Toast.makeText(getApplicationContext(), response1.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Single attempt with no timeout, as for the charge request.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
        bankAccountsDialog.show();
    }

    /**
     * The dialog does not close by itself; it closes only when the amount is valid or on Close, so
     * an error can be shown while the field stays open.
     */
    private void showCreditCardAmountBox() {
        MaterialDialog addSaldoCreditCardDialog = new MaterialDialog.Builder(this)
            .title(R.string.abonar_from_credit_card)
            .autoDismiss(false)
            .customView(R.layout.content_money_credit_card, true)
            .negativeText(R.string.close)
            .onNegative((dialog, which) -> dialog.dismiss())
            .positiveText(R.string.send)
            .onPositive((dialog, which) -> {
                EditText cantidad = dialog.findViewById(R.id.cantidad);
                String sAmount = cantidad.getText().toString();
                if (sAmount.trim().isEmpty()) {
                    cantidad.setError(getString(R.string.error_field_required));
                    return;
                }
                double amount = Double.parseDouble(sAmount);
                // The minimum amount is one dollar; 0.99 is rejected with a toast and the dialog
                // stays open.
                if (amount >= 1) {
                    openWebViewForSmartButtons(amount);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_dollar_min), Toast.LENGTH_SHORT).show();
                }
            })
            .build();
        final TextView recibir = addSaldoCreditCardDialog.findViewById(R.id.recibir);
        final String cantidad_rec = getResources().getString(R.string.cantidad_recibir);
        final EditText cantidad = addSaldoCreditCardDialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            // Shows the amount left after the 6% fee.
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                if (!c.toString().isEmpty()) {
                    double amount = Double.parseDouble(c.toString());
                    recibir.setText(cantidad_rec + " " + String.format("%,.2f", amount - amount * 0.06) + " USD");
                }
            }
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {}
            public void afterTextChanged(Editable c) {}
        });
        addSaldoCreditCardDialog.show();
    }

    /**
     * The dialog is kept in a field so the reply handler can dismiss it; cancelable(false) means
     * it closes only through its buttons.
     */
    private void showAddSaldoFromMyWalletBox() {
        mywalletDialog = new MaterialDialog.Builder(this)
                .title(R.string.add_saldo_from_my_wallet)
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_add_saldo_from_my_wallet, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
                    // Both the amount and the trimmed password must be non-empty before anything
                    // is sent; each missing field is marked on its own input.
                    if(cantidad.getText().toString().trim().isEmpty()){
                        cantidad.setError(getString(R.string.error_field_required));
                    } else {
                        double amount = Double.parseDouble(cantidad.getText().toString());
                        EditText passwordInput = (EditText) dialog.findViewById(R.id.password);
                        String password = passwordInput.getText().toString().trim();
                        if(password.isEmpty()){
                            passwordInput.setError(getString(R.string.error_field_required));
                        } else {
                            addSaldoFromMyWallet(amount, password);
                            dialog.dismiss();
                        }
                    }
                })
                .build();
        final EditText passwordInput = (EditText) mywalletDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) mywalletDialog.findViewById(R.id.show_pass);
        showPass.setOnClickListener(view -> {
            // Toggles between masked and plain text by comparing against the shared
            // PasswordTransformationMethod instance.
            if (passwordInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        mywalletDialog.show();
    }

    /**
     * Moves funds from the user's own wallet into this business, authorised by the account
     * password sent with the request.
     */
    private void addSaldoFromMyWallet(final double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String URL = host + "wallet/mywallet";
        Log.e("URL", URL);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                progressDialog.dismiss();
                JSONObject result = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys=result.keys();
                Map<String,String> response1 =new HashMap<>();
                while(keys.hasNext()){
                    String currentKey=keys.next();
                    response1.put(currentKey,result.getString(currentKey));
                }
                if (response1.get("status").equals("OK")) {
                    // Wait inside the handler for two seconds before load amount.
                    handler.postDelayed(loadAmount, 2000);
                    mywalletDialog.dismiss();
                    if(unomas.bizTransactionsFragment!=null) unomas.bizTransactionsFragment.reload();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), response1.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> progressDialog.dismiss()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                return params;
            }
        };
        // Sent once with no timeout, so the transfer is never repeated by Volley.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Magnes collects device data and yields a client metadata id, which goes into the page path
     * together with the business id and the amount; 25 becomes "25.0" in the URL.
     */
    private void openWebViewForSmartButtons(double amount) {
        MagnesResult magnesResult = MagnesSDK.getInstance().collect(this);
        String pageUrl = getResources().getString(R.string.web_url) + "paypalbtns/biz/" + unomas.myBiz.getId() + "/" + magnesResult.getPaypalClientMetaDataId() + "/" + amount;
        Log.e("URL", pageUrl);
        Intent webview_form = new Intent(getApplicationContext(), WebViewCCActivity.class);
        webview_form.putExtra("url", pageUrl);
        startActivity(webview_form);
    }

    /**
     * Fetches a client token from the server and builds the Braintree fragment from it; the
     * fragment field stays null until a token has arrived.
     */
    private void requestPaypalClientToken(final double amount) {
        showProgress(getResources().getString(R.string.loading));
        String URL = host + "wallet/paypal/token";
        Log.e("URL", URL);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                progressDialog.dismiss();
                JSONObject result = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = result.keys();
                Map<String, String> response1 = new HashMap<>();
                while(keys.hasNext()){
                    String currentKey = keys.next();
                    response1.put(currentKey, result.getString(currentKey));
                }
                if (response1.get("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    paypalToken = response1.get("client_token");
                    // The fragment must exist before checkout is set up, since the setup runs on
                    // it; an invalid token raises InvalidArgumentException and checkout never
                    // starts.
                    mBraintreeFragment = BraintreeFragment.newInstance(this, paypalToken);
                    setupBraintreeAndStartExpressCheckout(amount);
                } else {
                    Toast.makeText(getApplicationContext(), response1.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }, error -> progressDialog.dismiss()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Sent once with no timeout, like the other requests in this screen.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
    }
}
