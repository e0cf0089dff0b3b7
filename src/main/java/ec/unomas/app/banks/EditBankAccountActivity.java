/*
 * Lets the user edit one bank account held by the application object. onCreate fills the form from
 * that account, fetches the bank list in the background and wires the update button. The bank
 * button opens a searchable dialog whose adapter shows the shared banks list, which filterBank
 * refills from the banks_bkp copy; the type button picks one of two account types. On update,
 * validate copies the trimmed form text into that same account object, then saveBankAccount posts
 * it with the session token and, on success, reloads the accounts fragment and closes the screen.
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
import com.android.volley.toolbox.Volley;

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

public class EditBankAccountActivity extends AppCompatActivity {

    /**
     * _biz_id and _type come from the launching intent; _type decides in saveBankAccount whether
     * biz_id is sent.
     */
    private String _biz_id;
    private String _type;

    private ProgressDialog progressDialog;

    @BindView(R.id.bank_btn)            Button _bank_btn;
    @BindView(R.id.type_btn)            Button _type_btn;
    @BindView(R.id.account)             EditText _account;
    @BindView(R.id.beneficiario)        EditText _beneficiario;
    @BindView(R.id.identification)      EditText _identification;

    @BindView(R.id.update_btn)          Button _update_btn;

    SessionManager session;
    private UNOMAS unomas;
    private String host;
    private FragmentManager fm;
    /**
     * Refers to the same object as unomas.currentBankAccount, so changes made by selectType and
     * validate alter it in place.
     */
    private BankAccount _bankAccount;
    /**
     * Starts as the account's own bank and is replaced when a row is picked in the bank dialog;
     * its id is what gets sent as bank_id.
     */
    private Bank _currentBank;

    private MaterialDialog banks_dialog;

    private BanksListAdapter adapterBank;

    /**
     * Created with the activity on the UI thread, so the refresh runnable posted to it runs there
     * too.
     */
    private Handler handler = new Handler();

    /**
     * banks is the list the adapter displays and filterBank rewrites; banks_bkp holds every bank
     * from the last successful load and is the source for each filter.
     */
    private ArrayList<Bank> banks = new ArrayList<Bank>();
    private ArrayList<Bank> banks_bkp = new ArrayList<Bank>();

    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bank_account);
        ButterKnife.bind(this);

        unomas = (UNOMAS)getApplication();

        host = getString(R.string.api_url);

        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        _biz_id = getIntent().getStringExtra("biz_id");
        _type = getIntent().getStringExtra("type");

        // onCreate requires unomas.currentBankAccount to be set, with a bank and a type, before
        // this screen starts.
        _bankAccount = unomas.currentBankAccount;
        _currentBank = _bankAccount.getBank();
        _bank_btn.setText(_bankAccount.getBank().getName());

        // Only the exact stored value CORRIENTE shows the current-account label; any other stored
        // type shows the savings label.
        if(_bankAccount.getType().equals("CORRIENTE")){
            _type_btn.setText(getResources().getString(R.string.cuenta_corriente));
        }else{
            _type_btn.setText(getResources().getString(R.string.cuenta_ahorros));
        }
        _account.setText(_bankAccount.getAccount());
        _beneficiario.setText(_bankAccount.getBeneficiario());
        _identification.setText(_bankAccount.getIdentification());

        _update_btn.setOnClickListener(clickedView -> saveBankAccount());
        // Banks load asynchronously, so until the reply arrives the bank dialog shows an empty
        // list.
        loadBanks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new non-cancelable dialog on every call and keeps only the latest in
     * progressDialog, which the save callbacks dismiss.
     */
    public void showProgress(String message){
        try{
            progressDialog = new ProgressDialog(EditBankAccountActivity.this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException npe){

        }
    }

    private void loadBanks(){
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final String url = host+"banks";

        Log.e("URL", url);

        // The reply must be a JSON object with status OK. Every top-level value is read with
        // getString, so the banks array arrives as JSON text and is parsed a second time; for a
        // reply like {status: OK, banks: [{id, code, name}]} each element becomes one Bank with
        // just those three fields.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    queue.stop();
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<String> keys = jObject.keys();
                        Map<String, String> respuestaServer = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = keys.next();
                            respuestaServer.put(key, jObject.getString(key));
                        }
                        if("OK".equals(respuestaServer.get("status"))){
                            banks.clear();
                            JSONArray jsonArray = new JSONArray(respuestaServer.get("banks"));
                            for(int i=0; i<jsonArray.length(); i++){
                                JSONObject jObjectFila = jsonArray.getJSONObject(i);
                                Iterator<String > iterator = jObjectFila.keys();
                                Map<String, String> mapFila = new HashMap<>();
                                while( iterator.hasNext() ){
                                    String key = iterator.next();
                                    mapFila.put(key, jObjectFila.getString(key));
                                }
                                Bank bank = new Bank();
                                bank.setId(mapFila.get("id"));
                                bank.setCode(mapFila.get("code"));
                                bank.setName(mapFila.get("name"));

                                banks.add(bank);
                            }
                            // banks_bkp is replaced only after banks is fully rebuilt; if parsing
                            // throws partway, banks may be partial while banks_bkp keeps the
                            // previous full list.
                            banks_bkp.clear();
                            banks_bkp.addAll(banks);
                            if (adapterBank != null) adapterBank.notifyDataSetChanged();
                        }else{
                            // A status other than OK shows the server's error text instead.
                            ShowMessage.danger(respuestaServer.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        if (adapterBank != null) adapterBank.notifyDataSetChanged();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    queue.stop();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
        ) {
            // Only the session token is sent; the log lists the parameter names, not their values.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Zero timeout, zero retries and zero backoff multiplier, so a failed request is not
        // resent.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(postRequest);
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so edits made by filterBank
     * appear once notifyDataSetChanged runs.
     */
    private class BanksListAdapter extends BaseAdapter {
        
        private ArrayList<Bank> listData;

        private LayoutInflater layoutInflater;

        private BanksListAdapter(Context context, ArrayList<Bank> banks){
            listData = banks;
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
            // Positions serve as ids, so an id points at the same bank only until the list is
            // filtered again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's bank is reassigned on every bind, so a recycled row's click listener
            // always picks the bank it currently shows.
            holder.bank = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Picking a row selects that bank and closes the dialog
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                _currentBank = holder1.bank;
                _bank_btn.setText(holder1.bank.getName());
                banks_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            Bank bank;
        }
    }

    /**
     * Refreshes the bank dialog's list; it is posted 100 ms after each filter and needs
     * adapterBank, which selectBank sets.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterBank.notifyDataSetChanged();
        }
    };

    /**
     * A new dialog and adapter are built on every tap. Auto-dismiss is off, so only picking a row
     * or pressing Close dismisses it.
     */
    @OnClick(R.id.bank_btn) public void selectBank() {
        banks_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_a_bank))
                .customView(R.layout.content_bank, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        EditText editText = (EditText) banks_dialog.findViewById(R.id.name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the search text refilters the list at once.
                filterBank(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ListView banksListView = (ListView) banks_dialog.findViewById(R.id.list_banks);
        adapterBank = new BanksListAdapter(getApplicationContext(), banks);
        banksListView.setAdapter(adapterBank);
        banks_dialog.show();
    }

    // Rebuilds the shown list from the full copy, matching names case-insensitively
    public void filterBank(String txt) {
        // For input BAN, text becomes ban and a bank named Banco X matches; an empty string
        // restores the full list from banks_bkp.
        String text = txt.toLowerCase();
        banks.clear();
        if(text.length() == 0){
            banks.addAll(banks_bkp);
            // The list contents change immediately; the view is notified at the end and refreshed again 100 ms later.
            handler.postDelayed(runnable, 100);
        }else{
            for (int i=0; i<banks_bkp.size(); i++) {
                if (banks_bkp.get(i).getName().toLowerCase().contains(text)) {
                    banks.add(banks_bkp.get(i));
                }
            }
            handler.postDelayed(runnable, 100);
        }
        adapterBank.notifyDataSetChanged();
    }

    @OnClick(R.id.type_btn) public void selectType() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_an_account_type))
                .items(R.array.account_type)
                .itemsCallback((dialog, itemView, position, text) -> {
                    // The chosen label is mapped back to the stored code; a label matching neither
                    // leaves the type unchanged while the button still shows the new text.
                    if (text.equals(getResources().getString(R.string.cuenta_ahorros))){
                        _bankAccount.setType("AHORRO");
                    }else if (text.equals(getResources().getString(R.string.cuenta_corriente))){
                        _bankAccount.setType("CORRIENTE");
                    }
                    _type_btn.setText(text);
                })
                .show();
    }

    /**
     * Copies the trimmed form text into _bankAccount before checking, so the shared account is
     * updated even when the result is false. Every check runs rather than stopping at the first,
     * so all empty fields show their errors together.
     */
    public boolean validate() {
        boolean valid = true;

        _bankAccount.setAccount(_account.getText().toString().trim());
        _bankAccount.setBeneficiario(_beneficiario.getText().toString().trim());
        _bankAccount.setIdentification(_identification.getText().toString().trim());

        if(_currentBank == null){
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

        if (_bankAccount.getType() == null) {
            ShowMessage.info(getResources().getString(R.string.select_an_account_type), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * The button is disabled while the request is in flight and re-enabled in both the success and
     * error callbacks.
     */
    public void saveBankAccount() {

        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }

        _update_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.updating));

        String url = host+"banks/update";

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Dismissed before parsing so the dialog closes whatever the reply contains.
                    queue.stop();
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<?> keys = jObject.keys();
                        Map<String, String> respuestaServer = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            respuestaServer.put(key, jObject.getString(key));
                        }
                        if("OK".equals(respuestaServer.get("status"))){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            // On OK the accounts fragment held by the application, when it is
                            // still there, reloads before this screen finishes.
                            if (unomas.bankAccountsFragment != null) unomas.bankAccountsFragment.reload();
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(), respuestaServer.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                e -> {
                    queue.stop();
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("bank_account_id", _bankAccount.getId());
                // Only when _type is biz is biz_id sent; tipo is sent in both cases.
                if(_type.equals("biz")){
                    params.put("biz_id", _biz_id);
                    params.put("tipo", _type);
                }else{
                    params.put("tipo", _type);
                }
                // bank_id comes from _currentBank, which may differ from the bank stored in
                // _bankAccount after a new pick.
                params.put("bank_id", _currentBank.getId());
                params.put("type", _bankAccount.getType());
                params.put("account", _bankAccount.getAccount());
                params.put("beneficiario", _bankAccount.getBeneficiario());
                params.put("identification", _bankAccount.getIdentification());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));

        queue.add(postRequest);
    }

}
