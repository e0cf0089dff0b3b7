/*
 * Shows a business wallet's balance and runs its deposit, currency-exchange, payment and
 * withdrawal flows as chains of MaterialDialogs. Each step hands its checked inputs to the next,
 * and the chain ends in a Volley form POST to an endpoint under host. Replies are flat JSON
 * objects copied into string maps, and only a "status" of "OK" counts as success. The saldo field,
 * refreshed by the loadAmount runnable, is the balance the transfer dialogs compare amounts
 * against. After a successful money movement the code reposts loadAmount with a delay and reloads
 * unomas.bizTransactionsFragment when it is set.
 */
package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.banks.HistorialTransferenciasActivity;
import ec.unomas.app.dialogs.OrderPopupFragment;
import ec.unomas.app.dialogs.TicketPopupFragment;
import ec.unomas.app.dialogs.TransferPopupFragment;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Paymentez;
import ec.unomas.app.models.TarjetaCredito;
import ec.unomas.app.models.User;
import ec.unomas.app.qr.CodeScannerActivity;
import ec.unomas.app.utils.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.zxing.WriterException;
import com.paymentez.android.model.Card;
import com.paymentez.android.view.CardMultilineWidget;
import com.squareup.picasso.Picasso;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;
import ec.unomas.app.WebViewCCActivity;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.profiles.UserVerificationActivity;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.Utils;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;
import org.json.JSONArray;

/**
 * onCreate must run before anything else because it builds usuario from the session and assigns
 * handler, and later requests read usuario's token and unomas.myBiz. The adapters and the
 * AsyncTask are inner classes, so they call this activity's dialog methods and fields directly.
 */
public class BizWalletActivity extends AppCompatActivity {

    //UI
    private ImageView xchange;
    /**
     * Holds only the most recent spinner created by showProgress. Response and error listeners
     * dismiss whatever this field points to at the moment they run.
     */
    private ProgressDialog progressDialog;
    /**
     * These dialogs are fields rather than locals because a later network callback has to close
     * them. For example, walletTransferDialog is dismissed only after wallet/bitcoin/transfer
     * answers OK, so on failure the form stays open for another try.
     */
    private MaterialDialog xchange_dialog;
    private MaterialDialog mywalletDialog;
    private MaterialDialog old_credit_card_dialog;
    private MaterialDialog friends_dialog;
    private MaterialDialog airtmTransferDialog;
    private MaterialDialog confirmTransactionDialog;
    private MaterialDialog credit_card_dialog;
    private MaterialDialog etheremTransferDialog;
    private MaterialDialog paypalTransferDialog;
    private MaterialDialog phoneSearchDialog;
    private MaterialDialog transfer2BankDialog;
    private MaterialDialog tronTransferDialog;
    private MaterialDialog walletTransferDialog;
    /**
     * Stays GONE from onCreate until loadVerification has parsed a reply, so the add-money list
     * can't open before _verified is known.
     */
    private FloatingActionButton add_money_btn;
    /**
     * Shows the "usd" value from wallet/amount followed by the business currency code. Tapping it
     * posts loadAmount again.
     */
    private TextView amount_usd;
    /**
     * Shows the "dvs" value with its "iso" code. It is enabled only when that code differs from
     * the wallet currency, and tapping it then calls cambiarDivisa.
     */
    private TextView amount_dvs;
    /**
     * Support fragment manager used to show the ticket, order, transfer and voucher popups.
     */
    private FragmentManager fm;
    /**
     * Each adapter is rebuilt every time its dialog loads data. creditCardAdapter must stay
     * reachable from a field because removeCard refreshes it after a deletion.
     */
    private BankAccountsListAdapter adapterBank;
    private BankAccountsList2TransferAdapter adapterBankTransfer;
    private CreditCardListAdapter creditCardAdapter;

    //UTILs
    private Handler handler;
    /**
     * Base API address. Each call appends its endpoint path, e.g. host + "wallet/amount".
     */
    private String host;
    /**
     * Prefix for image URLs. It is joined with "/companies/", "/avatars/" or "/photos/" and a file
     * name returned by the server.
     */
    private String s3;
    /**
     * The wallet balance that the transfer checks compare against. It starts at 0.0, so transfers
     * are refused until loadAmount has set it.
     * This balance is the limit checked before a user transfer is confirmed.
     */
    private Double saldo = 0.0;
    /**
     * Application object shared with other screens. Its myBiz supplies the business id, currency,
     * address hashes and business type that requests and menus read, and it holds references to
     * this activity and to the transactions fragment.
     */
    private UNOMAS unomas;
    /**
     * onCreate fills in only the session's id, auth token and country code. The token is the value
     * sent as "token" in the requests of this activity.
     */
    private User usuario = new User();
    /**
     * Becomes true only when account/verification reports "VERIFICADO". showAddMoneyBox then adds
     * the PayPal, card and bank-deposit choices.
     */
    private boolean _verified = false;
    /**
     * Session store that supplies the user id, token and country code in onCreate, and the
     * language used for the terms slug.
     */
    SessionManager session;
    /**
     * Id of the transaction whose popup is being shown. searchTransaction acts only while it is
     * empty, so the scan-transaction menu item clears it before opening the scanner and
     * showTransactionDialog fills it.
     */
    private String _transaction_id = "";

    //pagos
    private BraintreeFragment mBraintreeFragment;
    /**
     * Stored cards from credit_cards/list. CreditCardListAdapter holds this same list object, so
     * removeCard's remove followed by notifyDataSetChanged updates the visible rows.
     */
    private ArrayList<TarjetaCredito> tarjetas;
    /**
     * The Braintree listeners are kept in fields so onDestroy can detach exactly the objects
     * setupBraintreeAndStartExpressCheckout attached. Each one stays null until a PayPal checkout
     * has started.
     */
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;
    /**
     * Client token last returned by wallet/paypal/token. mBraintreeFragment is created from it.
     */
    private String paypalToken = "";
    /**
     * Stays null until business/<id>/keys answers OK. The card SDK is configured with the same app
     * code and key at that moment.
     */
    private Paymentez paymentez = null;

    /**
     * Id of the business or user whose payment form was last opened from a scanned hash. The
     * payment forms open only while it is empty, so repeated scan results don't stack forms until
     * the scan menu item resets it.
     */
    private String _biz_id = "";
    /**
     * Fixed business id used to load the card-processing keys and in the stored-card list and
     * delete requests, in place of unomas.myBiz's id.
     */
    private String unomas_biz_id = "2";
    /**
     * List the employee adapter displays. filterEmployees clears and refills it in place, so the
     * adapter keeps working on the same list object.
     */
    private List<Employee> employees = new ArrayList<>();
    /**
     * Full employee list from LoadEmployeesTask. Every filter pass copies from it, and it is
     * replaced as a whole when the task succeeds.
     */
    private List<Employee> employees_bkp = new ArrayList<>();
    private EmployeesListAdapter employeesAdapter;
    private String url;

    /**
     * Wires the views, then starts the balance, key, hash, verification and employee loads. Each
     * of these completes asynchronously and in no fixed order, and each one writes its own field
     * or view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_wallet);
        // The activity registers itself on the application object here, and onDestroy clears that
        // reference.
        unomas = ((UNOMAS) getApplication());
        unomas.bizWalletActivity = this;
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());
        // Session values seed usuario. The country code later decides, in onPrepareOptionsMenu,
        // whether the bank items are shown.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        Country c = new Country();
        c.setCode(user.get("country_code"));
        usuario.getProfile().setCountry(c);
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        xchange = (ImageView) findViewById(R.id.xchange);
        amount_usd = (TextView) findViewById(R.id.usd);
        // The lambda reads handler only when the label is tapped, by which time the assignment
        // further down has already run.
        amount_usd.setOnClickListener(view -> handler.post(loadAmount));
        amount_dvs = (TextView) findViewById(R.id.dvs);
        // amount_dvs starts empty and disabled. loadAmount fills it and enables it only when the
        // two currency codes in its reply differ.
        amount_dvs.setText("");
        amount_dvs.setOnClickListener(view -> cambiarDivisa());
        amount_dvs.setEnabled(false);
        // The exchange icon first fetches the current rate, then opens the conversion dialog with
        // it.
        xchange.setOnClickListener(view -> loadCurrencyValue());
        // The first balance load is posted to run 100 ms later on the main thread instead of
        // running inline in onCreate.
        handler = new Handler();
        handler.postDelayed(loadAmount, 100);
        setToolbar();
        // The card keys come from the fixed unomas_biz_id business, not from unomas.myBiz.
        loadPaymentezKeys(unomas_biz_id);

        add_money_btn = (FloatingActionButton) findViewById(R.id.add_money_btn);
        add_money_btn.setOnClickListener(view -> showAddMoneyBox());
        add_money_btn.setVisibility(View.GONE);
        // On API 19 and below, the floating button's layout margins are set in code before it is
        // shown.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)add_money_btn.getLayoutParams();
            rlParams.setMargins(0,-23,10,0);
            add_money_btn.setLayoutParams(rlParams);
        }
        //verificación de hashs
        if(unomas.myBiz.getBhash().isEmpty()){loadBhash();}
        // The Ethereum and TRON address loads follow the same rule as the Bitcoin one above. Each
        // request is made only while the cached value on unomas.myBiz is empty, and the receive
        // dialogs read those cached values.
        if(unomas.myBiz.getEhash().isEmpty()){loadEhash();}
        if(unomas.myBiz.getThash().isEmpty()){loadThash();}
        // Decides _verified and reveals add_money_btn once a reply has been parsed.
        loadVerification();
        // Fills employees_bkp off the main thread. The employee selector shows whatever the list
        // holds at the moment it opens.
        new LoadEmployeesTask().execute((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallet, menu);
        return true;
    }

    /**
     * Runs before the menu is shown and only hides items by country and business type. Items stay
     * in menu_wallet and nothing is removed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Menú de transferencias bancarias
        if(!usuario.getProfile().getCountry().getCode().equals("EC")){
            // Reached when the session country is anything other than "EC". Both the bank transfer
            // history item and the bank withdrawal item are hidden.
            MenuItem bankTransfer = menu.findItem(R.id.bank_transfer);
            MenuItem transfers = menu.findItem(R.id.action_transfers);
            bankTransfer.setVisible(false);
            transfers.setVisible(false);
        }
        //Menú de transferencia a empleados
        if(unomas.myBiz.getBusinessType().getCode().equals("freelance") ||
                unomas.myBiz.getBusinessType().getCode().equals("cab")||
                unomas.myBiz.getBusinessType().getCode().equals("moto")){
            // Reached for the business type codes "freelance", "cab" and "moto", which get no
            // employee transfer item.
            MenuItem employeeTransfer = menu.findItem(R.id.employee_transfer);
            employeeTransfer.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes each menu item to its flow. Some flows first fetch data, such as the BTC price or a
     * saved AirTM or PayPal email, and open their dialog only from the response.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } if (id == R.id.action_scann) {
            // Clearing _biz_id lets the next scanned hash open a payment form. The "activity"
            // extra tells the scanner which screen started it.
            _biz_id = "";
            Intent intent;
            intent = new Intent(getApplicationContext(), CodeScannerActivity.class);
            intent.putExtra("activity", "BizWalletActivity");
            startActivity(intent);
        } else if (id == R.id.action_send) {
            showPhoneSearchBox();
        } else if (id == R.id.employee_transfer) {
            showEmployeeSelectorBox();
        } else if (id == R.id.action_transfer_bitcoin) {
            // The Bitcoin withdrawal form needs the BTC price, so it opens from loadBtcVal's
            // response rather than here.
            loadBtcVal();
        } else if (id == R.id.action_transfer_ethereum) {
            showEthereumTransferBox();
        } else if (id == R.id.action_transfer_tron) {
            showTronTransferBox();
        } else if (id == R.id.action_transfer_airtm) {
            // Opens the AirTM form after looking up a saved email to prefill it.
            loadAirTmAccount();
        } else if (id == R.id.scan_transaction) {
            // Clearing _transaction_id lets searchTransaction act on the next scan.
            _transaction_id = "";
            Intent intent;
            intent = new Intent(getApplicationContext(), CodeScannerActivity.class);
            intent.putExtra("activity", "WalletTransactions");
            startActivity(intent);
        } else if (id == R.id.action_transfer_paypal) {
            loadPaypalAccount();
        } else if (id == R.id.bank_transfer) {
            showTransfer2BankBox();
        } else if (id == R.id.action_transfers) {
            Intent intent;
            intent = new Intent(getApplicationContext(), HistorialTransferenciasActivity.class);
            // The history screen receives the business id and type "biz".
            intent.putExtra("biz_id", unomas.myBiz.getId());
            intent.putExtra("type", "biz");
            startActivity(intent);
        }
        // For every handled id except home, the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar title with a custom view that shows the business name above the
     * wallet label.
     */
    public void setToolbar(){
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout1, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.toolbar_title);
        mTitleTextView.setText(unomas.myBiz.getName());
        TextView mTextView = (TextView) mCustomView.findViewById(R.id.toolbar_subtitle);
        mTextView.setText(getResources().getString(R.string.nav_wallet));

