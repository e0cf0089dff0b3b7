/*
 * Lets the user register a bank account: it fetches the bank list from the server at start, offers
 * it in a searchable dialog, offers an account type in a second dialog, and posts the filled form
 * to the server. loadBanks fills two lists, banks (what the dialog's adapter shows) and banks_bkp
 * (the full copy), and filterBank rebuilds banks from banks_bkp on each keystroke. A bank, a type
 * and the three text fields must all be set before saveBankAccount gets past validate. Both
 * requests are tagged with the activity, so onDestroy can cancel whichever is still pending.
 */
package ec.unomas.app.banks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankAccountActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so the runnables filterBank posts run on the
     * UI thread, where the adapter may be touched.
     */
    private Handler handler = new Handler();

    private ProgressDialog progressDialog;

    private FragmentManager fm;

    @BindView(R.id.bank_btn)    Button          _bank_btn;
    @BindView(R.id.type_btn)    Button          _type_btn;
    @BindView(R.id.account)     EditText        _account;
    @BindView(R.id.beneficiario)    EditText    _beneficiario;
    @BindView(R.id.identification)      EditText    _identification;
    @BindView(R.id.save_btn)    Button          _save_btn;

    @OnClick(R.id.bank_btn)
    public void selectBank() {
        // A new dialog and a new adapter are built on every open. The adapter holds the banks list
        // itself, so later changes from filterBank or loadBanks show after notifyDataSetChanged.
        // With autoDismiss off, the dialog closes only through the close button or a tapped row.
        banks_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_bank))
                .customView(R.layout.content_bank, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The search box is part of the custom layout, so it can only be looked up after build().
        // Each text change refilters the shared list.
        EditText edtSearch = (EditText) banks_dialog.findViewById(R.id.name);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterBank(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ListView listView = (ListView) banks_dialog.findViewById(R.id.list_banks);
        adapterBank = new BanksListAdapter(getApplicationContext(), banks);
        listView.setAdapter(adapterBank);

        banks_dialog.show();
    }

    @OnClick(R.id.type_btn)
    public void selectType() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_account_type))
                .items(R.array.account_type)
                .itemsCallback((dialog, view, which, text) -> {
                    // Only these two labels map to a value the server takes, AHORRO or CORRIENTE.
                    // The button shows whichever label was picked.
                    if (text.equals(getResources().getString(R.string.cuenta_ahorros))) {
                        _bankAccount.setType("AHORRO");
                    } else if (text.equals(getResources().getString(R.string.cuenta_corriente))) {
                        _bankAccount.setType("CORRIENTE");
                    }
                    _type_btn.setText(text);
                })
                .show();
    }

    SessionManager session;

    private String host;
    private UNOMAS unomas;

    /**
     * These come from the launching intent: type "biz" with the business's biz_id, or type "user"
     * with an empty biz_id for the user's own account.
     */
    private String _biz_id, _type;

    /**
     * The list the bank adapter shows. filterBank replaces its contents, so it can hold a subset
     * of banks_bkp.
     */
    private ArrayList<Bank> banks = new ArrayList<>();

    /**
     * Null until a row in the bank dialog is tapped; validate refuses to save while it is null.
     */
    private Bank _currentBank;
    /**
     * Collects the form: selectType sets the type, and validate copies in the text fields.
     */
    private BankAccount _bankAccount;

    private BanksListAdapter adapterBank;
    private MaterialDialog banks_dialog;

    /**
     * The full list from the last successful loadBanks; every search filters from it.
     */
    private ArrayList<Bank> banks_bkp = new ArrayList<>();

    /**
     * Holds only the auth token, which both requests send as "token".
     */
    private User usuario = new User();

    @Override
    protected void onDestroy() {
        // Cancels every request tagged with this activity, so Volley does not deliver their
        // responses after the screen is gone.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_account);
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();

        host = getString(R.string.api_url);

        fm = getSupportFragmentManager();

        // SESSION MANAGER
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user_ = session.getUserDetails();
        usuario.setAuthToken(user_.get("auth_token"));

        // Read once here; saveBankAccount chooses its parameters from _type.
        _biz_id     = getIntent().getStringExtra("biz_id");
        _type       = getIntent().getStringExtra("type");

        _bankAccount = new BankAccount();

        _save_btn.setOnClickListener(v -> saveBankAccount());

        // If the dialog is opened before the reply arrives, it shows an empty list and is
        // refreshed when loadBanks fills banks.
        loadBanks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up/home action simply closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh dialog on each call and keeps it in progressDialog so the save callbacks can
     * dismiss it. Back and outside touches cannot cancel it, so it stays until a response or an
     * error arrives.
     */
    public void showProgress(String title) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(title);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException npe) { }
    }

    /**
     * filterBank posts this to redraw the list 100 ms after a search change.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterBank.notifyDataSetChanged();
        }
    };


    /**
     * Shows bank names from the activity's banks list, so filtering changes its rows.
     */
    private class BanksListAdapter extends BaseAdapter {
        class ViewHolder{
            TextView name;
            Bank bank;
        }

        private ArrayList<Bank> listData;
        private LayoutInflater layoutInflater;

        private BanksListAdapter(Context aContext, ArrayList<Bank> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() { return listData.size(); }

        @Override
        public Object getItem(int position) { return listData.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row keeps its holder, and holder.bank is reset on every bind, so a tap
            // picks the bank the row now shows, not the one it first held.
            holder.bank =  listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // A tap stores the bank, puts its name on the button and closes the dialog.
            convertView.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();

                _currentBank = vh.bank;

                _bank_btn.setText(vh.bank.getName());

                banks_dialog.dismiss();
            });
            return convertView;
        }
    }

    /**
     * Example: banks_bkp holds "Alpha Bank" and "Beta". Typing "ALP" gives "alp", which matches
     * "alpha bank", so banks holds only Alpha Bank.
     */
    public void filterBank(String text) {
        String val = text.toLowerCase();
        // Each call refills from the full backup, so a search never narrows an earlier result. An
        // empty search restores every bank.
        banks.clear();

        if (val.length() == 0) {
            banks.addAll(banks_bkp);
            adapterBank.notifyDataSetChanged();
            // The list is refreshed at once; the 100 ms post only adds a later redraw. Several quick
            // keystrokes can queue several redraws, and each one just redraws the current list.
            handler.postDelayed(runnable, 100);
        } else {
            for (int i = 0; i < banks_bkp.size(); i++) {
                if (banks_bkp.get(i).getName().toLowerCase().contains(val)) banks.add(banks_bkp.get(i));
            }
            adapterBank.notifyDataSetChanged();
            handler.postDelayed(runnable, 100);
        }
    }

    private void loadBanks() {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        // The endpoint is appended to the API base URL from resources. It is posted with the token
        // as a form parameter.
        String _tmp = host + "banks";
        Log.e("URL", _tmp);

        StringRequest post = new StringRequest(Request.Method.POST, _tmp,
                response -> {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Every top-level value is read with getString, so the "banks" array
                        // reaches the map as JSON text and is parsed again below.
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map   = new HashMap<>();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            map.put(name, object.getString(name));
                        }

                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(map.get("status"))) {
                            // Cleared only on success, so a failed reply keeps the list already
                            // shown.
                            banks.clear();

                            JSONArray array = new JSONArray(map.get("banks"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object2 = array.getJSONObject(i);
                                // Each bank object is flattened the same way, so numeric ids
                                // become strings, and a missing key leaves that field null.
                                Iterator<String> iterator2 = object2.keys();
                                Map<String, String> map2   = new HashMap<>();
                                while (iterator2.hasNext()) {
                                    String name = iterator2.next();
                                    map2.put(name, object2.getString(name));
                                }

                                Bank _bank = new Bank();
                                _bank.setId(map2.get("id"));
                                _bank.setCode(map2.get("code"));
                                _bank.setName(map2.get("name"));

                                banks.add(_bank);
                            }

                            // The backup is replaced only after the full list is built, so later
                            // searches filter the new data.
                            banks_bkp.clear();
                            banks_bkp.addAll(banks);
                            // The adapter exists only once the bank dialog has been opened.
                            if (adapterBank != null) adapterBank.notifyDataSetChanged();

                        } else {
                            // Shows the server's own "error" text.
                            ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        if (adapterBank != null) adapterBank.notifyDataSetChanged();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content)))
        {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Zero retries: one failed attempt goes straight to the error callback.
        post.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        post.setTag(this);
        requestQueue.add(post);
    }


    /**
     * Copies the trimmed text into _bankAccount and clears old errors. It then checks every rule
     * without returning early, so all problems show in one pass; an empty account field and no
     * chosen type are both flagged together. Returns true only when a bank, all three fields and a
     * type are set.
     */
    public boolean validate() {
        boolean valid = true;

        _bankAccount.setAccount(_account.getText().toString().trim());
        _bankAccount.setBeneficiario(_beneficiario.getText().toString().trim());
        _bankAccount.setIdentification(_identification.getText().toString().trim());

        _account.setError(null);
        _beneficiario.setError(null);
        _identification.setError(null);

        if (_currentBank == null) {
            ShowMessage.info(getResources().getString(R.string.select_a_bank), findViewById(android.R.id.content));
            valid = false;
        }

        if (_bankAccount.getAccount().isEmpty()) {
            _account.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_bankAccount.getBeneficiario().isEmpty()) {
            _beneficiario.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_bankAccount.getIdentification().isEmpty()) {
            _identification.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // The type stays null until an item matching one of the two labels is picked in
        // selectType.
        if (_bankAccount.getType() == null) {
            ShowMessage.info(getResources().getString(R.string.select_an_account_type), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    public void saveBankAccount() {
        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        }

        // Disabled while the request is in flight, so a second tap cannot post the account again.
        // Both callbacks turn it back on.
        _save_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.saving));

        String url = host + "banks/store";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    // The progress dialog and button are restored before parsing, so the screen
                    // recovers whatever the reply holds.
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            map.put(name, object.getString(name));
                        }

                        // On success the screen shows a toast and closes. Any other status shows
                        // the server's error and leaves the form open for correction.
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            // Refreshes the list in the fragment held by the application object,
                            // when that list has been opened, before this screen closes.
                            if (unomas.bankAccountsFragment != null) unomas.bankAccountsFragment.reload();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                e -> {
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());

                // "biz" sends the business id along with tipo; any other type sends tipo only.
                if (_type.equals("biz")) {
                    params.put("biz_id", _biz_id);
                    params.put("tipo", _type);
                } else {
                    params.put("tipo", _type);
                }

                // validate has already required a bank and a type, so these values are set.
                params.put("bank_id", _currentBank.getId());
                params.put("type", _bankAccount.getType());
                params.put("account", _bankAccount.getAccount());
                params.put("beneficiario", _bankAccount.getBeneficiario());
                params.put("identification", _bankAccount.getIdentification());

                return params;
            }
        };

        // Default timeout but no retries, so a slow reply is not followed by a second POST that
        // could store the account twice.
        myReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        myReq.setTag(this);
        queue.add(myReq);

    }
}
