/*
 * Lets the signed-in user buy tokens of one investment, which is described by the Intent extras
 * read in onCreate, priced at 10 USD per token. A quantity dialog leads to a payment-method list,
 * and each choice takes its own path: a password-confirmed USDT wallet order, an upload of a
 * photographed or picked bank-transfer voucher to a chosen account, or a PayPal web page opened in
 * WebViewCCActivity. Each server call is a Volley form POST carrying the stored auth token, and
 * its JSON reply is flattened into a string map whose "status" must equal "OK". The bank list used
 * by the transfer path is fetched once in onCreate and shared through bank_accounts, and the
 * confirm and bank dialogs are kept in fields so the async handlers and the list adapter can reach
 * them later.
 */
package ec.unomas.app.investments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.WebViewCCActivity;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Investment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * Screen for one investment offer, from choosing a quantity through the three payment paths; the
 * activity registers itself on the application object while it is alive.
 */
public class InvestActivity extends AppCompatActivity {

    /**
     * API base URL from resources; each endpoint path is appended without a separator, so the
     * string is expected to end with one.
     */
    private String host;
    /**
     * Base URL for stored images; the investment image lives under "/servicios/" and bank logos
     * under "/photos/".
     */
    private String storageUrl;
    SessionManager session;
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Accounts for the bank-transfer path, replaced wholesale when the loadBanks response arrives;
     * it stays empty until then or on any failure, which hides the transfer option in
     * showPaymentMethodBox.
     */
    private List<BankAccount> bank_accounts = new ArrayList<>();
    /**
     * Built only from the launching Intent's extras; its id is sent with every order, voucher and
     * PayPal URL, and getDisponible bounds the quantity accepted in the buy dialog.
     */
    private Investment investment = new Investment();
    /**
     * Last balances read by loadSaldoUsdt, both 0.0 until a successful reply.
     */
    private Double saldo_usdt,saldo_trx;
    private User usuario = new User();
    /**
     * Kept as fields so the async request handlers and the bank list adapter can update or dismiss
     * these dialogs after the methods that built them have returned.
     */
    private MaterialDialog confirmUsdtTransactionDialog,transfer2BankDialog;
    /**
     * Replaced on every showProgress call; each request handler dismisses whichever instance is
     * current.
     */
    private ProgressDialog progressDialog;

