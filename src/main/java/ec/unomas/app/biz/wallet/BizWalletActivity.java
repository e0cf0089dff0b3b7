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
import com.android.volley.toolbox.Volley;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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

public class BizWalletActivity extends AppCompatActivity {

    //UI
    private ImageView xchange;
    private ProgressDialog progressDialog;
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
    private FloatingActionButton add_money_btn;
    private TextView amount_usd;
    private TextView amount_dvs;
    private FragmentManager fm;
    private BankAccountsListAdapter adapterBank;
    private BankAccountsList2TransferAdapter adapterBankTransfer;
    private CreditCardListAdapter creditCardAdapter;

    //UTILs
    private Handler handler;
    private String host;
    private String s3;
    private Double saldo = 0.0;
    private UNOMAS unomas;
    private User usuario = new User();
    private boolean _verified = false;
    SessionManager session;
    private String _transaction_id = "";

    //pagos
    private BraintreeFragment mBraintreeFragment;
    private ArrayList<TarjetaCredito> tarjetas;
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;
    private String paypalToken = "";
    private Paymentez paymentez = null;

    private String _biz_id = "";
    private String unomas_biz_id = "2";
    private List<Employee> employees = new ArrayList<>();
    private List<Employee> employees_bkp = new ArrayList<>();
    private EmployeesListAdapter employeesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_wallet);
        unomas = ((UNOMAS) getApplication());
        // This stores a reference to this screen on the application object. Other code can then
        // call loadAmount() or post showTicket, showOrder or showTransfer against it.
        unomas.bizWalletActivity = this;
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The user id, token and country come from the saved session. Only these fields are filled
        // in; the token is sent with every request below.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        Country c = new Country();
        c.setCode(user.get("country_code"));
        usuario.getProfile().setCountry(c);
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        xchange = (ImageView) findViewById(R.id.xchange);
        amount_usd = (TextView) findViewById(R.id.usd);
        amount_usd.setOnClickListener(view -> handler.post(loadAmount));
        amount_dvs = (TextView) findViewById(R.id.dvs);
        amount_dvs.setText("");
        amount_dvs.setOnClickListener(view -> cambiarDivisa());
        amount_dvs.setEnabled(false);
        xchange.setOnClickListener(view -> loadCurrencyValue());
        // The handler must exist before the next line posts to it. The click listener on
        // amount_usd was set earlier, but it reads handler only when tapped, which is after this
        // assignment.
        handler = new Handler();
        // The first balance load is delayed by 100 ms rather than run inline, so it starts after
        // onCreate has finished.
        handler.postDelayed(loadAmount, 100);
        setToolbar();
        loadPaymentezKeys(unomas_biz_id);

        add_money_btn = (FloatingActionButton) findViewById(R.id.add_money_btn);
        add_money_btn.setOnClickListener(view -> showAddMoneyBox());
        add_money_btn.setVisibility(View.GONE);
        // On KitKat and older, the button's layout params are adjusted with a negative top margin.
        // The button is hidden just above in any case, until something makes it visible.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)add_money_btn.getLayoutParams();
            rlParams.setMargins(0,-23,10,0);
            add_money_btn.setLayoutParams(rlParams);
        }
        //verificación de hashs
        if(unomas.myBiz.getBhash().isEmpty()){loadBhash();}
        if(unomas.myBiz.getEhash().isEmpty()){loadEhash();}
        if(unomas.myBiz.getThash().isEmpty()){loadThash();}
        loadVerification();
        new LoadEmployeesTask().execute((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallet, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Menú de transferencias bancarias
        if(!usuario.getProfile().getCountry().getCode().equals("EC")){
            MenuItem bankTransfer = menu.findItem(R.id.bank_transfer);
            MenuItem transfers = menu.findItem(R.id.action_transfers);
            bankTransfer.setVisible(false);
            transfers.setVisible(false);
        }
        //Menú de transferencia a empleados
        if(unomas.myBiz.getBusinessType().getCode().equals("freelance") ||
                unomas.myBiz.getBusinessType().getCode().equals("cab")||
                unomas.myBiz.getBusinessType().getCode().equals("moto")){
            MenuItem employeeTransfer = menu.findItem(R.id.employee_transfer);
            employeeTransfer.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home returns early. Every other branch falls through to the super call.
        if (id == android.R.id.home) {
            finish();
            return true;
        } if (id == R.id.action_scann) {
            // The business id is cleared before scanning, so a value left from an earlier scan is
            // not reused. The scanner is told which screen launched it through the "activity"
            // extra.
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
            loadBtcVal();
        } else if (id == R.id.action_transfer_ethereum) {
            showEthereumTransferBox();
        } else if (id == R.id.action_transfer_tron) {
            showTronTransferBox();
        } else if (id == R.id.action_transfer_airtm) {
            loadAirTmAccount();
        } else if (id == R.id.scan_transaction) {
            // The transaction id is cleared before scanning. showTicket, showOrder and
            // showTransfer read _transaction_id when they run, not when they are created, so it
            // must hold the scanned value by then.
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
            intent.putExtra("biz_id", unomas.myBiz.getId());
            // The history screen is opened in business mode for the current business id.
            intent.putExtra("type", "biz");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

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
     * Refreshes both balance labels from the server. It runs on the main handler, so the views can
     * be touched directly here and inside the Volley callbacks.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            try{
                // The exchange icon and the placeholders are reset before the request. Until a
                // successful reply arrives, the screen shows "0.00" in the stored currency and the
                // loading text.
                xchange.setVisibility(View.GONE);
                amount_dvs.setText(getResources().getString(R.string.loading));
                amount_usd.setText("0.00 " + unomas.myBiz.getMoneda());
                String url = host + "wallet/amount";
                Log.e("URL", url);
                RequestQueue queue = Volley.newRequestQueue(BizWalletActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        response -> {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Every value is read with getString, so numbers come back as
                                // text. That is why "usd" can go to Double.parseDouble and can
                                // also be shown exactly as the server formatted it.
                                Iterator<String> keys = json.keys();
                                Map<String, String> map = new HashMap<>();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    map.put(k, json.getString(k));
                                }
                                // The reply must carry "status". On "OK" it must also carry
                                // "moneda", "iso", "usd" and "dvs", because each is used here
                                // without a null check.
                                String status = map.get("status");
                                if (status.equals("OK")) {
                                    // The exchange icon is shown only when the wallet currency
                                    // differs from the ISO currency. When they match, there is
                                    // nothing to convert to.
                                    if(map.get("moneda").equals(map.get("iso"))){
                                        xchange.setVisibility(View.GONE);
                                    } else {
                                        xchange.setVisibility(View.VISIBLE);
                                    }
                                    // saldo holds the balance as a number for later checks. The
                                    // labels keep the server's text.
                                    saldo = Double.parseDouble(map.get("usd"));
                                    amount_usd.setText(map.get("usd") + " " + map.get("moneda"));
                                    amount_dvs.setText(map.get("dvs") + " " + map.get("iso"));
                                    // The second amount becomes clickable only when the two
                                    // currencies differ. It starts disabled in onCreate, so a
                                    // single-currency wallet never offers a currency change.
                                    if(!map.get("moneda").equals(map.get("iso"))){
                                        amount_dvs.setEnabled(true);
                                    }
                                } else if(status.equals("repair")){
                                    fixWallet();
                                } else {
                                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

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
                // No retries are configured, so each POST reaches the server at most once. The
                // same policy is used by every request in this class.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0f));
                queue.add(request);
            } catch (Exception e){
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            employeesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * This shows the ticket popup for the current _transaction_id. Only one of the three popups is
     * shown at a time, each under its own fragment tag.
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
     * This lets other code request a balance refresh. It reuses the same 100 ms delay as onCreate.
     */
    public void loadAmount(){
        handler.postDelayed(loadAmount, 100);
    }

    /**
     * Asks the server to switch the wallet's display currency. On success, the new currency is
     * stored on the shared business, the balance is reloaded after 1 s, and the transactions list
     * is reloaded if it is open.
     */
    private void cambiarDivisa(){
        showProgress(getResources().getString(R.string.changing_divisa));
        String url = host + "wallet/change/divisa";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog is dismissed first on both the success path and the
                    // error path, so it never stays open after a reply.
                    progressDialog.dismiss();
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        // Only "OK" changes local state. Any other status shows the server's
                        // "error" text and leaves the currency unchanged.
                        if(map.get("status").equals("OK")){
                            unomas.myBiz.setMoneda(map.get("moneda"));
                            Toast.makeText(getApplicationContext().getApplicationContext(), getResources().getString(R.string.divisa_cambiada), Toast.LENGTH_SHORT).show();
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
        String url = host + "wallet/bhash";

        Log.e("URL", url);
        RequestQueue queue = Volley.newRequestQueue(this);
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
                        if(map.get("status").equals("OK")){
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

    /**
     * Same flow as loadBhash, for the ehash value.
     */
    private void loadEhash(){
        String url = host + "wallet/ehash";

        Log.e("URL", url);
        RequestQueue queue = Volley.newRequestQueue(this);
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
                        if(map.get("status").equals("OK")){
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

    /**
     * Same flow as loadBhash, for the thash value.
     */
    private void loadThash(){
        String url = host + "wallet/thash";

        Log.e("URL", url);
        RequestQueue queue = Volley.newRequestQueue(this);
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
                        if(map.get("status").equals("OK")){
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
        showProgress(getResources().getString(R.string.repairing_wallet));
        String url = host + "wallet/repair";

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The dialog opened by showProgress is closed before parsing. A parse failure
                    // is then reported as a connection error.
                    progressDialog.dismiss();
                    try{
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if(map.get("status").equals("OK")){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallet_repaired), Toast.LENGTH_SHORT).show();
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
}