        //Set up your ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setCustomView(mCustomView);
    }

    /**
     * Fetches the balance from wallet/amount and updates saldo and both amount labels. It runs on
     * the main thread through handler, and the other flows repost it after a successful money
     * movement.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            try{
                // Labels are reset to a loading state first. If the request fails they keep "0.00"
                // and the loading text until the next successful load.
                xchange.setVisibility(View.GONE);
                amount_dvs.setText(getResources().getString(R.string.loading));
                amount_usd.setText("0.00 " + unomas.myBiz.getMoneda());
                // The endpoint is appended to host, and the request is a form POST whose fields
                // come from getParams below.
                String url = host + "wallet/amount";
                Log.e("URL", url);
                RequestQueue queue = HelperUtil.getRequestQueue(BizWalletActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        response -> {
                            try {
                                JSONObject json = new JSONObject(response);
                                // The reply is flattened into a string map. Each top-level value
                                // is stored as its string form, so nested objects arrive as JSON
                                // text.
                                Iterator<String> keys = json.keys();
                                Map<String, String> map = new HashMap<>();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    map.put(k, json.getString(k));
                                }
                                // A reply without "status" is an error. On "OK" it must carry
                                // "moneda", "iso", "usd" and "dvs", because each is used here
                                // without a null check.
                                String status = map.get("status");
                                if ("OK".equals(status)) {
                                    // The exchange icon shows only when the wallet currency
                                    // ("moneda") differs from the "iso" code.
                                    if(map.get("moneda").equals(map.get("iso"))){
                                        xchange.setVisibility(View.GONE);
                                    } else {
                                        xchange.setVisibility(View.VISIBLE);
                                    }
                                    // saldo takes the "usd" string as a number, e.g. "125.50"
                                    // becomes 125.5. The transfer dialogs' balance checks compare
                                    // against this value.
                                    saldo = Double.parseDouble(map.get("usd"));
                                    amount_usd.setText(map.get("usd") + " " + map.get("moneda"));
                                    amount_dvs.setText(map.get("dvs") + " " + map.get("iso"));
                                    if(!map.get("moneda").equals(map.get("iso"))){
                                        amount_dvs.setEnabled(true);
                                    }
                                } else if("repair".equals(status)){
                                    // A "repair" status calls fixWallet, which loads the balance
                                    // again after a successful repair.
                                    fixWallet();
                                } else {
                                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },
                        error -> {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }){
                    @Override
                    protected Map<String, String> getParams(){
                        // The business wallet is identified by type "biz" and myBiz's id, and the
                        // request is authenticated with the session token.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        params.put("type", "biz");
                        params.put("biz_id", unomas.myBiz.getId());
                        return params;
                    }
                };
                // Zero retries means the request is sent once, and any timeout or network error
                // goes straight to the error listener.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0f));
                queue.add(request);
            } catch (Exception e){
                // A failure while building or queueing the request shows the same connection toast
                // as a network error.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Tells employeesAdapter that employees has changed. It relies on showEmployeeSelectorBox
     * having created the adapter, which is also where the filter text watcher is attached.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            employeesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads _transaction_id when it runs, not when it is posted, so showTransactionDialog sets the
     * id before posting this.
     */
    Runnable showTicket = new Runnable() {
        @Override
        public void run() {
            TicketPopupFragment newFragment = new TicketPopupFragment();
            Bundle args = new Bundle();
            args.putString("transaction_id", _transaction_id);
            newFragment.setArguments(args);
            newFragment.show(fm, "ticket_popup");
        }
    };

    /**
     * Same pattern as showTicket, for order transactions.
     */
    Runnable showOrder = new Runnable() {
        @Override
        public void run() {
            OrderPopupFragment newFragment = new OrderPopupFragment();
            Bundle args = new Bundle();
            args.putString("transaction_id", _transaction_id);
            newFragment.setArguments(args);
            newFragment.show(fm, "order_popup");
        }
    };

    /**
     * Same pattern as showTicket, for any transaction source other than ticket or order.
     */
    Runnable showTransfer = new Runnable() {
        @Override
        public void run() {
            TransferPopupFragment newFragment = new TransferPopupFragment();
            Bundle args = new Bundle();
            args.putString("transaction_id", _transaction_id);
            newFragment.setArguments(args);
            newFragment.show(fm, "transfer_popup");
        }
    };

    /**
     * Public entry point that refreshes the balance 100 ms later on the main thread.
     */
    public void loadAmount(){
        handler.postDelayed(loadAmount, 100);
    }

    /**
     * Asks the server to switch the wallet currency. On OK the returned "moneda" is stored on
     * myBiz before the balance reload, so labels built from myBiz use the new code.
     */
    private void cambiarDivisa(){
        showProgress(getResources().getString(R.string.changing_divisa));
        String url = host + "wallet/change/divisa";
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The spinner is closed before parsing, so it goes away whatever the reply
                    // contains.
                    progressDialog.dismiss();
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if("OK".equals(map.get("status"))){
                            unomas.myBiz.setMoneda(map.get("moneda"));
                            Toast.makeText(getApplicationContext().getApplicationContext(), getResources().getString(R.string.divisa_cambiada), Toast.LENGTH_SHORT).show();
                            // The balance reloads one second later, and the transactions list
                            // reloads too if it is open.
                            handler.postDelayed(loadAmount, 1000);
                            if(unomas.bizTransactionsFragment != null){unomas.bizTransactionsFragment.reload();}
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    // Empezando características de seguridad
    private void loadBhash(){
        // Fetches the Bitcoin receive address and caches it on unomas.myBiz as bhash. The error
        // listener is empty, so a failed request changes nothing and the next onCreate checks the
        // cache again.
        String url = host + "wallet/bhash";

        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if("OK".equals(map.get("status"))){
                            unomas.myBiz.setBhash(map.get("bhash"));
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                },
                error -> {
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    private void loadEhash(){
        // Same flow as loadBhash for the Ethereum receive address, cached as ehash. It sends the
        // same three fields in a different order.
        String url = host + "wallet/ehash";

        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if("OK".equals(map.get("status"))){
                            unomas.myBiz.setEhash(map.get("ehash"));
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                },
                error -> {
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    private void loadThash(){
        // Same flow as loadBhash for the TRON receive address, cached as thash. Network failures
        // are ignored here too.
        String url = host + "wallet/thash";

        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if("OK".equals(map.get("status"))){
                            unomas.myBiz.setThash(map.get("thash"));
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                },
                error -> {
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }
    //Terminando características de seguridad

    private void fixWallet(){
        // Asks the server to repair the wallet; loadAmount calls this on a "repair" status. On OK
        // the balance is requested again at once.
        showProgress(getResources().getString(R.string.repairing_wallet));
        String url = host + "wallet/repair";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if("OK".equals(map.get("status"))){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallet_repaired), Toast.LENGTH_SHORT).show();
                            // handler.post runs the reload on the next pass of the main loop, with
                            // no delay.
                            handler.post(loadAmount);
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    /**
     * Gets the current rate ("value") and opens the conversion dialog with it. The spinner is
     * closed before parsing, so a parse failure only logs.
     */
    private void loadCurrencyValue() {
        showProgress(getResources().getString(R.string.wait));
        final String URL = host + "wallet/currency";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                progressDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> x = jsonObject.keys();
                Map<String, String> jsonResponseData = new HashMap<>();
                while (x.hasNext()) {
                    String key = x.next();
                    jsonResponseData.put(key, jsonObject.getString(key));
                }
                if ("OK".equals(jsonResponseData.get("status"))) {
                    // The parsed rate becomes dvs in showXchangeDialog, where both the live
                    // conversion and the direction labels depend on it.
                    showXchangeDialog(Double.parseDouble(jsonResponseData.get("value")));
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException err) {
                err.printStackTrace();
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
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the conversion form. The rate dvs converts between the send and receive fields, and
     * the direction depends on whether the wallet currency is USD.
     */
    private void showXchangeDialog(double dvs) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.transfer_between_wallets)
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_transfer_between_wallets, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    // autoDismiss is off, so the dialog stays open while a field shows an error
                    // and closes only after xchange has been called.
                    EditText amount_to_send = (EditText) dialog.findViewById(R.id.amount_to_send);
                    if (amount_to_send.getText().toString().trim().isEmpty()) {
                        amount_to_send.setError(getString(R.string.error_field_required));
                    } else {
                        double x_amount_to_send = Double.parseDouble(amount_to_send.getText().toString());
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        final String x_password = password.getText().toString().trim();
                        if (x_password.isEmpty()) {
                            password.setError(getString(R.string.error_field_required));
                        } else {
                            String z_from_iso;
                            String z_to_iso;
                            // This pair matches the labels set below. USD wallets convert from the
                            // business country's currency to USD; other wallets convert from USD
                            // to their own currency.
                            if (unomas.myBiz.getMoneda().equals("USD")) {
                                z_from_iso = unomas.myBiz.getCountry().getIso();
                                z_to_iso = unomas.myBiz.getMoneda();
                            } else {
                                z_from_iso = "USD";
                                z_to_iso = unomas.myBiz.getMoneda();
                            }
                            // The dialog closes once the request is queued. The result is reported
                            // by toast and by the refreshed balance labels.
                            xchange(z_from_iso, z_to_iso, x_amount_to_send, x_password);
                            dialog.dismiss();
                        }
                    }
                });
        xchange_dialog = builder.build();

        // The header shows the direction, e.g. "USD -> " followed by the wallet currency for a
        // wallet that is not in USD.
        TextView xchange_info = (TextView) xchange_dialog.findViewById(R.id.xchange_info);

        TextView from_iso = (TextView) xchange_dialog.findViewById(R.id.from_iso);
        TextView to_iso = (TextView) xchange_dialog.findViewById(R.id.to_iso);
        if (unomas.myBiz.getMoneda().equals("USD")) {
            xchange_info.setText(unomas.myBiz.getCountry().getIso() + " -> " + unomas.myBiz.getMoneda());
            from_iso.setText(unomas.myBiz.getCountry().getIso());
            to_iso.setText(unomas.myBiz.getMoneda());
        } else {
            xchange_info.setText("USD" + " -> " + unomas.myBiz.getMoneda());
            from_iso.setText("USD");
            to_iso.setText(unomas.myBiz.getMoneda());
        }
        EditText amount_to_send = (EditText) xchange_dialog.findViewById(R.id.amount_to_send);
        EditText amount_to_receive = (EditText) xchange_dialog.findViewById(R.id.amount_to_receive);
        // Typing in the send field fills the receive field. The isFocused check stops the echo:
        // setText on the other field fires that field's watcher, but it is not focused, so it does
        // nothing.
        amount_to_send.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The checks keep a cleared field or a lone "." from reaching parseDouble. Text
                // such as "-" still reaches it and throws NumberFormatException.
                if (!s.toString().isEmpty() && !s.toString().equals(".") && amount_to_send.isFocused()) {
                    double z_amount_to_send = Double.parseDouble(s.toString());
                    double z_amount = 0;
                    if (unomas.myBiz.getMoneda().equals("USD")) {
                        // In a USD wallet, receive = send / dvs, e.g. 100 at dvs 4 gives 25.00. In
                        // other wallets, receive = send * dvs, e.g. 10 at dvs 4 gives 40.00.
                        z_amount = z_amount_to_send / dvs;
                    } else {
                        z_amount = z_amount_to_send * dvs;
                    }
                    // Rounded to two places half up, e.g. 12.345 becomes 12.35.
                    BigDecimal amount_decimal = BigDecimal.valueOf(z_amount).setScale(2, RoundingMode.HALF_UP);
                    amount_to_receive.setText(amount_decimal.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Inverse of the watcher above: a typed receive amount fills the send field. For example,
        // in a wallet not in USD, 40 at dvs 4 gives 10.00.
        amount_to_receive.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty() && !s.toString().equals(".") && amount_to_receive.isFocused()) {
                    double z_amount_to_send = Double.parseDouble(s.toString());
                    double z_amount = 0;
                    if (unomas.myBiz.getMoneda().equals("USD")) {
                        z_amount = z_amount_to_send * dvs;
                    } else {
                        z_amount = z_amount_to_send / dvs;
                    }
                    BigDecimal amount_decimal = BigDecimal.valueOf(z_amount).setScale(2, RoundingMode.HALF_UP);
                    amount_to_send.setText(amount_decimal.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText password = (EditText)xchange_dialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView)xchange_dialog.findViewById(R.id.show_pass);
        // The eye icon switches the password between masked and plain text. The same toggle is
        // repeated in the other password dialogs.
        show_pass.setOnClickListener(view -> {
            if ( password.getTransformationMethod().equals( PasswordTransformationMethod.getInstance() ) ) {
                password.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
            } else {
                password.setTransformationMethod( PasswordTransformationMethod.getInstance() );
            }
        });
        xchange_dialog.show();
    }

    /**
     * Posts the conversion with the chosen currency pair and the password. The exchange icon and
     * the currency tap are disabled while it runs and re-enabled only by an OK reply, which also
     * schedules a balance reload after one second.
     */
    private void xchange(String from_iso, String to_iso, double amount, final String password) {
        amount_dvs.setText(getResources().getString(R.string.loading));
        amount_dvs.setEnabled(false);
        xchange.setVisibility(View.GONE);
        // Only a toast marks the start; no spinner is shown for this request.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
        final String URL = host + "wallet/xchange";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> x = jsonObject.keys();
                Map<String, String> jsonResponseData = new HashMap<>();
                while (x.hasNext()) {
                    String key = x.next();
                    jsonResponseData.put(key, jsonObject.getString(key));
                }
                if ("OK".equals(jsonResponseData.get("status"))) {
                    xchange.setVisibility(View.VISIBLE);
                    amount_dvs.setEnabled(true);
                    handler.postDelayed(loadAmount, 1000);
                    if (unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException err) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                params.put("from_iso", from_iso);
                params.put("to_iso", to_iso);
                // String.valueOf of a double sends 25 as "25.0".
                params.put("amount", String.valueOf(amount));
                params.put("password", password);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Opens the recipient search box. autoDismiss is off, so the box stays open after a failed
     * search and is closed by searchPhoneNumber only when a user is found.
     */
    private void showPhoneSearchBox() {
        // show box to search the recipient by username
        phoneSearchDialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.transfer_money))
            .content(R.string.input_username)
            .autoDismiss(false)
            .positiveText(R.string.search)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(R.string.username, R.string.empty, (dialog, input) -> {
                // Input made only of spaces counts as empty.
                if (!input.toString().trim().isEmpty()) {
                    // The trimmed input is both the search term and the phone text shown later in
                    // the amount dialog.
                    searchPhoneNumber(input.toString().trim());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    /**
     * Looks the recipient up with wallet/phone/search. The found user is nested as JSON text under
     * "user" and is rebuilt into a User, with the typed text as phone, before showTransfer2UserBox
     * asks for the amount.
     */
    private void searchPhoneNumber(final String phone) {
        showProgress(getResources().getString(R.string.searching));
        final String URL = host + "wallet/phone/search";
        Log.e("URL", URL);
        final RequestQueue requestQueue = HelperUtil.getRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(jsonResponseData.get("status"))) {
                        // The "user" value is parsed a second time because the flattening above
                        // stored it as a string.
                        JSONObject jsonObject1 = new JSONObject(jsonResponseData.get("user"));
                        Iterator<String> x1 = jsonObject1.keys();
                        Map<String, String> jsonResponseData1 = new HashMap<>();
                        while (x1.hasNext()) {
                            String key = x1.next();
                            jsonResponseData1.put(key, jsonObject1.getString(key));
                        }
                        User usr = new User();
                        usr.setId(jsonResponseData1.get("id"));
                        usr.setFirstName(jsonResponseData1.get("first_name"));
                        usr.setLastName(jsonResponseData1.get("last_name"));
                        Profile pro = new Profile();
                        pro.setAvatar(jsonResponseData1.get("avatar"));
                        pro.setGender(jsonResponseData1.get("gender"));
                        pro.setPhone(phone);
                        usr.setProfile(pro);
                        // The search box closes only here, once a user has been built from the
                        // reply.
                        phoneSearchDialog.dismiss();
                        showTransfer2UserBox(usr);
                    } else {
                        Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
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
                params.put("phone", phone);
                Log.e("PARAMS", "phone=" + phone);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the card-processing keys for business b_id and configures the card SDK with them.
     * paymentez stays null if the reply is not OK.
     */
    private void loadPaymentezKeys(String b_id) {
        final RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        final String URL = host + "business/" + b_id + "/keys";
        Log.e("URL", URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(jsonResponseData.get("status"))) {
                        // The "keys" object arrives as text inside the flattened map, so it is
                        // parsed again.
                        JSONObject jsonObject_2 = new JSONObject(jsonResponseData.get("keys"));
                        Iterator<String> y = jsonObject_2.keys();
                        Map<String, String> jsonResponseData_2 = new HashMap<>();
                        while (y.hasNext()) {
                            String key = y.next();
                            jsonResponseData_2.put(key, jsonObject_2.getString(key));
                        }
                        paymentez = new Paymentez();
                        paymentez.setClientApp(jsonResponseData_2.get("client_app"));
                        paymentez.setClientKey(jsonResponseData_2.get("client_key"));
                        // Configures the card SDK with the fetched app code and key. The card
                        // forms later ask the same SDK for session ids.
                        com.paymentez.android.Paymentez.setEnvironment(true, paymentez.getClientApp(), paymentez.getClientKey());
                    }
                } catch (JSONException err) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Lists the ways to add money. The PayPal, card and bank-deposit items appear only when
     * _verified is true; the crypto, QR and own-wallet items are always listed.
     */
    public void showAddMoneyBox() {

        // show list of methods to add money
        ArrayList<String> _methods = new ArrayList<>();

        if (_verified) {
            _methods.add(getResources().getString(R.string.paypal));
            _methods.add(getResources().getString(R.string.credit_or_debit_card));
            _methods.add(getResources().getString(R.string.deposito_transferencia_bancaria));
        }

        _methods.add(getResources().getString(R.string.bitcoin_wallet_transfer));
        _methods.add(getResources().getString(R.string.ethereum_wallet_transfer));
        _methods.add(getResources().getString(R.string.tron_wallet_transfer));
        _methods.add(getResources().getString(R.string.qr_wallet));
        _methods.add(getResources().getString(R.string.add_saldo_from_my_wallet));

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.agregar_saldo_mediante))
                .items(_methods)
                .itemsCallback((dialog1, view, which, text) -> {
                    // Items are matched by their label text, so each branch must compare against
                    // the same string resource that was used when building the list.
                    if (text.equals(getResources().getString(R.string.deposito_transferencia_bancaria))) {
                        showBankAccountBox();
                    } else if (text.equals(getResources().getString(R.string.paypal))) {
                        setPaypalAmount();
                    } else if (text.equals(getResources().getString(R.string.qr_wallet))) {
                        showQRWalletBox();
                    } else if (text.equals(getResources().getString(R.string.bitcoin_wallet_transfer))) {
                        showBitcoinWalletBox();
                    } else if (text.equals(getResources().getString(R.string.ethereum_wallet_transfer))) {
                        showEthereumWalletBox();
                    } else if (text.equals(getResources().getString(R.string.tron_wallet_transfer))) {
                        showTRONWalletBox();
                    } else if (text.equals(getResources().getString(R.string.credit_or_debit_card))) {
                        showCreditCardAmountBox();
                    } else if (text.equals(getResources().getString(R.string.add_saldo_from_my_wallet))) {
                        showAddSaldoFromMyWalletBox();
                    } else {
                        if (paymentez == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_business_keys_found), Toast.LENGTH_SHORT).show();
                        } else {
                            listStoredCreditCards();
                        }
                    }
                }).negativeText(R.string.action_close).show();
    }

    /**
     * Checks the account's verification state. An OK reply with "VERIFICADO" sets _verified,
     * "PENDIENTE" shows a notice, and a non-OK reply opens the verification prompt. Any reply that
     * parses then reveals add_money_btn.
     */
    private void loadVerification() {
        final String URL = host + "account/verification";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(jsonResponseData.get("status"))) {
                        if (jsonResponseData.get("verified").equals("VERIFICADO")) {
                            _verified = true;
                        } else if (jsonResponseData.get("verified").equals("PENDIENTE")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_verification_is_in_process), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showVerificationBox();
                    }
                    // The button is shown even when verification is missing or pending; in that
                    // case the list offers only the always-present choices.
                    add_money_btn.setVisibility(View.VISIBLE);
                } catch (JSONException err) {
                    err.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    return params;
                }
            };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy( 0,0,0 ) );
        requestQueue.add(stringRequest);
    }

    /**
     * Offers to open UserVerificationActivity. Cancel just closes the prompt.
     */
    private void showVerificationBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.verification_required)
                .content(R.string.to_use_wallet_you_need_verification)
                .positiveText(R.string.verificar)
                .onPositive((dialog, which) -> startActivity(new Intent(getApplicationContext(), UserVerificationActivity.class)))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Asks for a PayPal deposit amount of at least 1 and shows the net amount after the fee as the
     * user types. A valid amount starts requestPaypalClientToken.
     */
    private void setPaypalAmount() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.receive_money)
                .autoDismiss(false)
                .customView(R.layout.content_money_paypal, true)
                .negativeText(R.string.close)
                .positiveText(R.string.send)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .onPositive((dialog1, which) -> {
                    EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                    if (cantidad.getText().toString().trim().isEmpty()) {
                        cantidad.setError(getString(R.string.error_field_required));
                        return;
                    }
                    double amount = Double.parseDouble(cantidad.getText().toString());
                    // An amount under 1 keeps the dialog open and shows a toast.
                    if (amount >= 1) {
                        requestPaypalClientToken(amount);
                        dialog1.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_dollar_min), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        final TextView tv_recibir = (TextView) dialog.findViewById(R.id.recibir);
        final String tv_rs = getResources().getString(R.string.cantidad_recibir);
        EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double a = 0;
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    a = Double.parseDouble(s.toString());
                    // amount left after the PayPal fee (5.4% + 0.30)
                    a = a - (a * 0.054 + 0.30);
                }
                // The net amount is shown with two decimals and default-locale grouping. For
                // example, 100 gives 100 - (5.40 + 0.30) = 94.30, and an empty field or "." shows
                // 0.00.
                tv_recibir.setText(tv_rs + " " + String.format("%,.2f", a));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * The application reference is cleared only if it still points at this instance, so a newer
     * wallet screen that replaced it keeps its registration.
     */
    @Override
    public void onDestroy() {
        if (unomas.bizWalletActivity == this) {
            unomas.bizWalletActivity = null;
        }
        super.onDestroy();
        // Detach any Braintree listeners that were registered.
        if (paymentMethodNonceCreatedListener != null) {
            // A non-null listener means mBraintreeFragment exists, because the listeners are
            // created only after requestPaypalClientToken has built the fragment.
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

    /**
     * Shows a server or SDK error message in a dialog that has only a close button.
     */
    private void setErrorMessage(String message) {
        new MaterialDialog.Builder(this)
            .title(R.string.error)
            .content(message)
            .negativeText(R.string.close)
            .show();
    }

    // Charges the account through the server API using a PayPal nonce.
    private void chargePayPal(final double amount, final String nonce, final String email, final String firstName, final String lastName) {
        // Posts the PayPal nonce, amount and payer details to wallet/paypal/charge. This request
        // sends type "user" together with biz_id, and the payer fields are empty strings when the
        // nonce is not a PayPal account nonce.
        showProgress(getResources().getString(R.string.wait));
        String url = host + "wallet/paypal/charge";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(response1.get("status"))) {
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
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("biz_id", unomas.myBiz.getId());
                params.put("amount", String.valueOf(amount));
                params.put("nonce", nonce);
                params.put("email", email);
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Shows the cached Bitcoin address as text and as a QR code. The copy button puts it on the
     * clipboard, and with autoDismiss left on the dialog then closes.
     */
    private void showBitcoinWalletBox() {
        MaterialDialog addSaldoBitcoinDialog = new MaterialDialog.Builder(this)
            .title(R.string.bitcoin_wallet_transfer)
            .customView(R.layout.content_qr_code, true)
            .negativeText(R.string.close)
            .positiveText(R.string.copy)
            .onPositive((dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is labeled "Wallet" and holds the address as plain text.
                ClipData clip = ClipData.newPlainText("Wallet", unomas.myBiz.getBhash());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            })
            .build();
        TextView hash = (TextView)addSaldoBitcoinDialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getBhash());
        ImageView qrCodeImageView = (ImageView)addSaldoBitcoinDialog.findViewById(R.id.qr_code);
        // The QR side is three quarters of the smaller screen side, e.g. a 1080 by 1920 display
        // gives 1080 * 3 / 4 = 810 pixels.
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(
                unomas.myBiz.getBhash(), null,
                QRGContents.Type.TEXT,
                smallerDimension);
        // getting our qrcode in the form of bitmap.
        Bitmap bitmap;
        try {
            bitmap = qrgEncoder.encodeAsBitmap();
            // the bitmap is set inside our image view using .setimagebitmap method.
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the dialog still opens with only the text address.
            Log.v("WriterException", e.toString());
        }
        addSaldoBitcoinDialog.show();
    }

    /**
     * Same layout, sizing and copy button as showBitcoinWalletBox, for the cached Ethereum
     * address.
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
                QRGContents.Type.TEXT,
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
     * Same layout, sizing and copy button as showBitcoinWalletBox, for the cached TRON address.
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
                QRGContents.Type.TEXT,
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
     * Lists the business's deposit bank accounts from wallet/banks. The dialog opens at once with
     * an empty list and the adapter is attached when the reply arrives. Tapping an account starts
     * the voucher photo upload for it.
     */
    public void showBankAccountBox() {
        MaterialDialog bankAccountsDialog = new MaterialDialog.Builder(this)
            .title(R.string.bank_accounts)
            .customView(R.layout.content_bank_accounts, true)
            .negativeText(R.string.close)
            .build();
        final ListView list_bank_accounts = (ListView)bankAccountsDialog.findViewById(R.id.list_bank_accounts);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(response1.get("status"))) {
                    ArrayList<BankAccount> listBankAccountsArray = new ArrayList<>();
                    // Each account's "bank" value is itself JSON text, parsed into a Bank that
                    // supplies the name and logo.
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
                    // A new adapter replaces any previous one each time this dialog loads.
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
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
        bankAccountsDialog.show();
    }

    /**
     * Asks for a card deposit of at least 1 and then opens the web payment page. The preview shows
     * the amount left after a 6% deduction.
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
                EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
                String sAmount = cantidad.getText().toString();
                if (sAmount.trim().isEmpty()) {
                    cantidad.setError(getString(R.string.error_field_required));
                    return;
                }
                double amount = Double.parseDouble(sAmount);
                // Amounts under 1 keep the dialog open and show a toast.
                if (amount >= 1) {
                    openWebViewForSmartButtons(amount);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_dollar_min), Toast.LENGTH_SHORT).show();
                }
            })
            .build();
        final TextView recibir = (TextView) addSaldoCreditCardDialog.findViewById(R.id.recibir);
        final String cantidad_rec = getResources().getString(R.string.cantidad_recibir);
        final EditText cantidad = (EditText) addSaldoCreditCardDialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            // Shows the amount left after the 6% fee.
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                if (!c.toString().isEmpty() && !c.toString().equals(".")) {
                    double amount = Double.parseDouble(c.toString());
                    // For example, typing 50 shows 50 - 3.00 = 47.00 USD.
                    recibir.setText(cantidad_rec + " " + String.format("%,.2f", amount - amount * 0.06) + " USD");
                }
            }
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {}
            public void afterTextChanged(Editable c) {}
        });
        addSaldoCreditCardDialog.show();
    }

    /**
     * Form for the wallet/mywallet request, taking an amount and the account password. cancelable
     * is off, so only the close button or a valid submit dismisses it.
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
                    if(cantidad.getText().toString().trim().isEmpty()){
                        cantidad.setError(getString(R.string.error_field_required));
                    } else {
                        double amount = Double.parseDouble(cantidad.getText().toString());
                        EditText passwordInput = (EditText) dialog.findViewById(R.id.password);
                        String password = passwordInput.getText().toString().trim();
                        if(password.isEmpty()){
                            passwordInput.setError(getString(R.string.error_field_required));
                        } else {
                            // The form closes as soon as the request is queued; its outcome is
                            // reported by toast.
                            addSaldoFromMyWallet(amount, password);
                            dialog.dismiss();
                        }
                    }
                })
                .build();
        final EditText passwordInput = (EditText) mywalletDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) mywalletDialog.findViewById(R.id.show_pass);
        showPass.setOnClickListener(view -> {
            if (passwordInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        mywalletDialog.show();
    }

    /**
     * Posts the amount and password to wallet/mywallet. On OK it schedules a balance reload after
     * two seconds and reloads the transactions list.
     */
    private void addSaldoFromMyWallet(final double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String URL = host + "wallet/mywallet";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(response1.get("status"))) {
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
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
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Opens the web payment page in WebViewCCActivity. The URL path carries the business id, the
     * device metadata id collected by MagnesSDK and the amount, e.g. 25.0 ends the path with
     * "/25.0".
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
     * Fetches a Braintree client token, builds mBraintreeFragment from it and starts checkout for
     * amount. The error listener only closes the spinner.
     */
    private void requestPaypalClientToken(final double amount) {
        showProgress(getResources().getString(R.string.loading));
        String URL = host + "wallet/paypal/token";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(response1.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    // The token is kept in paypalToken as well as being passed to the fragment.
                    paypalToken = response1.get("client_token");
                    mBraintreeFragment = BraintreeFragment.newInstance(this, paypalToken);
                    setupBraintreeAndStartExpressCheckout(amount);
                } else {
                    Toast.makeText(getApplicationContext(), response1.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InvalidArgumentException e) {
                // A token the fragment rejects is only logged, and no checkout starts.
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
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Starts a one-time PayPal payment for amount in USD with the authorize intent and attaches
     * four listeners. When a nonce arrives, chargePayPal sends it with the same amount.
     */
    private void setupBraintreeAndStartExpressCheckout(final double amount) {
        PayPalRequest request = new PayPalRequest(String.valueOf(amount))
                .currencyCode("USD")
                .intent(PayPalRequest.INTENT_AUTHORIZE);

        PayPal.requestOneTimePayment(mBraintreeFragment, request);

        paymentMethodNonceCreatedListener = paymentMethodNonce -> {
            String nonce = paymentMethodNonce.getNonce();
            String email = "";
            String first_name = "";
            String last_name = "";

            // Only a PayPal account nonce carries the payer's email and names. Any other nonce is
            // charged with empty strings for those fields.
            if (paymentMethodNonce instanceof PayPalAccountNonce) {
                PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;

                email = payPalAccountNonce.getEmail();
                first_name = payPalAccountNonce.getFirstName();
                last_name = payPalAccountNonce.getLastName();

            }

            chargePayPal(amount, nonce, email, first_name, last_name);
        };

        braintreePaymentResultListener = new BraintreePaymentResultListener() {
            @Override
            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
                // Payment results are only logged; the charge is driven by the nonce listener
                // above.
                Log.e(getClass().getSimpleName(), "Braintree Payment Result received: " + braintreePaymentResult.getClass().getSimpleName());
            }
        };

        // A user cancel shows a toast and nothing else.
        braintreeCancelListener = braintreeRequestCodes -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();

        // Only a card expiration-month error is shown to the user. No other error reaches a dialog
        // or toast from this listener.
        braintreeErrorListener = error -> {
            if (error instanceof ErrorWithResponse) {
                ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
                if (cardErrors != null) {
                    // There is an issue with the credit card.
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");
                    if (expirationMonthError != null) {
                        setErrorMessage(expirationMonthError.getMessage());
                    }
                }
            }
        };

        // The listeners are registered on the fragment so its callbacks reach this activity.
        // onDestroy removes the same four objects.
        mBraintreeFragment.addListener(paymentMethodNonceCreatedListener);
        mBraintreeFragment.addListener(braintreePaymentResultListener);
        mBraintreeFragment.addListener(braintreeCancelListener);
        mBraintreeFragment.addListener(braintreeErrorListener);
    }

    /**
     * Lets the user pick a voucher photo for bankAccount by camera or gallery. Either button
     * closes this dialog first and then passes the picked image's URI to addVoucher.
     */
    public void showAddFotoDialog(final BankAccount bankAccount) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View v = dialog.getCustomView();

        ImageButton camera = (ImageButton) v.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The picker is given an image name, a folder name and a blue crop screen. Its
                // listener receives the final image URI.
                new PickerBuilder(BizWalletActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(imageUri -> {
                            addVoucher(imageUri, bankAccount);
                        })
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        ImageButton from_gallery = (ImageButton) v.findViewById(R.id.gallery);
        from_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new PickerBuilder(BizWalletActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(imageUri -> {
                            addVoucher(imageUri, bankAccount);
                        })
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        dialog.show();
    }

    /**
     * Shows AddVoucherFragment with this screen's name as "source", the image path and the bank
     * account id.
     */
    private void addVoucher(Uri imageUri, BankAccount bankAccount) {
        AddVoucherFragment addVoucherFragment = new AddVoucherFragment();
        Bundle data = new Bundle();
        data.putString("source", "BizWalletActivity");
        // Only the URI's path is passed on, so the fragment and uploadBaucher work with a file
        // path.
        data.putString("path", imageUri.getPath());
        data.putString("bank_id", bankAccount.getId());
        addVoucherFragment.setArguments(data);
        addVoucherFragment.show(fm, "add_voucher");
    }

    /**
     * Uploads a deposit voucher for bank_id with its number nro. Volley calls getParams when it
     * builds the request body, so the photo is rescaled in place and encoded at send time rather
     * than in this method.
     */
    public void uploadBaucher(final String path, final String nro, final String bank_id) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher";
        RequestQueue queue = HelperUtil.getRequestQueue(this); // this = context
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject data = new JSONObject(response);
                Iterator<String> i = data.keys();
                Map params = new HashMap();
                while (i.hasNext()) {
                    String key = i.next();
                    params.put(key, data.getString(key));
                }

                String status = (String) params.get("status");

                if ("OK".equals(status)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.baucher_enviado), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), (CharSequence) params.get("error"), Toast.LENGTH_SHORT).show();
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
                Map<String, String> params = new HashMap<>();
                // The file at path is rescaled in place before being read for upload.
                File photoFile = new File(path);
                try {
                    // If rescaling fails, the error is logged and the file is encoded as it is.
                    Utils.saveScaledPhotoToFile(photoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri fileUri = Uri.fromFile(photoFile);
                params.put("token", usuario.getAuthToken());
                params.put("banco_id", bank_id);
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                // Utils.getStringImage turns the file into the string sent as "image", with its
                // name in "filename".
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", photoFile.getName());
                params.put("nro", nro);
                // Fixed reason value sent with every voucher upload from this screen.
                params.put("motivo", "VIRTUALIZAR");

                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(request);
    }

    /*Envia dinero a otros Empleados de la empresa*/
    private void showEmployeeSelectorBox() {
        // Opens only with a positive balance. The list starts from a fresh copy of employees_bkp,
        // so a filter typed last time is gone, and a new adapter is bound to employees.
        if (saldo > 0) {
            friends_dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.send_money_to))
                    .customView(R.layout.content_friends, true)
                    .negativeText(R.string.close)
                    .build();

            EditText nombre = (EditText) friends_dialog.findViewById(R.id.name);
            nombre.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                    // Every keystroke refilters the list.
                    filterEmployees(String.valueOf(sequence));
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // employees is refilled in place so the new adapter below and filterEmployees share
            // the same list object.
            employees.clear();
            employees.addAll(employees_bkp);
            View v = friends_dialog.findViewById(R.id.list_friends);
            ListView list = (ListView) v;
            employeesAdapter = new EmployeesListAdapter(this, employees);
            list.setAdapter(employeesAdapter);

            friends_dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds employees from employees_bkp, keeping those whose lower-cased full name contains
     * the lower-cased text. For example, "AN" keeps any name containing "an", and an empty text
     * restores the whole list.
     */
    public void filterEmployees(String s) {
        s = s.toLowerCase();
        employees.clear();
        if (s.length() == 0) {
            employees.addAll(employees_bkp);
            // The list content changes and the adapter is notified right away, in the text
            // callback.
            runnable.run();
        } else {
            for (int i = 0; i < employees_bkp.size(); i++) {
                if (employees_bkp.get(i).getUser().getFullname().toLowerCase().contains(s.toLowerCase())) {
                    employees.add(employees_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Asks how much to send to employee. An amount up to saldo goes to the confirmation step as
     * the raw typed string.
     */
    public void showAmountBox(final Employee employee) {
        new MaterialDialog.Builder(this)
                .title(R.string.cantidad)
                .content(R.string.input_amount_to_send)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    if (input.toString().trim().isEmpty()) {
                        return;
                    }
                    double amount = Double.parseDouble(input.toString());
                    // Equal amounts pass, e.g. saldo 20 and input 20 proceed.
                    if (saldo >= amount) {
                        confirmTransaction(employee, input.toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Password confirmation for an employee transfer. autoDismiss and cancelable are off, so it
     * stays until cancel, or until sendMoney gets an OK and dismisses confirmTransactionDialog.
     */
    private void confirmTransaction(Employee employee, String amount) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " $ " + amount + " USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText passw = (EditText) dialog.findViewById(R.id.password);
                    if (!passw.getText().toString().trim().isEmpty()) {
                        // On a failed request the confirmation stays open, so the password can be
                        // typed again.
                        sendMoney(employee, amount, passw.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        View v = confirmTransactionDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /*
    PROTOCOLOS DE TRANSFERENCIA DE FONDOS A OTROS USUARIOS Y DE RETIRO A BILLETERAS CRYPTO
    */
    private void loadBtcVal() {
        // Fetches the BTC price in USD and opens the Bitcoin withdrawal form with it.
        String url = host + "wallet/btc";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this); // this = context
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject data = new JSONObject(response);
                Iterator<String> i = data.keys();
                Map params = new HashMap();
                while (i.hasNext()) {
                    String key = i.next();
                    params.put(key, data.getString(key));
                }

                String status = (String) params.get("status");

                if ("OK".equals(status)) {
                    // The "usd" field becomes btcUsd, the rate used both for the unit toggles and
                    // for the balance check.
                    double btcUsd = Double.parseDouble((String) params.get("usd"));
                    showBitcoinTransferBox(btcUsd);
                } else {
                    Toast.makeText(getApplicationContext(), (CharSequence) params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(request);
    }

    /**
     * Bitcoin withdrawal form. The amount and fee each have a unit label that switches between USD
     * and BTC and rewrites its field at rate btcUsd, and both labels are sent with the request.
     */
    private void showBitcoinTransferBox(final double btcUsd) {
        walletTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_bitcoin)
                .customView(R.layout.content_wallet_transfer, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText btc_addres = (EditText) dialog.findViewById(R.id.bitcoin_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText fee = (EditText) dialog.findViewById(R.id.fee);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    // The unit labels are read at submit time, so the amount is judged in whatever
                    // unit its label shows then.
                    TextView moneda = (TextView) dialog.findViewById(R.id.moneda);
                    TextView moneda2 = (TextView) dialog.findViewById(R.id.moneda2);
                    String btcAddress = btc_addres.getText().toString();
                    String pass = password.getText().toString();
                    String money1 = moneda.getText().toString();
                    String money2 = moneda2.getText().toString();

                    // Fields are checked in order, and only the first problem is flagged.
                    if (btcAddress.isEmpty()) {
                        btc_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (fee.getText().toString().isEmpty()) {
                        fee.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        // An address is accepted when Utils.isValidBitcoinAddress returns true or
                        // when the text is 44 or 42 characters long. The balance check then
                        // compares against saldo.
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        Double fee2 = Double.parseDouble(fee.getText().toString());
                        /*Antes de enviar el retiro a la billetera verifica el formato de la dirección*/
                        if (Utils.isValidBitcoinAddress(btcAddress)
                                || btcAddress.length() == 44 || btcAddress.length() == 42
                        ) {
                            /*Verificamos que exista saldo suficiente para retirar*/
                            if (saldo >= (money1.equals("BTC") ? amount2 * btcUsd : amount2)) {
                                // With the amount label on "BTC", the check converts first, e.g.
                                // 0.01 BTC at btcUsd 30000 needs saldo of at least 300. With "USD"
                                // the typed number is compared directly.
                                sendTransfer2Wallet(btcAddress, amount2, fee2, pass, money1, money2);
                            } else {
                                amount.setError(getString(R.string.no_fund_to_send));
                            }
                        } else {
                            btc_addres.setError(getString(R.string.invalid_bitcoin_address));
                        }
                    }
                })
                .build();
        View v = walletTransferDialog.findViewById(R.id.amount);
        final EditText amount = (EditText) v;
        final TextView moneda = (TextView) walletTransferDialog.findViewById(R.id.moneda);
        // Switches the amount between units, e.g. 300 USD at 30000 becomes "0.01" BTC and converts
        // back to "300". The patterns keep up to eight decimals for BTC and two for USD.
        moneda.setOnClickListener(view -> {
            if (!amount.getText().toString().isEmpty()) {
                if (moneda.getText().equals("USD")) {
                    moneda.setText("BTC");
                    double btcAmount = Double.parseDouble(amount.getText().toString()) / btcUsd;
                    // The '.' separator is forced so Double.parseDouble can read the text back on
                    // devices whose locale uses a comma.
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String valorEnBtc = new DecimalFormat("###.########", symbols).format(btcAmount);
                    amount.setText(valorEnBtc);
                } else {
                    moneda.setText("USD");
                    double usdAmount = Double.parseDouble(amount.getText().toString()) * btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String valorEnUsd = new DecimalFormat("#########.##", symbols).format(usdAmount);
                    amount.setText(valorEnUsd);
                }
            }
        });

        v = walletTransferDialog.findViewById(R.id.fee);
        final EditText fee = (EditText) v;
        final TextView moneda2 = (TextView) walletTransferDialog.findViewById(R.id.moneda2);
        // Same conversion for the fee field and its own unit label.
        moneda2.setOnClickListener(view -> {
            if (!fee.getText().toString().isEmpty()) {
                if (moneda2.getText().equals("USD")) {
                    moneda2.setText("BTC");
                    double fee_btc = Double.parseDouble(fee.getText().toString()) / btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String fee_amount = new DecimalFormat("###.########", symbols).format(fee_btc);
                    fee.setText(fee_amount);
                } else {
                    moneda2.setText("USD");
                    double fee_usd = Double.parseDouble(fee.getText().toString()) * btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String fee_amount = new DecimalFormat("#########.##", symbols).format(fee_usd);
                    fee.setText(fee_amount);
                }
            }
        });

        v = walletTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) walletTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        walletTransferDialog.show();
    }

    /*RETIRO DE FONDOS A BILLETERA EN ETHEREUM*/
    private void showEthereumTransferBox() {
        // Ethereum withdrawal form. An address of exactly 42 characters and an amount up to saldo
        // lead to sendEthereum2Wallet, and the form stays open until that request answers OK.
        etheremTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_ethereum)
                .customView(R.layout.content_ethereum_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText eth_addres = (EditText) dialog.findViewById(R.id.ethereum_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    String ethAddress = eth_addres.getText().toString();
                    String pass = password.getText().toString();

                    if (ethAddress.isEmpty()) {
                        eth_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        // The amount is compared with saldo as typed, with no conversion.
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        /*Antes de enviar el retiro a la billetera verifica la longitud de la dirección*/
                        if (ethAddress.length() == 42) {
                            /*Verificamos que exista saldo suficiente para retirar*/
                            if (saldo >= amount2) {
                                sendEthereum2Wallet(ethAddress, amount2, pass);
                            } else {
                                amount.setError(getString(R.string.no_fund_to_send));
                            }
                        } else {
                            eth_addres.setError(getString(R.string.invalid_ethereum_address));
                        }
                    }
                })
                .build();

        View v = etheremTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) etheremTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        etheremTransferDialog.show();
    }

    /*RETIRO DE FONDOS A BILLETERA EN TRON*/
    private void showTronTransferBox() {
        // TRON withdrawal form. It requires only a non-empty address, amount and password, then
        // checks the amount against saldo.
        tronTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_tron)
                .customView(R.layout.content_tron_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText tron_addres = (EditText) dialog.findViewById(R.id.tron_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    String tronAddress = tron_addres.getText().toString();
                    String pass = password.getText().toString();

                    if (tronAddress.isEmpty()) {
                        tron_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        // The amount is taken as typed and compared with saldo directly.
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        /*Verificamos que exista saldo suficiente para retirar*/
                        if (saldo >= amount2) {
                            sendTron2Wallet(tronAddress, amount2, pass);
                        } else {
                            amount.setError(getString(R.string.no_fund_to_send));
                        }
                    }
                })
                .build();

        View v = tronTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) tronTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        tronTransferDialog.show();
    }

    /**
     * Looks up a saved AirTM email. An OK reply prefills the form; any other status opens it
     * blank.
     */
    private void loadAirTmAccount() {
        String url = host + "wallet/airtm/account";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if ("OK".equals(jRespon.get("status"))) {
                    // The "email" field of the reply prefills the form's email box.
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

        eRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(eRequest);
    }

    /**
     * AirTM withdrawal form, with email, amount and password checked in order. The amount must be
     * at least 10 and must leave at least 1 in the wallet.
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
                        // Reached only after the email format, the minimum of 10 and the password
                        // have all passed.
                        double mount = Double.parseDouble(eAmount.getText().toString());
                        // One unit of the balance is kept back for the fee
                        if(saldo - 1 >= mount) {
                            // For example, with saldo 50: 49 passes, 50 gets the
                            // must_leave_for_fee toast, and 49.5 gets the no-funds error.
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
        EditText passwordText = (EditText) airtmTransferDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) airtmTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if(passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        airtmTransferDialog.show();
    }

    /**
     * Posts the AirTM withdrawal. On OK the form closes, the balance reloads after two seconds and
     * the transactions list reloads.
     */
    private void sendTransfer2AirTm(String email, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/airtm/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(jRespon.get("status"))) {
                    // A two-second delay is used here, as in the other withdrawals, before the
                    // balance is read again.
                    handler.postDelayed(loadAmount, 2000);
                    airtmTransferDialog.dismiss();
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

                params.put("email", email);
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
     * Posts the TRON withdrawal with the address sent as "hash". Success handling matches
     * sendTransfer2AirTm but closes tronTransferDialog.
     */
    private void sendTron2Wallet(String hash, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/tron/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(jRespon.get("status"))) {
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

                // The destination address is sent under "hash".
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
     * Posts the Ethereum withdrawal with the address sent as "hash". Success handling matches
     * sendTransfer2AirTm but closes etheremTransferDialog.
     */
    private void sendEthereum2Wallet(String hash, Double amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/ethereum/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(jRespon.get("status"))) {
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
     * Posts the Bitcoin withdrawal with address, amount, fee, password and both unit labels
     * ("moneda" for the amount, "moneda2" for the fee), so each number travels with the unit its
     * label showed.
     */
    private void sendTransfer2Wallet(String hash, Double amount, Double fee, String password, String moneda,
            String moneda2) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/bitcoin/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(jRespon.get("status"))) {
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
     * Shows a non-cancelable spinner with a transparent window background and stores it in
     * progressDialog for the response handler to dismiss. A NullPointerException while building it
     * is caught and ignored.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch(NullPointerException e) {

        }
    }

    /**
     * Posts an employee transfer. "from" is the business wallet hash, "to" is the employee's user
     * id, and "amount" is the string typed in showAmountBox.
     */
    private void sendMoney(Employee employee, String amount, String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                if ("OK".equals(jRespon.get("status"))) {
                    handler.postDelayed(loadAmount, 2000);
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
                // The sender is the business wallet hash from myBiz, and type "employee" marks the
                // transfer kind.
                params.put("from",  unomas.myBiz.getHash());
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
     * Public lookup of a scanned transaction hash. It runs only while _transaction_id is empty,
     * and on OK it rebuilds a Transaction with id and source for showTransactionDialog.
     */
    public void searchTransaction(String hash) {
        if(_transaction_id.equals("")) {
            String url = host + "wallet/transactions/search";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jResult = new JSONObject(response);
                    Iterator<String> iterator = jResult.keys();
                    Map<String, String> jRespon = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        jRespon.put(key, jResult.getString(key));
                    }
                    if ("OK".equals(jRespon.get("status"))) {
                        // The "transaction" value is nested JSON text and is parsed again to read
                        // its id and source.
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
     * Public lookup of a scanned wallet hash. A "type" of "biz" builds a Business and opens
     * showPaymentBox; any other type builds a User and opens showUserPaymentBox.
     */
    public void searchHash(String hash) {
        String url = host + "wallet/hash/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest eRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jResult = new JSONObject(response);
                Iterator<String> iterator = jResult.keys();
                Map<String, String> jRespon = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jRespon.put(key, jResult.getString(key));
                }
                if ("OK".equals(jRespon.get("status"))) {
                    // The matching "business" or "user" value is nested JSON text and is parsed
                    // again.
                    if(jRespon.get("type").equals("biz")) {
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

    /**
     * Loads saved cards for the fixed unomas_biz_id. An OK reply with cards opens the card list;
     * an OK reply with none, or any other status, opens the new-card form.
     */
    private void listStoredCreditCards(){

        showProgress(getResources().getString(R.string.wait));

        String url = host + "credit_cards/list";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if("OK".equals(status)){

                        JSONArray jsArray = new JSONArray(respuesta.get("credit_cards"));
                        // tarjetas is replaced with a new list on every load, so the adapter built
                        // next gets the fresh list.
                        tarjetas = new ArrayList<>();

                        try {
                            for (int i = 0; i < jsArray.length(); i++)
                            {
                                jsonObject = jsArray.getJSONObject(i);

                                Iterator<String> iters = jsonObject.keys();

                                Map<String, String> resps = new HashMap<String, String>();

                                while (iters.hasNext()) {
                                    String key = iters.next();
                                    resps.put(key, jsonObject.getString(key));
                                }

                                TarjetaCredito t = new TarjetaCredito();

                                t.setBin(resps.get("bin"));
                                t.setStatus(resps.get("status"));
                                t.setToken(resps.get("token"));
                                t.setHolderName(resps.get("holder_name"));
                                t.setExpiryYear(resps.get("expiry_year"));
                                t.setExpiryMonth(resps.get("expiry_month"));
                                t.setTransactionReference(resps.get("transaction_reference"));
                                t.setType(resps.get("type"));
                                t.setNumber(resps.get("number"));

                                tarjetas.add(t);

                            }

                            // An empty list goes straight to the new-card form instead of showing
                            // an empty list.
                            if(tarjetas.size() > 0) {
                                showCreditCards();
                            }else{
                                showCreditCardBox();
                            }

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }


                    }else{
                        /**
                         * Mostrar formulario para agregar una tarjeta
                         */
                        showCreditCardBox();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                // The fixed business id is sent here rather than myBiz's id.
                params.put("biz_id", unomas_biz_id);

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }


    /**
     * New-card deposit form. The positive button checks, in order, the terms box, the card widget,
     * the amount (required, at least 10) and the card's own validation, then sends the card with a
     * session id from the card SDK.
     */
    private void showCreditCardBox(){
        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_saldo_with_credit_card)
                .customView(R.layout.content_credit_card, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {


                        CheckBox agree = (CheckBox)dialog.findViewById(R.id.agree);

                        // Nothing else is checked until the terms box is ticked.
                        if(agree.isChecked()) {

                            CardMultilineWidget mCardMultilineWidget = (CardMultilineWidget) dialog.findViewById(R.id.card_multiline_widget);
                            EditText amount = (EditText) dialog.findViewById(R.id.amount);

                            // A null card from the widget is reported as invalid card data.
                            Card card = mCardMultilineWidget.getCard();

                            String amountText = amount.getText().toString().trim();
                            // An empty field parses as 0 here, and the emptiness check below
                            // reports it as required before the minimum check runs.
                            double cantidad = amountText.isEmpty() ? 0 : Double.parseDouble(amountText);

                            if (card == null) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.invalid_card_data),
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                if (amount.getText().toString().trim().isEmpty()) {
                                    amount.setError(getResources().getString(R.string.error_field_required));
                                } else {

                                    if (cantidad < 10) {

                                        amount.setError(getResources().getString(R.string.error_min_10_usd));

                                    } else {

                                        boolean valid = card.validateCard();

                                        if (valid) {
                                            // The session id is taken from the SDK right before
                                            // sending, so each submit uses the current one.
                                            String session_id = com.paymentez.android.Paymentez.getSessionId(BizWalletActivity.this);
                                            saveCreditCard(session_id, cantidad, card);

                                        } else {

                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.invalid_card_data),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.should_agree),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();

        // Tapping the terms area opens TermsFragment with slug "wallet_" followed by the session
        // language.
        View container = credit_card_dialog.findViewById(R.id.terms_and_conditions);
        container.setOnClickListener(click -> {

            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("slug", "wallet_" + session.getLang());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "payment_conditions");

        });

        credit_card_dialog.show();

    }


    /**
     * Sends the new card's data and amount to wallet/credit_card. "type" carries the card brand
     * from the SDK, so the wallet kind goes as "tipo" and the business id as "biz".
     */
    private void saveCreditCard(final String session_id, final double amount, final Card card){
        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/credit_card";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if("OK".equals(status)){

                        // On OK the form closes and the balance reloads after two seconds.
                        // Otherwise the form stays open with the server's error in a toast.
                        handler.postDelayed(loadAmount, 2000);

                        credit_card_dialog.dismiss();

                        if(unomas.bizTransactionsFragment != null){
                            unomas.bizTransactionsFragment.reload();
                        }

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.sended),
                                Toast.LENGTH_SHORT).show();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());

                params.put("tipo", "biz");
                params.put("biz", unomas.myBiz.getId());
                params.put("session_id", session_id);
                params.put("amount", String.valueOf(amount));
                params.put("holder_name", card.getHolderName());
                params.put("card_number", card.getNumber());
                params.put("year", String.valueOf(card.getExpiryYear()));
                params.put("month", String.valueOf(card.getExpiryMonth()));
                params.put("cvc", card.getCVC());
                params.put("type", card.getType());
                params.put("card_auth", card.getCard_auth());
                // card_token is empty for a new card, while payWithOldCreditCard sends a saved
                // token to the same endpoint.
                params.put("card_token", "");

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Lists tarjetas. Tapping a card opens showConfirmPayment, a long press asks to delete it, and
     * the positive button closes the list and opens the new-card form.
     */
    private void showCreditCards(){

        old_credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.select_credit_card)
                .customView(R.layout.content_credit_card_list, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(this.getResources().getString(R.string.add))
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The list closes before the new-card form opens.
                        dialog.dismiss();
                        showCreditCardBox();
                    }
                })
                .build();

        ListView listView = (ListView) old_credit_card_dialog.findViewById(R.id.list_credit_cards);

        // The adapter shares tarjetas, so removeCard can update it through this adapter.
        creditCardAdapter = new CreditCardListAdapter(getApplicationContext(), tarjetas);

        listView.setAdapter(creditCardAdapter);

        old_credit_card_dialog.show();

    }

    /**
     * Deposit with a saved card. The list dialog is closed first, and the form reuses
     * credit_card_dialog, which payWithOldCreditCard closes on OK.
     */
    private void showConfirmPayment(TarjetaCredito t){

        // The list is dismissed through its field because this method is called from the adapter's
        // row click.
        old_credit_card_dialog.dismiss();

        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_saldo)
                .customView(R.layout.content_credit_card4, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        CheckBox agree = (CheckBox)dialog.findViewById(R.id.agree);

                        if(agree.isChecked()) {

                            // Checks run in order: terms box ticked, amount present, amount at
                            // least 10, password present.
                            EditText password = (EditText) dialog.findViewById(R.id.password);
                            String pass = password.getText().toString().trim();

                            EditText amount = (EditText) dialog.findViewById(R.id.amount);
                            String amountText = amount.getText().toString().trim();
                            double cantidad = amountText.isEmpty() ? 0 : Double.parseDouble(amountText);

                            if (amount.getText().toString().trim().isEmpty()) {
                                amount.setError(getResources().getString(R.string.error_field_required));
                            } else {

                                if (cantidad < 10) {
                                    amount.setError(getResources().getString(R.string.error_min_10_usd));
                                } else {

                                    if (pass.isEmpty()) {
                                        password.setError(getResources().getString(R.string.error_field_required));
                                    } else {
                                        // A fresh SDK session id goes with each charge attempt.
                                        String session_id = com.paymentez.android.Paymentez.getSessionId(BizWalletActivity.this);
                                        payWithOldCreditCard(cantidad, session_id, pass, t);
                                    }
                                }
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.should_agree),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();

        View container = credit_card_dialog.findViewById(R.id.terms_and_conditions);
        container.setOnClickListener(click -> {

            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("slug", "wallet_" + session.getLang());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "payment_conditions");

        });

        ImageView image = (ImageView)credit_card_dialog.findViewById(R.id.image);

        /**
         * Cargar marca de imagen
         */
        int logo = R.mipmap.card;
        // Brand codes select a logo. Any other code keeps the generic card image.
        if(t.getType().equals("vi")){
            logo = R.mipmap.visa;
        } else if(t.getType().equals("ax")){
            logo = R.mipmap.amex;
        } else if(t.getType().equals("di")){
            logo = R.mipmap.diners;
        } else if(t.getType().equals("dc")){
            logo = R.mipmap.discover;
        }else if(t.getType().equals("mc")){
            logo = R.mipmap.mastercard;
        }

        Picasso.get().load(logo)
                .placeholder(R.drawable.baseline_credit_card_black_48)
                .error(R.drawable.baseline_credit_card_black_48)
                .into(image);

        TextView number = (TextView) credit_card_dialog.findViewById(R.id.number);
        // Shown as the bin, a fixed "XXXXXX" run and the number value.
        number.setText(t.getBin() + "XXXXXX" + t.getNumber());

        TextView card_holder = (TextView) credit_card_dialog.findViewById(R.id.card_holder);
        card_holder.setText(t.getHolderName());

        TextView expiring = (TextView) credit_card_dialog.findViewById(R.id.expiring);
        // Single-digit months get a leading zero, e.g. "3" becomes "03". The year shows what
        // follows its first two characters.
        String month = Integer.parseInt(t.getExpiryMonth()) > 9 ? t.getExpiryMonth() : "0" + t.getExpiryMonth();
        String year = t.getExpiryYear().substring(2);
        expiring.setText(month + "/" + year);

        final EditText password = (EditText)credit_card_dialog.findViewById(R.id.password);

        ImageView show = (ImageView)credit_card_dialog.findViewById(R.id.show_pass);

        show.setOnClickListener(view -> {

            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });

        credit_card_dialog.show();
    }

    /**
     * Charges a saved card by sending its token, the account password, the amount and a fresh
     * session id to wallet/credit_card.
     */
    private void payWithOldCreditCard(final double amount, final String session_id, final String password, final TarjetaCredito t){
        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/credit_card";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if("OK".equals(status)){

                        handler.postDelayed(loadAmount, 2000);

                        credit_card_dialog.dismiss();

                        if(unomas.bizTransactionsFragment != null){
                            unomas.bizTransactionsFragment.reload();
                        }

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.sended),
                                Toast.LENGTH_SHORT).show();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());


                params.put("tipo", "biz");
                params.put("biz", unomas.myBiz.getId());
                params.put("session_id", session_id);
                // The saved card is identified only by its token; no card data is resent.
                params.put("card_token", t.getToken());
                params.put("password", password);
                params.put("amount", String.valueOf(amount));

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);

    }

    /**
     * Asks before deleting t. Confirming calls removeCard.
     */
    private void showConfirmRemoveCardBox(final TarjetaCredito t){
        new MaterialDialog.Builder(this)
                .title(R.string.delete_credit_card)
                .content(R.string.confirm_remove_card)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        removeCard(t);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Deletes a saved card by token under unomas_biz_id. On OK it is removed from tarjetas and the
     * open list refreshes.
     */
    private void removeCard(final TarjetaCredito t){
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "credit_cards/destroy";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if("OK".equals(status)){

                        // The same TarjetaCredito object the row was bound to is removed, then the
                        // adapter redraws.
                        tarjetas.remove(t);
                        creditCardAdapter.notifyDataSetChanged();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                // Deletion uses the fixed business id, like the card list request.
                params.put("biz_id", unomas_biz_id);
                params.put("card_token", t.getToken());

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Payment form for a scanned business. It opens only while _biz_id is empty and then sets it,
     * so one scan result opens at most one form until the scan menu item clears it. An amount up
     * to saldo goes to confirmBizTransaction.
     */
    private void showPaymentBox(final Business business){

        if(_biz_id.equals("")) {

            // Set before building the form, so a second scan result arriving meanwhile is ignored.
            _biz_id = business.getId();

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EditText amount = (EditText) dialog.findViewById(R.id.cantidad);
                            // An empty field is rejected first; a non-numeric one still throws
                            // here.
                            if (amount.getText().toString().trim().isEmpty()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            double cantidad = Double.parseDouble(amount.getText().toString().trim());
                            if (saldo >= cantidad) {

                                // The confirmation is built and shown before this form is
                                // dismissed.
                                confirmBizTransaction(business, cantidad);

                                dialog.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.no_fund_to_send),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);

            // The logo URL is s3 + "/companies/" + the logo name, and the placeholder covers both
            // loading and errors.
            Picasso.get().load(s3 + "/companies/" + business.getLogo())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);

            name.setText(business.getName());
            ruc.setText(business.getRuc());

            dialog.show();
        }
    }

    /**
     * Password confirmation for a business payment. It stays open until cancel, or until
     * sendMoney2Biz gets an OK.
     */
    private void confirmBizTransaction(final Business b, final double monto){

        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " $ " + monto + " USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        EditText password = (EditText)dialog.findViewById(R.id.password);

                        // A blank password only shows a toast and keeps the dialog open.
                        if(!password.getText().toString().trim().isEmpty()) {
                            sendMoney2Biz(b, monto, password.getText().toString().trim());
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.input_password),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        final EditText editText = (EditText) confirmTransactionDialog.findViewById(R.id.password);

        ImageView show = (ImageView)confirmTransactionDialog.findViewById(R.id.show_pass);

        show.setOnClickListener(view -> {

            if(editText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });

        confirmTransactionDialog.show();

    }

    /**
     * Same guard and form as showPaymentBox, for a scanned user, showing avatar, full name and
     * email. The confirmed transfer uses type "user".
     */
    private void showUserPaymentBox(final User user){

        if(_biz_id.equals("")) {

            _biz_id = user.getId();

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EditText amount = (EditText) dialog.findViewById(R.id.cantidad);
                            if (amount.getText().toString().trim().isEmpty()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            double cantidad = Double.parseDouble(amount.getText().toString().trim());
                            if (saldo >= cantidad) {
                                // The type "user" marks a transfer that started from a scanned
                                // user hash.
                                confirmUserTransaction(user, cantidad, "user");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.no_fund_to_send),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);

            // The avatar URL is s3 + "/avatars/" + the profile avatar name.
            Picasso.get().load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);

            name.setText(user.getFullname());
            ruc.setText(user.getEmail());

            dialog.show();

        }

    }


    /**
     * Shared confirmation for user transfers. type is passed through to sendMoney2User: "user"
     * from a scanned hash, "customer" from the username search.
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
                    if(!txtPwd.getText().toString().trim().isEmpty()) {
                        // The trimmed password is passed on, so surrounding spaces are never sent.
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
     * Posts a transfer to another user's wallet through wallet/send, with this business's hash as
     * "from" and the given type.
     */
    private void sendMoney2User(final User user, final double amount, final String password, final String type) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        // The app-wide request queue is shared across requests.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                        // A response with no "status" key is handled as an error.
                        if ("OK".equals(respuesta.get("status"))) {
                            // On OK the confirmation closes, the balance reloads after two seconds
                            // and the transactions list reloads.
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
                // The sender is the business wallet hash, and biz_id travels alongside it.
                params.put("from", unomas.myBiz.getHash());
                params.put("type", type);
                params.put("to", user.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                // Only the parameter names are logged, not the password or the amount.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);

    }

    /**
     * Posts a payment to another business through wallet/send with type "biz". Unlike
     * sendMoney2User, it sends no biz_id.
     */
    private void sendMoney2Biz(final Business biz, final double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                        if ("OK".equals(respuesta.get("status"))) {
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
                // The sender is identified only by myBiz's hash, and "to" is the scanned business
                // id.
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
    * Stores the id for the popups and picks one by source: "ticket", "order", or the transfer
    * popup for anything else.
    */
   private void showTransactionDialog(Transaction transaction) {
        _transaction_id = transaction.getId();
        // The popup runnable is posted rather than run inline, so it reads _transaction_id after
        // this assignment.
        if(transaction.getSource().equals("ticket")) {
            handler.post(showTicket);
        } else if(transaction.getSource().equals("order")) {
            handler.post(showOrder);
        } else {
            handler.post(showTransfer);
        }
   }

    /**
     * Looks up a saved PayPal email. An OK reply prefills the withdrawal form; any other status
     * opens it blank.
     */
    private void loadPaypalAccount() {

        String url = host+"wallet/paypal/account";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                        if ("OK".equals(map.get("status"))) {
                            // The "email" field of the reply becomes the prefilled address.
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
     * PayPal withdrawal form, with the same field order and limits as the AirTM form: a valid
     * email, an amount of at least 10 that leaves at least 1 in the wallet, and a password.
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
                        double dAmount = Double.parseDouble(txtAmount.getText().toString());
                        // at least 1 has to stay in the wallet for the fee
                        if ((saldo - 1) >= dAmount) {
                            // For example, with saldo 30: 29 passes, 30 gets the
                            // must_leave_for_fee toast, and 29.5 gets the no-funds error.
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
        // The prefill can be edited before sending.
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
     * Posts the PayPal withdrawal. On OK it closes the form, reloads the balance after two seconds
     * and reloads the transactions list.
     */
    private void sendTransfer2Paypal(final String email, final Double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/paypal/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                        if ("OK".equals(respuesta.get("status"))) {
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
     * Bank withdrawal. It requires a positive balance, then lists the business's saved bank
     * accounts, requesting only the first 20 (limit 20, skip 0).
     */
    private void showTransfer2BankBox() {

        if(saldo > 0) {
            transfer2BankDialog = new MaterialDialog.Builder(this)
                    .title(R.string.select_a_bank_account)
                    .customView(R.layout.content_bank_accounts, true)
                    .negativeText(R.string.close)
                    .build()
                    ;
            // The shared bank-account layout has a note view that this list hides.
            transfer2BankDialog.findViewById(R.id.note).setVisibility(View.GONE);

            final ListView list = (ListView) transfer2BankDialog.findViewById(R.id.list_bank_accounts);
            RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                            if ("OK".equals(map.get("status"))) {
                                ArrayList<BankAccount> _accounts = new ArrayList<>();
                                // Accounts arrive as a JSON array whose "bank" values are parsed
                                // again as objects.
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
     * Amount step for a bank withdrawal. Amounts under 10 are refused first, then 1 must stay in
     * the wallet, e.g. with saldo 30: 29 proceeds, 30 gets the must_leave_for_fee toast and 29.5
     * the funds error.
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
                        // The minimum check runs before the balance checks, so a small amount is
                        // always refused for that reason.
                        if (dAmount < 10) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_minimum_for_transaction), Toast.LENGTH_SHORT).show();
                        } else if ((saldo - 1) >= dAmount) {
                            confirmTransaction2Bank(bankAccount, dAmount);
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
     * Password confirmation for the bank withdrawal. It stays open until cancel, or until
     * transferMoney gets an OK.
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
                        // The account and amount chosen earlier are carried by the lambda's
                        // captured values.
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
     * Posts the bank withdrawal with the account id to wallet/transfer. On OK it closes the
     * confirmation and reloads the balance after two seconds.
     */
    private void transferMoney(final BankAccount bankAccount, final Double amount, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/transfer";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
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
                        if ("OK".equals(respuesta.get("status"))) {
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
                // Double.toString sends 25 as "25.0".
                params.put("amount", amount.toString());
                params.put("password", password);
                return params;
            }

        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Shows the business wallet hash as text and as a QR code, with a copy button.
     */
    private void showQRWalletBox() {
        final MaterialDialog qr_dialog = new MaterialDialog.Builder(BizWalletActivity.this)
                .title(R.string.recibir)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .onPositive((dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the wallet hash, not one of the crypto addresses.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Wallet", unomas.myBiz.getHash()));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                })
                .build();
        TextView hash = (TextView) qr_dialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getHash());
        ImageView qrImage = (ImageView) qr_dialog.findViewById(R.id.qr_code);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // QR code takes three quarters of the smaller screen dimension
        int width = point.x,  height = point.y,  smallerDimension = width < height ? width : height,  size = smallerDimension * 3/4;
        QRGEncoder qrgEncoder = new QRGEncoder(unomas.myBiz.getHash(), null, QRGContents.Type.TEXT, size);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        qr_dialog.show();
    }
    /**
     * Amount step after a username search. It shows the found user's avatar, name and the searched
     * text, and sends amounts up to saldo to confirmUserTransaction with type "customer".
     */
    private void showTransfer2UserBox(User beneficiary) {
        final MaterialDialog amount_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.amount_to_transfer))
                .customView(R.layout.content_transfer_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog, which) -> {
                    String cantidad_str = ((EditText) dialog.findViewById(R.id.cantidad)).getText().toString().trim();
                    if (cantidad_str.isEmpty()) {
                        ((EditText) dialog.findViewById(R.id.cantidad)).setError(getString(R.string.error_field_required));
                        return;
                    }
                    // An empty field is flagged before parsing, and the dialog stays open.
                    double cantidad = Double.parseDouble(cantidad_str);
                    if (saldo >= cantidad){
                        confirmUserTransaction(beneficiary, cantidad, "customer");
                        dialog.dismiss();
                    }else {
                        Toast.makeText(BizWalletActivity.this.getApplicationContext(), BizWalletActivity.this.getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        ImageView avatar = (ImageView) amount_dialog.findViewById(R.id.avatar);
        TextView name = (TextView) amount_dialog.findViewById(R.id.name);
        TextView phone = (TextView) amount_dialog.findViewById(R.id.phone);

        // Avatar fallback: a non-empty avatar loads from s3; otherwise gender "m" picks the male
        // image and anything else the female one.
        if(beneficiary.getProfile().getAvatar() != null && !beneficiary.getProfile().getAvatar().equals("")){
            Picasso.get().load(s3 + "/avatars/" + beneficiary.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(avatar);
        }else if(beneficiary.getProfile().getGender().equals("m")){
            Picasso.get().load(R.mipmap.avatar_male).into(avatar);
        }else{
            Picasso.get().load(R.mipmap.avatar_female).into(avatar);
        }

        name.setText(beneficiary.getFullname());
        // The phone line shows the text typed into the search box.
        phone.setText(beneficiary.getProfile().getPhone());
        amount_dialog.show();
    }

    /**
     * Loads the business's employees with a JSON POST through HttpClient on a background thread.
     * onPostExecute then runs on the main thread and either publishes the list or shows the error.
     */
    private class LoadEmployeesTask extends AsyncTask<Void, Void, Boolean> {
        private List<Employee> empleados = new ArrayList<>();
        private String error = "";

        LoadEmployeesTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // error starts empty, so a new task always makes the request.
            if (error.equals("")) {
                HttpClient httpClient = null;
                try {
                    JSONObject uploadObject = new JSONObject();
                    // A fresh client is built for this one request and closed in the finally
                    // block.
                    httpClient = HttpClientBuilder.create().build();
                    String url = host + "business/" + unomas.myBiz.getId() + "/employees";
                    Log.e("URL", url);
                    HttpPost request = new HttpPost(url);
                    uploadObject.put("token", usuario.getAuthToken());
                    uploadObject.put("module", "all");
                    // The token and module go as a UTF-8 JSON body, not as form fields.
                    StringEntity entity = new StringEntity(uploadObject.toString(), "UTF-8");
                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(request);
                    // Only HTTP 200 is parsed. Any other status sets a connection error and falls
                    // through to return false.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String resultado = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(resultado);
                        Iterator iterator = jsonObject.keys();
                        Map<String, String> mapResp = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            String value = jsonObject.getString(key);
                            mapResp.put(key, value);
                        }
                        String status = mapResp.get("status");
                        if ("OK".equals(status)) {
                            JSONArray allJsonArray = new JSONArray(mapResp.get("employees"));
                            for (int i = 0; i < allJsonArray.length(); i++) {
                                JSONObject empleadojson = allJsonArray.getJSONObject(i);
                                iterator = empleadojson.keys();
                                Map<String, String> mapEmp = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    String value = empleadojson.getString(key);
                                    mapEmp.put(key, value);
                                }
                                // The user id comes from "user_id", and "cargo" and "photo" are
                                // kept for the list row.
                                Employee empleado = new Employee();
                                User user = new User();
                                user.setId(mapEmp.get("user_id"));
                                user.setFirstName(mapEmp.get("first_name"));
                                user.setLastName(mapEmp.get("last_name"));
                                Profile profile = new Profile();
                                profile.setAvatar(mapEmp.get("avatar"));
                                user.setProfile(profile);
                                empleado.setUser(user);
                                empleado.setCargo(mapEmp.get("cargo"));
                                empleado.setPhoto(mapEmp.get("photo"));
                                empleados.add(empleado);
                            }
                            return true;
                        } else {
                            // A non-OK status passes the server's "error" text to the toast.
                            error = mapResp.get("error");
                            return false;
                        }
                    } else {
                        error = getResources().getString(R.string.error_conexion);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } finally {
                    // The client is closed whether the request succeeded or failed.
                    HttpClientUtils.closeQuietly(httpClient);
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The list reference is replaced as a whole, and employees is refilled from it the
                // next time the selector opens.
                BizWalletActivity.this.employees_bkp = empleados;
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rows for stored cards showing the brand logo, masked number, holder and expiry. Tapping a
     * row pays with that card and a long press deletes it.
     */
    private class CreditCardListAdapter extends BaseAdapter {
        private ArrayList<TarjetaCredito> listData;
        private LayoutInflater layoutInflater;

        private CreditCardListAdapter(Context context, ArrayList<TarjetaCredito> tarjetasc) {
            listData = tarjetasc;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder kept in its tag instead of looking up its views
            // again.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_credit_cards, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.hard_holder = (TextView) convertView.findViewById(R.id.card_holder);
                holder.expiring = (TextView) convertView.findViewById(R.id.expiring);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // card is rebound on every call, so a recycled row's listeners act on the card it now
            // shows.
            holder.card = listData.get(position);
            int card_img = R.mipmap.card;
            if (listData.get(position).getType().equals("vi")) {
                card_img = R.mipmap.visa;
            } else if (listData.get(position).getType().equals("ax")) {
                card_img = R.mipmap.amex;
            } else if (listData.get(position).getType().equals("di")) {
                card_img = R.mipmap.diners;
            } else if (listData.get(position).getType().equals("dc")) {
                card_img = R.mipmap.discover;
            } else if (listData.get(position).getType().equals("mc")) {
                card_img = R.mipmap.mastercard;
            }
            Picasso.get().load(card_img).placeholder(R.drawable.baseline_credit_card_black_48).error(R.drawable.baseline_credit_card_black_48).into(holder.image);
            // Same masked format as the payment dialog: bin, "XXXXXX", then the number value.
            holder.number.setText(listData.get(position).getBin() + "XXXXXX" + listData.get(position).getNumber());
            holder.hard_holder.setText(listData.get(position).getHolderName());
            // Same expiry formatting as showConfirmPayment, e.g. month "7" becomes "07".
            String month = Integer.parseInt(listData.get(position).getExpiryMonth()) > 9 ? listData.get(position).getExpiryMonth() : "0" + listData.get(position).getExpiryMonth();
            String year = listData.get(position).getExpiryYear().substring(2);
            holder.expiring.setText(month + "/" + year);
            // The listeners read the holder from the tag at click time rather than capturing
            // position.
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                showConfirmPayment(holder1.card);
            });
            convertView.setOnLongClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                showConfirmRemoveCardBox(holder1.card);
                return true;
            });
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView number;
            TextView hard_holder;
            TextView expiring;
            TarjetaCredito card;
        }
    }

    /**
     * Rows for deposit bank accounts. Tapping one opens the voucher photo picker for that account.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private ArrayList<BankAccount> bankAccountsList;
        private LayoutInflater layoutInflater;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> bankAccounts) {
            bankAccountsList = bankAccounts;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bankAccountsList.size();
        }

        @Override
        public Object getItem(int position) {
            return bankAccountsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView) convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView) convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // bank is rebound on every call so the click acts on the row's current account.
            holder.bank = bankAccountsList.get(position);
            Picasso.get().load(s3 + "/photos/" + bankAccountsList.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            holder.name.setText(bankAccountsList.get(position).getBank().getName());
            // Type "CORRIENTE" shows the cuenta_corriente label; any other type shows
            // cuenta_ahorros.
            String cuenta = bankAccountsList.get(position).getType().equals("CORRIENTE") ? getResources().getString(R.string.cuenta_corriente) : getResources().getString(R.string.cuenta_ahorros);
            holder.account.setText(cuenta.toUpperCase() + ": " + bankAccountsList.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + bankAccountsList.get(position).getBeneficiario());
            holder.identification.setText("ID: " + bankAccountsList.get(position).getIdentification());
            // The item view carries the holder as its tag so the click lambda can read the bound
            // account.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                BizWalletActivity.BankAccountsListAdapter.ViewHolder holder1 = (BizWalletActivity.BankAccountsListAdapter.ViewHolder) v.getTag();
                showAddFotoDialog(holder1.bank);
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * Rows for withdrawal bank accounts. Tapping one opens the amount step and closes the account
     * list.
     */
    private class BankAccountsList2TransferAdapter extends BaseAdapter {
        private ArrayList<BankAccount> bankAccountsList;
        private LayoutInflater layoutInflater;

        private BankAccountsList2TransferAdapter(Context context, ArrayList<BankAccount> bankAccounts) {
            bankAccountsList = bankAccounts;
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return bankAccountsList.size();
        }
        @Override
        public Object getItem(int position) {
            return bankAccountsList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView) convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView) convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder) convertView.getTag();
            }
            holder.bank = bankAccountsList.get(position);
            // An empty image name loads the local placeholder directly instead of building an s3
            // URL.
            if (bankAccountsList.get(position).getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(s3 + "/photos/" + bankAccountsList.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            }
            holder.name.setText(bankAccountsList.get(position).getBank().getName());
            // The label defaults to the correo string and changes only for "CORRIENTE" or
            // "AHORRO".
            String cuenta = getResources().getString(R.string.correo);

            if (bankAccountsList.get(position).getType().equals("CORRIENTE")) {
                cuenta = getResources().getString(R.string.cuenta_corriente);
            } else {
                if (bankAccountsList.get(position).getType().equals("AHORRO")) {
                    cuenta = getResources().getString(R.string.cuenta_ahorros);
                }
            }
            holder.account.setText(cuenta.toUpperCase() + ": " + bankAccountsList.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + bankAccountsList.get(position).getBeneficiario());
            holder.identification.setText("ID: " + bankAccountsList.get(position).getIdentification());
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder holder1 = (BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder) v.getTag();
                showAddMoney2TransferBox(holder1.bank);
                // The account list closes after the amount dialog has been opened.
                transfer2BankDialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * Rows for the employee selector. Tapping one closes the selector and asks for the amount.
     */
    private class EmployeesListAdapter extends BaseAdapter {
        private List<Employee> listData;
        private LayoutInflater layoutInflater;

        private EmployeesListAdapter(Context context, List<Employee> empleados) {
            listData = empleados;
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
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // employee is rebound on every call so the click acts on the row's current entry.
            holder.employee = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFullname());
            String avatar = "";
            // Avatar source: the employee's "photo" under /photos/ first, then the profile avatar
            // under /avatars/, then a gendered default image.
            if(!listData.get(position).getPhoto().equals("")){
                avatar = s3 + "/photos/" + listData.get(position).getPhoto();
            }else if(listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")){
                avatar = s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
            }
            if(!avatar.equals("")){
                // RGB_565 with fit and centerCrop decodes a smaller bitmap sized to the view.
                Picasso.get().load(avatar).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            }else if(listData.get(position).getUser().getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            }else{
                Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }
            // The row click reads the holder from the tag, asks for an amount for that employee
            // and then closes friends_dialog.
            convertView.setOnClickListener(v -> {
                BizWalletActivity.EmployeesListAdapter.ViewHolder holder1 = (BizWalletActivity.EmployeesListAdapter.ViewHolder) v.getTag();
                showAmountBox(holder1.employee);
                friends_dialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Employee employee;
        }
    }
}