    /**
     * Reads the session credentials and the investment extras, fills the header views, wires the
     * buy button and token link, and starts loading bank accounts; integer extras default to 0 and
     * is_active to false when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest);
        unomas = (UNOMAS)getApplication();
        // Exposes this instance through the shared application object; onDestroy clears it again.
        unomas.investActivity = this;
        saldo_trx = saldo_usdt = 0.0;
        // session class
        session = new SessionManager(getApplicationContext());
        // Only the user id and auth token are kept: the token goes into every POST and the id into
        // the PayPal URL.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        storageUrl = getString(R.string.s3);
        fm = getSupportFragmentManager();

        ImageView image = (ImageView)findViewById(R.id.imagen);
        TextView name = (TextView)findViewById(R.id.name);
        TextView description = (TextView)findViewById(R.id.description);
        TextView token_link_txt = (TextView)findViewById(R.id.token_link_txt);
        TextView total = (TextView)findViewById(R.id.total);
        TextView disponible = (TextView)findViewById(R.id.disponibles);
        TextView adquirido = (TextView)findViewById(R.id.adquiridos);
        Button buy_btn = (Button)findViewById(R.id.buy_btn);
        buy_btn.setOnClickListener(v->{
            showTokensToBuyBox();
        });

        investment.setId(getIntent().getStringExtra("id"));
        investment.setName(getIntent().getStringExtra("name"));
        investment.setDescription(getIntent().getStringExtra("description"));
        investment.setImage(getIntent().getStringExtra("image"));
        investment.setTotal(getIntent().getIntExtra("total", 0));
        investment.setDisponible(getIntent().getIntExtra("disponible", 0));
        investment.setAdquirido(getIntent().getIntExtra("adquirido", 0));
        investment.setEstado(getIntent().getStringExtra("estado"));
        investment.setTokenLink(getIntent().getStringExtra("token_link"));
        investment.setTokenSimbol(getIntent().getStringExtra("token_simbol"));
        investment.setIsActive(getIntent().getBooleanExtra("is_active",false));

        // mostrar imagen de los servicios
        Picasso.get()
                .load(storageUrl+"/servicios/"+investment.getImage())
                .placeholder(R.drawable.ic_timelapse_black_48dp)
                .error(R.mipmap.default_image)
                .fit()
                .centerCrop()
                .into(image);

        name.setText(investment.getName());
        description.setText(investment.getDescription());
        total.setText(String.valueOf(investment.getTotal()));
        disponible.setText(String.valueOf(investment.getDisponible()));
        adquirido.setText(String.valueOf(investment.getAdquirido()));
        token_link_txt.setOnClickListener(v->{
            String url = investment.getTokenLink();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        // With nothing available the buy flow cannot start at all, so the quantity dialog's own
        // availability check only matters when disponible is positive.
        if(investment.getDisponible()==0)buy_btn.setEnabled(false);
        // Fetched now, not on demand, so the transfer option can be offered when the payment list
        // opens; if the reply has not arrived by then the list lacks that option.
        loadBanks("2");
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points here, so a newer instance that has
        // already registered itself is not unset.
        if (unomas.investActivity == this) unomas.investActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow simply closes this screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a whole number of tokens, shows a live price and on "buy" checks it in order: empty
     * text, then a non-positive value, then more than disponible; e.g. with 5 available, typing 7
     * shows the exceeds toast and keeps the dialog open, while 3 opens the payment methods.
     */
    private void showTokensToBuyBox(){
        MaterialDialog buyTokensDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tokens_to_buy))
                .customView(R.layout.content_buy_tokens,true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.buy)
                .onPositive((dialog, which)->{
                    EditText input = (EditText)dialog.findViewById(R.id.cantidad);
                    if(!input.getText().toString().trim().isEmpty()){
                        // Text that is not an int counts as 0, so it gets the invalid-quantity toast.
                        int cantidad = cantidadOf(input.getText().toString().trim());
                        if(cantidad>0){

                            // The dialog is dismissed only on this path because autoDismiss is
                            // off; every rejected entry leaves it open for another try.
                            if(investment.getDisponible()>=cantidad){
                                // seleccionar el metodo de pago
                                showPaymentMethodBox(cantidad);
                                dialog.dismiss();
                            }else{
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.quantity_exceeds_available),Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cantidad_no_valida),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.ingrese_la_cantidad),Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which)->{
                    dialog.dismiss();
                })
                .build();
        // Both views belong to the custom content layout, so they are looked up after build and
        // before show.
        TextView valor = (TextView)buyTokensDialog.findViewById(R.id.valor);
        EditText cantidad = (EditText)buyTokensDialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if(!text.isEmpty()){
                    // Unit price used only for this preview; confirmUsdtPayment repeats the same
                    // 10 per token.
                    int price = 10;
                    // Same parse as the positive button: input that is not an int counts as 0.
                    int cantidad = cantidadOf(text);
                    // Recomputed on each keystroke, e.g. "3" shows "30 USD", and text that is not
                    // an int shows "0 USD".
                    valor.setText((price*cantidad)+" USD");
                }else{
                    valor.setText("0 USD");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        buyTokensDialog.show();
    }

    /**
     * The typed quantity, or 0 for text that is not an int, for example a value over
     * Integer.MAX_VALUE.
     */
    private static int cantidadOf(String text){
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Offers the methods as labels and dispatches on the tapped label's text, so each branch must
     * compare with exactly the string that was added to the list.
     */
    private void showPaymentMethodBox(final int cantidad){
        ArrayList<String> methods = new ArrayList<>();
        methods.add(getResources().getString(R.string.pay_from_usdt_wallet));
        // The transfer option appears only when the bank account list loaded with at least one
        // entry.
        if(bank_accounts.size()>0)methods.add(getResources().getString(R.string.pay_with_deposit_or_bank_transfer));
        methods.add(getResources().getString(R.string.pay_with_credit_card));
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_payment_method))
                .items(methods)
                .itemsCallback((dialog, view, which, text)->{
                    if(text.equals(getResources().getString(R.string.pay_from_usdt_wallet)))confirmUsdtPayment(cantidad);
                    else if(text.equals(getResources().getString(R.string.pay_with_deposit_or_bank_transfer)))showBankAccounts(cantidad);
                    else if(text.equals(getResources().getString(R.string.pay_with_credit_card)))showConfirmPayPalCreditCardPayment(cantidad);
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Builds the non-cancelable wallet confirmation showing the USDT price, then asks for the
     * balances, which arrive later and are written into this same dialog.
     */
    private void confirmUsdtPayment(final int quantity){
        confirmUsdtTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_wallet_payment,true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.pay)
                .onPositive((dialog, which)->{
                    EditText password = (EditText)dialog.findViewById(R.id.password);
                    if(!password.getText().toString().trim().isEmpty()) {
                        makePayment(quantity,password.getText().toString().trim());

                    }else{
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.input_password),Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which)->{
                    dialog.dismiss();
                })
                .build();
        // The TRX balance line is made visible and the total line hidden, so the dialog shows the
        // price plus the USDT and TRX balances.
        TextView valor = (TextView)confirmUsdtTransactionDialog.findViewById(R.id.valor);
        TextView saldo_trx_text = (TextView)confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
        saldo_trx_text.setVisibility(View.VISIBLE);
        // Price for the wallet path at 10 per token, rounded to two decimals: 3 tokens gives 30.0,
        // shown as "30.00 USDT".
        BigDecimal bd = new BigDecimal(10.0*quantity);
        valor.setText(bd.setScale(2, RoundingMode.HALF_UP).toString()+" USDT");
        TextView valor_total = (TextView)confirmUsdtTransactionDialog.findViewById(R.id.total);
        valor_total.setVisibility(View.GONE);
        // show password
        EditText password = (EditText)confirmUsdtTransactionDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView)confirmUsdtTransactionDialog.findViewById(R.id.show_pass);
        showPass.setOnClickListener(v->{
            // Tests for the shared PasswordTransformationMethod instance, so each tap swaps
            // between masked and plain text.
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmUsdtTransactionDialog.show();
        // Called after show so the dialog already exists when the balance reply fills its views.
        loadSaldoUsdt();
    }

    /**
     * Posts the token with type "user" and, on an OK reply, stores the usdt and trx values and
     * shows them in the open confirmation dialog; a non-OK reply shows the server's error text.
     */
    private void loadSaldoUsdt(){
        String URL = host+"wallet/usdt/saldo";
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // JSONObject.getString turns every value, nested ones included, into its string
                // form, so later code reads all fields from a flat String map; the same loop
                // appears in each handler below.
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                }
                // A response without a "status" key is handled as a failure, here and in every
                // handler below.
                if("OK".equals(map.get("status"))){
                    saldo_usdt = Double.parseDouble(map.get("usdt"));
                    saldo_trx = Double.parseDouble(map.get("trx"));
                    TextView saldo1 = (TextView)confirmUsdtTransactionDialog.findViewById(R.id.saldo);
                    saldo1.setText(map.get("usdt")+" USDT");
                    TextView saldo2 = (TextView)confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
                    saldo2.setText(map.get("trx")+" TRX");
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"),Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("token",usuario.getAuthToken());
                params.put("type","user");
                return params;
            }
        };
        // Zero retries with zero backoff: the request is sent once and a failure goes straight to
        // the error listener.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,0,
                0.0f));
        // Add the request to the RequestQueue.
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Shows a non-cancelable indeterminate spinner on a transparent window; a NullPointerException
     * during setup is swallowed, so the caller's request still goes ahead.
     */
    public void showProgress(String message){

        try{
            progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException ignored){}
    }

    /**
     * Sends the order with the typed wallet password, quantity and investment id; on OK it closes
     * the confirmation, opens InvestmentActivity for this investment and finishes, otherwise it
     * shows the server's error and leaves the dialog open for another attempt.
     */
    private void makePayment(int cantidad,String password){
        showProgress(getResources().getString(R.string.paying));
        String URL = host+"inversiones/order";
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            // Dismissed first in both listeners so the spinner never outlives the request,
            // whatever the reply holds.
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                }
                if("OK".equals(map.get("status"))){
                    // The confirmation dialog must be closed explicitly because it was built with
                    // autoDismiss off.
                    confirmUsdtTransactionDialog.dismiss();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.paid),Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getApplicationContext(),InvestmentActivity.class);
                    i.putExtra("inversion_id",investment.getId());
                    i.putExtra("name",investment.getName());
                    startActivity(i);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"),Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // An unparsable body is reported as a connection error, the same as a network
                // failure.
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("token",usuario.getAuthToken());
                // The password travels as a plain form field of this POST, taken trimmed from the
                // dialog.
                params.put("password",password);
                params.put("inversion_id",investment.getId());
                params.put("cantidad",String.valueOf(cantidad));

                return params;
            }
        };
        // Not retried, so one tap never sends the same order twice through Volley's own retries.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,0,
                0.0f));
        // Add the request to the RequestQueue.
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Requests up to 100 accounts from offset 0 for the given business id, with type "biz", and on
     * an OK reply replaces bank_accounts with the parsed list.
     */
    private void loadBanks(final String biz_id){
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        String URL = host+"banks/accounts";
        Log.e("URL",URL);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {

            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                }
                if("OK".equals(map.get("status"))){
                    // "bank_accounts" arrived flattened to a string by getString, so it is parsed
                    // again as a JSON array here.
                    bank_accounts = fillList(new JSONArray(map.get("bank_accounts")));

                }else{
                    Toast.makeText(InvestActivity.this,map.get("error"),Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(InvestActivity.this,getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(InvestActivity.this,getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("token",usuario.getAuthToken());
                params.put("type","biz");
                params.put("biz_id",biz_id);
                params.put("limit","100");
                params.put("skip","0");
                Log.e("PARAMS",params.keySet().toString());
                return params;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,0,
                0.0f));
        // Add the request to the RequestQueue.
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Turns each array element into a BankAccount with a nested Bank; a missing key yields a null
     * field.
     */
    private List<BankAccount> fillList(JSONArray bank_accounts){
        List<BankAccount> bankAccountsList = new ArrayList<>();
        try {
            // A JSONException on any element ends the loop; accounts parsed before it are still
            // returned, so a bad element truncates the list instead of emptying it.
            for (int i = 0; i < bank_accounts.length(); i++) {

                JSONObject jsonObj = bank_accounts.getJSONObject(i);
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                }
                BankAccount bankAccount = new BankAccount();
                bankAccount.setId(map.get("id"));
                bankAccount.setAccount(map.get("account"));
                bankAccount.setBeneficiario(map.get("beneficiario"));
                bankAccount.setIdentification(map.get("identification"));
                bankAccount.setType(map.get("type"));

                // The nested bank object was stringified by the flattening loop, so it is
                // re-parsed to read id, code, name and image.
                JSONObject jsonBank = new JSONObject(map.get("bank"));
                Iterator<?> keyBank = jsonBank.keys();
                Map<String, String> mapBank = new HashMap<>();
                while (keyBank.hasNext()) {
                    String key = (String) keyBank.next();
                    String value = jsonBank.getString(key);
                    mapBank.put(key, value);
                }
                Bank bank = new Bank();
                bank.setId(mapBank.get("id"));
                bank.setCode(mapBank.get("code"));
                bank.setName(mapBank.get("name"));
                bank.setImage(mapBank.get("image"));

                bankAccount.setBank(bank);

                bankAccountsList.add(bankAccount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bankAccountsList;
    }

    /**
     * Lists the loaded accounts in a dialog; with none, a toast explains it and the dialog still
     * opens with an empty list.
     */
    private void showBankAccounts(final int cantidad){
        transfer2BankDialog = new MaterialDialog.Builder(this)
                .title(R.string.pay_with_deposit_or_bank_transfer)
                .customView(R.layout.content_bank_accounts2,true)
                .negativeText(R.string.close)
                .autoDismiss(false)
                .onNegative((dialog, which)->{
                    dialog.dismiss();
                })
                .build();

        ListView list_bank = (ListView)transfer2BankDialog.findViewById(R.id.list_bank_accounts);
        // Checked here as well because the list only reaches this dialog through the transfer
        // option, which showPaymentMethodBox adds only when accounts exist.
        if(bank_accounts.size()==0){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_bank_accounts_registered),Toast.LENGTH_SHORT).show();
        }
        // The cast holds because both the field's initial value and fillList's result are
        // ArrayList instances.
        BankAccountsListAdapter bankListAdapter = new BankAccountsListAdapter(getApplicationContext(),(ArrayList<BankAccount>) bank_accounts,cantidad);

        list_bank.setAdapter(bankListAdapter);
        transfer2BankDialog.show();
    }

    /**
     * Lets the user take or pick a voucher image for the chosen account; either choice closes this
     * dialog and hands the resulting Uri with the account and quantity to addVoucher.
     */
    public void showAddFotoDialog(final BankAccount bank, final int cantidad){
        MaterialDialog addFotoDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto,false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera = (ImageButton)addFotoDialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v->{
            addFotoDialog.dismiss();
            // Camera and gallery use the same picker settings and differ only in the source
            // constant.
            new PickerBuilder(this,PickerBuilder.SELECT_FROM_CAMERA)
                .setOnImageReceivedListener(uri -> {
                    addVoucher(uri,bank,cantidad);
                })
                .setImageName("bank_accounts")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });
        ImageButton gallery = (ImageButton)addFotoDialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v->{
            addFotoDialog.dismiss();
            new PickerBuilder(this,PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(uri -> {
                    addVoucher(uri,bank,cantidad);
                })
                .setImageName("bank_accounts")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });
        addFotoDialog.show();
    }

    /**
     * Renders one row per bank account; a tapped row moves the flow from account choice to voucher
     * capture, carrying the quantity given at construction.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;
        private int cantidad;

        private BankAccountsListAdapter(Context aContext,ArrayList<BankAccount> listData,int cantidad) {
            this.listData = listData;
            this.cantidad = cantidad;
            layoutInflater = LayoutInflater.from(aContext);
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

        /**
         * Inflates a row and its holder only when no recycled view is given, then rebinds every
         * field, including the account stored in the holder.
         */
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
            // Refreshed on every bind because recycled rows keep their holder, and the click
            // handler reads the account from it.
            holder.bank = listData.get(position);
            // An empty image name shows the local placeholder without a network load; otherwise
            // the logo is fetched from storageUrl plus "/photos/".
            if(listData.get(position).getBank().getImage().equals("")){
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }else{

                Picasso.get()
                        .load(storageUrl+"/photos/"+listData.get(position).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.name.setText(listData.get(position).getBank().getName());
            String buy = getResources().getString(R.string.correo);
            // Type codes map to labels: "CORRIENTE" to the checking label, "AHORRO" to the savings
            // label, and any other value keeps the "correo" label.
            if(listData.get(position).getType().equals("CORRIENTE")){
                buy = getResources().getString(R.string.cuenta_corriente);
            }else if(listData.get(position).getType().equals("AHORRO")){
                buy = getResources().getString(R.string.cuenta_ahorros);
            }

            holder.account.setText(buy.toUpperCase()+": "+listData.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase()+": "+listData.get(position).getBeneficiario());
            holder.identification.setText("ID: "+listData.get(position).getIdentification());

            // The row carries its holder as tag so the listener resolves the account at tap time
            // rather than capturing the position.
            holder.item.setTag(holder);
            // Closes the account list before opening the photo source dialog, so only one of the
            // two is visible.
            holder.item.setOnClickListener((view)->{
                ViewHolder holder2 = (ViewHolder)view.getTag();
                transfer2BankDialog.dismiss();
                showAddFotoDialog(holder2.bank,cantidad);
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            BankAccount bank;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
        }
    }

    /**
     * Opens AddVoucherFragment with the image path, bank id, quantity and "InvestActivity" as
     * source, using the activity's fragment manager under the tag "add_voucher".
     */
    private void addVoucher(Uri uri,BankAccount bank,final int cantidad){
        AddVoucherFragment addVoucherFragment = new AddVoucherFragment();
        Bundle args = new Bundle();
        args.putString("source","InvestActivity");
        // Only the Uri's path is passed, so the picked image must be reachable as a file path.
        args.putString("path",uri.getPath());
        args.putString("bank_id",bank.getId());
        args.putInt("cantidad",cantidad);
        addVoucherFragment.setArguments(args);
        addVoucherFragment.show(fm,"add_voucher");
    }

    /**
     * Uploads a voucher for this investment with its number, bank id and quantity; an OK reply
     * shows the thank-you toast, anything else the server's error or a connection error.
     */
    public void uploadVoucher(String path,String nro,String bank_id,int cantidad){
        showProgress(getResources().getString(R.string.enviando_baucher));
        //Aquí el código para subir la imagen del voucher al servidor
        String URL = host+"uploads/voucher";
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                }
                if("OK".equals(map.get("status"))){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.thanks_soon_you_will_get_notified_about_transaction),Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"),Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                File file = new File(path);
                // Volley calls getParams when it builds the request body, so the photo is scaled
                // and encoded then, not when uploadVoucher is called; if scaling fails the error
                // is only printed and the file is sent as it is.
                try {
                    Utils.saveScaledPhotoToFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(file);
                params.put("token",usuario.getAuthToken());
                params.put("type","inversiones");
                params.put("inversion_id",investment.getId());
                params.put("cantidad",String.valueOf(cantidad));
                params.put("banco_id",bank_id);
                params.put("nro",nro);
                // The image goes as a string field of the form, alongside its file name, not as a
                // multipart part.
                params.put("image",Utils.getStringImage(uri));
                params.put("filename",file.getName());
                return params;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,0,
                0.0f));
        // Add the request to the RequestQueue.
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Asks for confirmation before leaving for the PayPal card page; cancelling simply closes the
     * dialog.
     */
    private void showConfirmPayPalCreditCardPayment(final int cantidad){
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(R.string.confirm_paypal_credit_card2)
                .positiveText(R.string.accept)
                .onPositive((dialog, which)->{
                    openPayPalCreditCardPaymentMethod(cantidad);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Opens the in-app web view on the PayPal buttons page for this purchase, titled from
     * resources.
     */
    private void openPayPalCreditCardPaymentMethod(int cantidad){

        String title = getResources().getString(R.string.pagar_tokens_mediante);
        // Collects device data through the PayPal Magnes SDK; its client metadata id becomes one
        // segment of the payment URL.
        MagnesResult magnesResult = MagnesSDK.getInstance().collect(this);
        // Path shape is web_url + "paypalbtns/inversiones/{investment id}/{user id}/{client
        // metadata id}/{quantity}", e.g. quantity 3 ends the URL with "/3".
        String url = getResources().getString(R.string.web_url)+"paypalbtns/inversiones/"+investment.getId()+"/"+usuario.getId()+"/"+magnesResult.getPaypalClientMetaDataId()+"/"+cantidad;
        Intent intent = new Intent(getApplicationContext(), WebViewCCActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("url",url);
        startActivity(intent);
    }

    /**
     * Same success ending as the wallet path: a paid toast, then InvestmentActivity for this
     * investment by id and name, and this screen finishes; it is public, so code holding this
     * activity can end the purchase flow.
     */
    public void clouseAndOpenInvestment(){
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.paid),Toast.LENGTH_SHORT).show();
        Intent i = new Intent(getApplicationContext(),InvestmentActivity.class);
        i.putExtra("inversion_id",investment.getId());
        i.putExtra("name",investment.getName());
        startActivity(i);
        finish();
    }

}
