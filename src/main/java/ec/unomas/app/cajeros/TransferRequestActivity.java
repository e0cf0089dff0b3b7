/*
 * Shows one cashier transfer request, named by the "request_id" intent extra, and lets the
 * requesting user or the cashier ("cajero") cancel it, upload a transfer voucher or confirm it.
 * onCreate registers the session user on the application's socket and subscribes to cancel, send
 * and confirm events. Each event whose request_id matches this screen reloads the request through
 * loadTransferRequest. That method parses the server's JSON into a TransferRequest and hands it to
 * fillData, which rebuilds the labels, amounts, bank rows and button visibility from the request's
 * state and the viewer's role. The cancel, upload and confirm actions each POST the session token
 * to the API, refresh the history and accepted lists held on the UNOMAS application object, and
 * then either finish or reload.
 */
package ec.unomas.app.cajeros;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.TransferRequest;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The socket listeners are fields created with the instance, so onDestroy can pass the very same
 * listener objects to off() that onCreate passed to on().
 */
public class  TransferRequestActivity extends AppCompatActivity {

    /**
     * Created with the activity on the main thread, so runnables posted here from socket callbacks
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds at most one dialog: showProgress dismisses the previous one before creating the next,
     * and every response or error listener of the three actions dismisses it first.
     */
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    private Socket mSocket;
    /**
     * host is the API base that paths such as "cajeros/requests/load" are appended to directly,
     * and s3 is the base for "/avatars/" and "/photos/" image URLs. request_id is compared against
     * every incoming socket event to decide whether to reload.
     */
    private String host, s3, request_id;
    private CardView card2_view;
    private ListView list_data;
    /**
     * Most of these start hidden in onCreate, and fillData shows or hides them again on every
     * reload according to the request's estado and the viewer's role.
     */
    private TextView title, cancelar, estado, tipo, person, amount_txt, msg, amount_to_send_txt, amount_to_receive_txt, receive_txt, fullname, voucher_nro;
    private CircularImageView avatar;
    private ImageView voucher;
    private Button enviar, confirmar;

    /**
     * Only the id and auth token are filled in, from the session. The id decides the viewer's role
     * in fillData, and the token is sent with every request.
     */
    private User usuario = new User();
    /**
     * Application object shared across screens: it supplies the socket and holds the fragments and
     * activities that this screen refreshes or calls back.
     */
    private UNOMAS unomas;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_request);

        unomas = (UNOMAS)getApplication();
        // Publishes this instance on the application object; onDestroy clears it only if it still
        // points here.
        unomas.transferRequestActivity = TransferRequestActivity.this;

        session = new SessionManager(getApplicationContext());
        // The session map must contain "_id", because fillData calls equals on this id when
        // deciding the viewer's role.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        fm = getSupportFragmentManager();

        // The API paths are concatenated onto this string with no separator, e.g. api_url +
        // "cajeros/requests/load".
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        card2_view = (CardView)findViewById(R.id.card2_view);
        // The voucher card stays hidden until a loaded request is in state ENVIADO or CONFIRMADO.
        card2_view.setVisibility(View.GONE);
        tipo = (TextView) findViewById(R.id.tipo);
        estado = (TextView) findViewById(R.id.estado);
        avatar = (CircularImageView) findViewById(R.id.avatar);
        person = (TextView) findViewById(R.id.person);
        fullname = (TextView) findViewById(R.id.name);
        voucher = (ImageView) findViewById(R.id.voucher);
        title = (TextView) findViewById(R.id.title);
        list_data = (ListView) findViewById(R.id.list_data);
        cancelar = (TextView) findViewById(R.id.cancelar);
        enviar = (Button) findViewById(R.id.enviar);
        confirmar = (Button) findViewById(R.id.confirmar);
        amount_to_send_txt = (TextView)findViewById(R.id.amount_to_send_txt);
        amount_txt = (TextView)findViewById(R.id.amount_txt);
        amount_to_receive_txt = (TextView)findViewById(R.id.amount_to_receive_txt);
        receive_txt = (TextView)findViewById(R.id.receive_txt);
        voucher_nro = (TextView)findViewById(R.id.voucher_nro);
        msg = (TextView)findViewById(R.id.msg);

        // Every optional view starts hidden so nothing shows before the first response; fillData
        // makes them visible as the state allows.
        msg.setVisibility(View.GONE);
        person.setVisibility(View.GONE);
        amount_to_send_txt.setVisibility(View.GONE);
        amount_txt.setVisibility(View.GONE);
        amount_to_receive_txt.setVisibility(View.GONE);
        receive_txt.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        enviar.setVisibility(View.GONE);
        confirmar.setVisibility(View.GONE);

        mSocket = unomas.getSocket();
        // Emits the user id under "register"; onReconnect emits it again after every reconnect of
        // this socket.
        mSocket.emit("register", usuario.getId());
        // Each handler added here is removed in onDestroy with the same instance.
        mSocket.on("transfer_request_canceled", onTransferRequestCanceled);
        mSocket.on("transfer_request_sended", onTransferRequestSended);
        mSocket.on("transfer_request_confirmed", onTransferRequestConfirmed);
        mSocket.on("reconnect", onReconnect);

        // Read before the first load. getParams reads this field when Volley builds the body, and
        // the socket handlers compare against it.
        request_id = getIntent().getStringExtra("request_id");
        loadTransferRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow just closes the screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays awake only while this activity is in the foreground; onPause clears the
        // flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onPause(){
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing matters because the socket belongs to the application and outlives this
        // activity; without it, events would still reach a destroyed screen.
        mSocket.off("transfer_request_canceled", onTransferRequestCanceled);
        mSocket.off("transfer_request_sended", onTransferRequestSended);
        mSocket.off("transfer_request_confirmed", onTransferRequestConfirmed);
        mSocket.off("reconnect", onReconnect);
        // The identity check keeps a newer instance, already published in the application object,
        // from being cleared by an older one being destroyed.
        if (unomas.transferRequestActivity == this) {
            unomas.transferRequestActivity = null;
        }
    }

    private void loadTransferRequest(){
        // The app-wide request queue serves every call, including each reload triggered by socket
        // events.
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // Loads the full request, with its user, optional cajero and bank accounts, using the
        // token and request_id.
        String url = host + "cajeros/requests/load";
        Log.e("URL", url);
        // Every top-level value is read with getString, so nested objects arrive as JSON text and
        // are parsed again below, one JSONObject per nesting level.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> userData = new HashMap<>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        userData.put(key, value);
                    }
                    // A response without a status key is handled as a failure.
                    if("OK".equals(userData.get("status"))){
                        Map<String, String> params = new HashMap<>();
                        params.putAll(userData);

                        // The transfer_request value is itself JSON text from the flattening
                        // above, so it is parsed into its own flat string map.
                        JSONObject jTObject = new JSONObject(params.get("transfer_request"));
                        Iterator<?> tkeys = jTObject.keys();
                        Map<String, String> tData = new HashMap<>();
                        while( tkeys.hasNext() ){
                            String key = (String)tkeys.next();
                            String value = jTObject.getString(key);
                            tData.put(key, value);
                        }

                        TransferRequest tr = new TransferRequest();
                        tr.setId(tData.get("id"));
                        tr.setTipo(tData.get("tipo"));
                        tr.setVoucher(tData.get("voucher"));
                        // These amount and currency keys are optional and a missing one leaves its
                        // setter uncalled. A present but non-numeric value makes
                        // Double.parseDouble throw NumberFormatException, which the JSONException
                        // handler below does not catch.
                        if(tData.containsKey("amount_to_send")) tr.setAmountToSend(Double.parseDouble(tData.get("amount_to_send")));
                        if(tData.containsKey("amount_to_receive")) tr.setAmountToReceive(Double.parseDouble(tData.get("amount_to_receive")));
                        if(tData.containsKey("moneda_send")) tr.setMonedaSend(tData.get("moneda_send"));
                        if(tData.containsKey("moneda_receive")) tr.setMonedaReceive(tData.get("moneda_receive"));
                        if(tData.containsKey("amount")) tr.setAmount(Double.parseDouble(tData.get("amount")));
                        if(tData.containsKey("moneda")) tr.setMoneda(tData.get("moneda"));
                        tr.setEstado(tData.get("estado"));
                        // porcent is read without a containsKey check, so it must be present and
                        // hold an integer text; Integer.parseInt throws NumberFormatException on
                        // null or on a decimal such as "2.5".
                        tr.setPorcent(Integer.parseInt(tData.get("porcent")));
                        tr.setNro(tData.get("nro"));
                        tr.setStartAt(tData.get("start_at"));
                        //user
                        User user = new User();
                        // user and user_bank_account are parsed unconditionally, unlike cajero and
                        // cajero_bank_account, which are guarded by containsKey.
                        JSONObject jUserObject = new JSONObject(tData.get("user"));
                        Iterator<?> userKeys = jUserObject.keys();
                        Map<String, String> userMap = new HashMap<>();
                        while( userKeys.hasNext() ){
                            String key = (String)userKeys.next();
                            String value = jUserObject.getString(key);
                            userMap.put(key, value);
                        }
                        user.setId(userMap.get("id"));
                        user.setFirstName(userMap.get("first_name"));
                        user.setLastName(userMap.get("last_name"));
                        user.getProfile().setAvatar(userMap.get("avatar"));
                        user.getProfile().setGender(userMap.get("gender"));

                        tr.setUser(user);
                        //cajero
                        if(tData.containsKey("cajero")){
                            User cajero = new User();
                            JSONObject jCObject = new JSONObject(tData.get("cajero"));
                            Iterator<?> cajeroKeys = jCObject.keys();
                            Map<String, String> cajeroMap = new HashMap<>();
                            while( cajeroKeys.hasNext() ){
                                String key = (String)cajeroKeys.next();
                                String value = jCObject.getString(key);
                                cajeroMap.put(key, value);
                            }
                            cajero.setId(cajeroMap.get("id"));
                            cajero.setFirstName(cajeroMap.get("first_name"));
                            cajero.setLastName(cajeroMap.get("last_name"));
                            cajero.getProfile().setAvatar(cajeroMap.get("avatar"));
                            cajero.getProfile().setGender(cajeroMap.get("gender"));

                            tr.setCajero(cajero);
                        }
                        //user bank account
                        BankAccount bankAccount = new BankAccount();
                        JSONObject jUBAObject = new JSONObject(tData.get("user_bank_account"));
                        Iterator<?> ubaKeys = jUBAObject.keys();
                        Map<String, String> ubaMap = new HashMap<>();
                        while( ubaKeys.hasNext() ){
                            String key = (String)ubaKeys.next();
                            String value = jUBAObject.getString(key);
                            ubaMap.put(key, value);
                        }
                        bankAccount.setId(ubaMap.get("id"));
                        Bank bank = new Bank();
                        // The bank name sits flat in the account object under "name", so a Bank is
                        // built from that one field and attached to the account.
                        bank.setName(ubaMap.get("name"));
                        bankAccount.setBank(bank);
                        bankAccount.setType(ubaMap.get("type"));
                        bankAccount.setAccount(ubaMap.get("account"));
                        bankAccount.setBeneficiario(ubaMap.get("beneficiario"));
                        bankAccount.setIdentification(ubaMap.get("identification"));

                        tr.setBankAccount(bankAccount);
                        //cajero bank account
                        if(tData.containsKey("cajero_bank_account")){
                            BankAccount cbankAccount = new BankAccount();
                            JSONObject jUBAObject2 = new JSONObject(tData.get("cajero_bank_account"));
                            Iterator<?> cbaKeys = jUBAObject2.keys();
                            Map<String, String> cbaMap = new HashMap<>();
                            while( cbaKeys.hasNext() ){
                                String key = (String)cbaKeys.next();
                                String value = jUBAObject2.getString(key);
                                cbaMap.put(key, value);
                            }
                            cbankAccount.setId(cbaMap.get("id"));
                            Bank cbank = new Bank();
                            cbank.setName(cbaMap.get("name"));
                            cbankAccount.setBank(cbank);
                            cbankAccount.setType(cbaMap.get("type"));
                            cbankAccount.setAccount(cbaMap.get("account"));
                            cbankAccount.setBeneficiario(cbaMap.get("beneficiario"));
                            cbankAccount.setIdentification(cbaMap.get("identification"));

                            tr.setCajeroBankAccount(cbankAccount);
                        }

                        // fillData replaces the visible state wholesale, which is why every reload
                        // ends here instead of updating single views.
                        fillData(tr);

                    }else{
                        // The server's own "error" text is shown as is; it is null when the key is
                        // missing.
                        Toast.makeText(getApplicationContext(), userData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex){
                    // Malformed JSON at any nesting level lands here and leaves the screen as it
                    // was.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token authenticates the call; request_id is the field value at send time.
                params.put("token", usuario.getAuthToken());
                params.put("request_id", request_id);
                Log.e("PARAMS", "request_id=" + params.get("request_id"));
                return params;
            }
        };

        // Default timeout with zero retries and zero backoff means the request is sent once and never
        // retried, so a failed call just shows the connection error toast.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        // Each call adds a fresh request, so several reloads triggered by socket events can be in
        // flight at once.
        queue.add(postRequest);
    }

    /**
     * Adapter for the bank-detail list: each Info becomes one row with a black name text and a
     * grey value text.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Info> listData) {
            this.listData = listData;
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
            // The position doubles as the row id, since Info rows have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row keeps its ViewHolder as the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);

                holder = new ViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.valueView = (TextView)convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder also keeps the Info it shows, so the row's data can be read back from the
            // view's tag.
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());
            // Colours are set on every bind, so a recycled row never keeps colours from another
            // use.
            holder.nameView.setTextColor(getResources().getColor(R.color.black));
            holder.valueView.setTextColor(getResources().getColor(R.color.monsoon));

            return convertView;
        }

        /**
         * Caches a row's two TextViews and its current Info.
         */
        class ViewHolder {
            Info info;

            TextView nameView;
            TextView valueView;
        }
    }

    /**
     * The viewer's role comes from comparing the session user id with the request's user id: a
     * match means the requester is looking and sees the cajero side, otherwise the requester's
     * side is shown. The state rules come after the role rules and only hide views, apart from the
     * reset step.
     */
    private void fillData(TransferRequest tr) {
        if(usuario.getId().equals(tr.getUser().getId())){
            // Nobody has taken the request yet, so a placeholder name and a generic icon are shown
            // and no bank rows or chat link are set up.
            if(tr.getCajero() == null){
                fullname.setText(getResources().getString(R.string.waiting_cajero));
                Picasso.get().load(R.drawable.baseline_account_circle_white_48).into(avatar);
            }else{
                fullname.setText(tr.getCajero().getFullname());
                // An avatar file name that is non-empty loads from s3 + "/avatars/"; otherwise
                // gender "m" picks the male placeholder and any other value the female one.
                if(tr.getCajero().getProfile().getAvatar() != null && !tr.getCajero().getProfile().getAvatar().equals("")){
                    Picasso.get().load(s3 + "/avatars/" + tr.getCajero().getProfile().getAvatar()).into(avatar);
                }else{
                    if(tr.getCajero().getProfile().getGender().equals("m")){
                        Picasso.get().load(R.mipmap.avatar_male).into(avatar);
                    }else{
                        Picasso.get().load(R.mipmap.avatar_female).into(avatar);
                    }
                }
                ArrayList<Info> data = new ArrayList<>();
                // The cashier's account rows show only once the server sends cajero_bank_account;
                // before that the list is set with an empty adapter.
                if(tr.getCajeroBankAccount() != null){
                    // Four rows follow: bank name, account number shown with the account type
                    // beside it, beneficiary and identification.
                    data.add(new Info(tr.getCajeroBankAccount().getBank().getName(), getResources().getString(R.string.banco)));
                    data.add(new Info(tr.getCajeroBankAccount().getAccount(), tr.getCajeroBankAccount().getType()));
                    data.add(new Info(tr.getCajeroBankAccount().getBeneficiario(), getResources().getString(R.string.beneficiario)));
                    data.add(new Info(tr.getCajeroBankAccount().getIdentification(), getResources().getString(R.string.identification)));
                }

                list_data.setAdapter( new CustomListAdapter(getApplicationContext(), data) );
                // Tapping the cashier's avatar opens a chat of type "transfer_request" tied to
                // this request's id.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent chatActivity = new Intent(getApplicationContext(), ChatActivity.class);
                        chatActivity.putExtra("type", "transfer_request");
                        chatActivity.putExtra("biz_id", "");
                        chatActivity.putExtra("ref_id", tr.getId());
                        chatActivity.putExtra("usuario_id", tr.getCajero().getId());
                        startActivity(chatActivity);
                    }
                });
            }
        }else{
            // The viewer is not the requester here, so the requester's profile and bank account
            // are shown, and the account is read unconditionally because the server always sends
            // user_bank_account.
            fullname.setText(tr.getUser().getFullname());
            if(tr.getUser().getProfile().getAvatar() != null && !tr.getUser().getProfile().getAvatar().equals("")){
                Picasso.get().load(s3 + "/avatars/" + tr.getUser().getProfile().getAvatar()).into(avatar);
            }else{
                if(tr.getUser().getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male).into(avatar);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female).into(avatar);
                }
            }
            ArrayList<Info> data = new ArrayList<>();
            data.add(new Info(tr.getBankAccount().getBank().getName(), getResources().getString(R.string.banco)));
            data.add(new Info(tr.getBankAccount().getAccount(), tr.getBankAccount().getType()));
            data.add(new Info(tr.getBankAccount().getBeneficiario(), getResources().getString(R.string.beneficiario)));
            data.add(new Info(tr.getBankAccount().getIdentification(), getResources().getString(R.string.identification)));

            list_data.setAdapter( new CustomListAdapter(getApplicationContext(), data) );
            // This chat is of type "user" with an empty ref_id, so it is not tied to the request.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent chatActivity = new Intent(getApplicationContext(), ChatActivity.class);
                    chatActivity.putExtra("type", "user");
                    chatActivity.putExtra("biz_id", "");
                    chatActivity.putExtra("ref_id", "");
                    chatActivity.putExtra("usuario_id", tr.getUser().getId());
                    startActivity(chatActivity);
                }
            });
        }

        // "F" labels the request as fondeo; any other tipo value, including an unknown one, is
        // labelled retiro.
        if(tr.getTipo().equals("F")){
            tipo.setText(getResources().getString(R.string.fondeo));
        }else{
            tipo.setText(getResources().getString(R.string.retiro));
        }


        // Each of the five known states gets its label and colour; an unknown estado leaves the
        // badge as it was before.
        if(tr.getEstado().equals("PENDIENTE")){
            estado.setText(getResources().getString(R.string.pendiente).toUpperCase());
            estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
        }else if(tr.getEstado().equals("ACEPTADO")){
            estado.setText(getResources().getString(R.string.aceptado).toUpperCase());
            estado.setBackground(getResources().getDrawable(R.drawable.label_info));
        }else if(tr.getEstado().equals("ENVIADO")){
            estado.setText(getResources().getString(R.string.enviado).toUpperCase());
            estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
        }else if(tr.getEstado().equals("CONFIRMADO")){
            estado.setText(getResources().getString(R.string.confirmado).toUpperCase());
            estado.setBackground(getResources().getDrawable(R.drawable.label_success));
        }else if(tr.getEstado().equals("CANCELADO")){
            estado.setText(getResources().getString(R.string.cancelado).toUpperCase());
            estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
        }

        // The amount rows are shown once data has arrived.
        amount_to_send_txt.setVisibility(View.VISIBLE);
        amount_txt.setVisibility(View.VISIBLE);
        amount_to_receive_txt.setVisibility(View.VISIBLE);
        receive_txt.setVisibility(View.VISIBLE);
        // A positive amount takes the single-amount path, shown net of the percentage: amount 100
        // with porcent 5 gives 100 - 100*5/100 = 95.00. In this path receive_txt keeps whatever
        // text it had.
        if(tr.getAmount() > 0){
            // The double result is wrapped in BigDecimal from its decimal text only for rounding
            // half up to two decimals.
            amount_txt.setText(BigDecimal.valueOf(tr.getAmount() - (tr.getAmount() * tr.getPorcent() / 100)).setScale(2, RoundingMode.HALF_UP).toString() + " " + tr.getMoneda());
        }else{
            // Two amounts, each rounded half up to two decimals through BigDecimal.valueOf, so
            // 12.345 becomes "12.35". For funding ("F") the amount sent comes first; for any other
            // tipo the two amounts swap places.
            if(tr.getTipo().equals("F")){
                amount_txt.setText(BigDecimal.valueOf(tr.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + tr.getMonedaSend());
                receive_txt.setText(BigDecimal.valueOf(tr.getAmountToReceive()).setScale(2, RoundingMode.HALF_UP).toString() + " " + tr.getMonedaReceive());
            }else{
                amount_txt.setText(BigDecimal.valueOf(tr.getAmountToReceive()).setScale(2, RoundingMode.HALF_UP).toString() + " " + tr.getMonedaReceive());
                receive_txt.setText(BigDecimal.valueOf(tr.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + tr.getMonedaSend());
            }
        }

        // The listeners capture this tr, and every reload installs new ones that capture the newer
        // request.
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmCancel(tr);
            }
        });
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendVoucherBox(tr);
            }
        });
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmTransfer(tr);
            }
        });

        // Because fillData runs on every reload, the action views and msg are first reset to their
        // baseline and then hidden by the rules below.
        cancelar.setVisibility(View.VISIBLE);
        enviar.setVisibility(View.VISIBLE);
        confirmar.setVisibility(View.VISIBLE);
        msg.setVisibility(View.GONE);

        // Nothing can be sent or confirmed while the request is pending or cancelled, and the
        // account title is hidden too.
        if(tr.getEstado().equals("PENDIENTE") || tr.getEstado().equals("CANCELADO")){
            title.setVisibility(View.GONE);
            confirmar.setVisibility(View.GONE);
            enviar.setVisibility(View.GONE);
        }else{
            person.setVisibility(View.VISIBLE);
        }

        // A request cancelled before any cashier took it gets the "no cashier" name instead of the
        // waiting text.
        if(tr.getEstado().equals("CANCELADO")
            && tr.getCajero() == null
        ){
            fullname.setText(getResources().getString(R.string.sin_cajero));
        }

        // Once cancelled or once a voucher has been sent, cancellation is no longer offered.
        if(tr.getEstado().equals("CANCELADO")
            || tr.getEstado().equals("ENVIADO")
            || tr.getEstado().equals("CONFIRMADO")
        ){
            cancelar.setVisibility(View.GONE);
        }

        // Accepted: whoever must transfer first cannot cancel inside a short window after
        // start_at. If start_at fails to parse, startAt stays at now, the difference is zero and
        // the window applies.
        if(tr.getEstado().equals("ACEPTADO")){
            Date startAt = new Date();
            try {
                startAt = Utils.getDateObj(tr.getStartAt());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date current = new Date();
            // Passes the "hours" unit; the result must be below 1 for the window to apply.
            long minutes = Utils.getDiff(startAt, current, "hours");

            // Nothing can be confirmed before a voucher exists.
            confirmar.setVisibility(View.GONE);
            if(tr.getTipo().equals("F")){
                // For funding the cashier sees the waiting-for-voucher text and loses cancel
                // inside the window; for any other tipo the requester does. The other party's view
                // is unchanged.
                if(usuario.getId().equals(tr.getCajero().getId()) && minutes < 1){
                    cancelar.setVisibility(View.GONE);
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(getResources().getString(R.string.waiting_voucher));
                }
            }else{
                if(usuario.getId().equals(tr.getUser().getId()) && minutes < 1){
                    cancelar.setVisibility(View.GONE);
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(getResources().getString(R.string.waiting_voucher));
                }
            }
        }

        // With a voucher on record, its number and photo appear and the upload button is hidden.
        if(tr.getEstado().equals("ENVIADO") || tr.getEstado().equals("CONFIRMADO")){
            enviar.setVisibility(View.GONE);
            card2_view.setVisibility(View.VISIBLE);
            voucher_nro.setText(tr.getNro());
            Picasso.get().load(s3 + "/photos/" + tr.getVoucher()).into(voucher);
            voucher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the thumbnail opens a full-screen viewer on the single voucher URL.
                    String[] files = {s3 + "/photos/" + tr.getVoucher()};
                    new ImageViewer.Builder<>(TransferRequestActivity.this, files)
                        .setStartPosition(0)
                        .show();
                }
            });
        }

        // After sending, the party who waits for the other to confirm sees the waiting text: the
        // requester for funding, the cashier otherwise.
        if(tr.getEstado().equals("ENVIADO")){
            if(tr.getTipo().equals("F")){
                if(usuario.getId().equals(tr.getUser().getId())){
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(getResources().getString(R.string.waiting_confirmation));
                }
            }else{
                if(usuario.getId().equals(tr.getCajero().getId())){
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(getResources().getString(R.string.waiting_confirmation));
                }
            }
        }

        // A confirmed request shows the confirmed text to both sides and offers no action.
        if(tr.getEstado().equals("CONFIRMADO")){
            confirmar.setVisibility(View.GONE);
            msg.setVisibility(View.VISIBLE);
            msg.setText(getResources().getString(R.string.confirmed));
        }

        // Role rules: for funding the requester uploads the voucher and the cashier confirms; for
        // withdrawal it is reversed. Combined with the state rules, among the five known states
        // enviar can remain visible only in ACEPTADO and confirmar only in ENVIADO. The send and
        // receive labels swap with the role so each party reads the amounts from its own side.
        if(tr.getTipo().equals("F")){
            if(usuario.getId().equals(tr.getUser().getId())){
                person.setText(getResources().getString(R.string.cajero).toUpperCase());
                title.setText(getResources().getString(R.string.transfer_to_this_bank_account));
                amount_to_send_txt.setText(getResources().getString(R.string.amount_to_send));
                amount_to_receive_txt.setText(getResources().getString(R.string.amount_to_receive));

                confirmar.setVisibility(View.GONE);
            }else{
                person.setText(getResources().getString(R.string.user).toUpperCase());
                title.setText(getResources().getString(R.string.bank_account_from_which_they_transfer));
                amount_to_send_txt.setText(getResources().getString(R.string.amount_to_receive));
                amount_to_receive_txt.setText(getResources().getString(R.string.amount_to_send));

                enviar.setVisibility(View.GONE);
            }
        }else{
            if(usuario.getId().equals(tr.getUser().getId())){
                person.setText(getResources().getString(R.string.cajero).toUpperCase());
                title.setText(getResources().getString(R.string.bank_account_from_which_they_transfer));
                amount_to_send_txt.setText(getResources().getString(R.string.amount_to_receive));
                amount_to_receive_txt.setText(getResources().getString(R.string.amount_to_send));

                enviar.setVisibility(View.GONE);
            }else{
                person.setText(getResources().getString(R.string.user).toUpperCase());
                title.setText(getResources().getString(R.string.transfer_to_this_bank_account));
                amount_to_send_txt.setText(getResources().getString(R.string.amount_to_send));
                amount_to_receive_txt.setText(getResources().getString(R.string.amount_to_receive));

                confirmar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels only after the user accepts the dialog; the negative button just closes it.
     */
    private void showConfirmCancel(TransferRequest tr){
        new MaterialDialog.Builder(TransferRequestActivity.this)
                .title(R.string.confirm_cancelation)
                .content(R.string.confirm_cancel_request)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        cancelRequest(tr);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Public, so code outside this class can show the same blocking spinner. It is indeterminate
     * and cannot be dismissed by back or outside touches, so only a dismiss call closes it; any
     * exception while showing is swallowed.
     */
    public void showProgress(String msg) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(TransferRequestActivity.this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Cancels on the server; on success it clears the pending-request markers in the session,
     * refreshes the lists and closes the screen.
     */
    private void cancelRequest(TransferRequest tr){
        showProgress(getResources().getString(R.string.canceling));
        String url = host + "cajeros/requests/cancel";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the spinner closes whatever the reply holds.
                progressDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> userData = new HashMap<>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        userData.put(key, value);
                    }

                    if("OK".equals(userData.get("status"))){
                        // Clears the stored transfer request id and the waiting flag, so the rest
                        // of the app no longer treats a request as open.
                        session.setTransferRequestId("");
                        session.setWaitingForResponse(false);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();

                        // The history and accepted lists are refreshed only if those fragments
                        // currently exist.
                        if(unomas.historialFragment != null){
                            unomas.historialFragment.reload();
                        }
                        if(unomas.aceptadosFragment != null){
                            unomas.aceptadosFragment.reload();
                        }
                        // The screen closes on success, so a cancel event for this request
                        // arriving afterwards finds its listeners already removed.
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(), userData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex){
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Sends the id of the request that was displayed when the button was bound.
                params.put("request_id", tr.getId());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        queue.add(postRequest);
    }

    /**
     * Lets the user take the voucher from the camera or the gallery; either button closes the
     * chooser before PickerBuilder starts, and both routes end in addVoucher.
     */
    private void showSendVoucherBox(TransferRequest tr){
        MaterialDialog dialog = new MaterialDialog.Builder(TransferRequestActivity.this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PickerBuilder pb = new PickerBuilder(TransferRequestActivity.this, PickerBuilder.SELECT_FROM_CAMERA);
                pb.setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri){
                        addVoucher(imageUri, tr);
                    }
                });
                // Both routes set the same image name, folder and crop colour.
                pb.setImageName("bank_accounts");
                pb.setImageFolderName("unomas");
                pb.setCropScreenColor(Color.BLUE);
                pb.start();
            }
        });
        ImageButton gallery = (ImageButton)dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PickerBuilder pb = new PickerBuilder(TransferRequestActivity.this, PickerBuilder.SELECT_FROM_GALLERY);
                pb.setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri) {
                        addVoucher(imageUri, tr);
                    }
                });
                pb.setImageName("bank_accounts");
                pb.setImageFolderName("unomas");
                pb.setCropScreenColor(Color.BLUE);
                pb.start();
            }
        });

        dialog.show();
    }

    /**
     * Hands the picked image's file path to AddVoucherFragment; the request id travels under the
     * "bank_id" argument key, and "source" names this activity.
     */
    private void addVoucher(Uri imageUri, TransferRequest tr){
        AddVoucherFragment avf = new AddVoucherFragment();
        Bundle args = new Bundle();
        args.putString("source", "TransferRequestActivity");
        args.putString("path", imageUri.getPath());
        args.putString("bank_id", tr.getId());
        avf.setArguments(args);
        avf.show(fm, "add_voucher");
    }

    /**
     * Public entry that posts the voucher: the file at path, its number nro, and the request_id
     * argument, which shadows the field.
     */
    public void uploadVoucher(final String path, final String nro, final String request_id){
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "cajeros/requests/sended";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> userData = new HashMap<>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        userData.put(key, value);
                    }

                    if("OK".equals(userData.get("status"))){
                        // The UI is switched to waiting before the reload, so it already looks
                        // right while loadTransferRequest is in flight; fillData then sets the
                        // final state.
                        enviar.setVisibility(View.GONE);
                        cancelar.setVisibility(View.GONE);
                        msg.setVisibility(View.VISIBLE);
                        msg.setText(getResources().getString(R.string.waiting_confirmation));

                        if(unomas.historialFragment != null){
                            unomas.historialFragment.reload();
                        }
                        if(unomas.aceptadosFragment != null){
                            unomas.aceptadosFragment.reload();
                        }
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        loadTransferRequest();
                    }else{
                        Toast.makeText(getApplicationContext(), userData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the body on its own network thread, so
                // scaling and encoding the photo happen off the UI thread.
                File photo = new File(path);

                try {
                    // Scales the photo file in place; on IOException the unscaled file is still
                    // encoded and sent.
                    Utils.saveScaledPhotoToFile(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Uri imagePath = Uri.fromFile(photo);

                params.put("token", usuario.getAuthToken());
                params.put("request_id", request_id);
                params.put("nro", nro);
                // The image travels as a string produced by Utils.getStringImage, together with
                // the file's base name.
                params.put("image", Utils.getStringImage(imagePath));
                params.put("filename", photo.getName());

                return params;
            }
        };

        // The voucher photo gets 30 s, as the 2.5 s default would cut off its upload; a stalled
        // upload still fails in the end instead of waiting forever.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
        queue.add(postRequest);
    }

    /**
     * Confirms only after the user accepts the dialog.
     */
    private void showConfirmTransfer(TransferRequest tr){
        new MaterialDialog.Builder(TransferRequestActivity.this)
            .title(R.string.confirm_transfer)
            .content(R.string.confirm_you_send_transaction)
            .positiveText(R.string.confirm)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    confirmRequest(tr);
                }
            })
            .negativeText(R.string.cancel)
            .show();
    }

    /**
     * Marks the request confirmed on the server, then refreshes the lists and reloads this screen.
     */
    private void confirmRequest(TransferRequest tr){
        showProgress(getResources().getString(R.string.confirming));
        String url = host + "cajeros/requests/confirmed";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> userData = new HashMap<>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        userData.put(key, value);
                    }

                    if("OK".equals(userData.get("status"))){
                        if(unomas.historialFragment != null) {
                            unomas.historialFragment.reload();
                        }
                        if(unomas.aceptadosFragment != null){
                            unomas.aceptadosFragment.reload();
                        }
                        // Hides confirm and shows the confirmed text at once, before the reload
                        // that brings the server's state.
                        confirmar.setVisibility(View.GONE);
                        msg.setVisibility(View.VISIBLE);
                        msg.setText(getResources().getString(R.string.confirmed));
                        loadTransferRequest();
                    }else{
                        Toast.makeText(getApplicationContext(), userData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("request_id", tr.getId());
                Log.e("PARAMS", "request_id=" + params.get("request_id"));
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        queue.add(postRequest);
    }

    /**
     * After a reconnect the socket must be registered again, or it would not be tied to this user
     * id.
     */
    private Emitter.Listener onReconnect = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mSocket.emit("register", usuario.getId());
                }
            });
        }
    };

    /**
     * Socket callbacks arrive off the UI thread. handler.post moves the work to the main thread,
     * where runOnUiThread then runs it right away. args[0] is read as JSON text and flattened like
     * the HTTP replies.
     */
    private Emitter.Listener onTransferRequestCanceled = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("METHOD", "onTransferRequestCanceled");
                                JSONObject jObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<?> keys = jObject.keys();
                                Map<String, String> userData = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = jObject.getString(key);
                                    userData.put(key, value);
                                }
                                // Only an event for this screen's request reloads it; events for
                                // other requests are otherwise handled the same way.
                                if(request_id.equals(userData.get("request_id"))){
                                    loadTransferRequest();
                                }

                                // Vibrates for 100 ms on any cancel event, whether or not it
                                // concerns this request.
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator.hasVibrator()) {
                                    vibrator.vibrate(100);
                                }

                                // Speaks the cancelled text through the main activity only while
                                // that activity is published on the application object.
                                if(unomas.mainActivity != null) {
                                    unomas.mainActivity.speak(getResources().getString(R.string.solicitud_cancelada));
                                }

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Fires when a voucher has been sent. It follows the same path as the cancel handler:
     * main-thread hop, reload on a matching request_id, then vibration and a spoken notice.
     */
    private Emitter.Listener onTransferRequestSended = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("METHOD", "onTransferRequestSended");
                                JSONObject jObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<?> keys = jObject.keys();
                                Map<String, String> userData = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = jObject.getString(key);
                                    userData.put(key, value);
                                }

                                // A matching event reloads, which shows the voucher card and hands
                                // the confirm button to the party that has to confirm.
                                if(request_id.equals(userData.get("request_id"))){
                                    loadTransferRequest();
                                }

                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator.hasVibrator()) {
                                    vibrator.vibrate(100);
                                }

                                if(unomas.mainActivity != null) {
                                    // The spoken text is the voucher-sent message, announced for
                                    // any request.
                                    unomas.mainActivity.speak(getResources().getString(R.string.voucher_enviado));
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Fires when a transfer has been confirmed, with the same threading, matching and notice steps
     * as the other two handlers.
     */
    private Emitter.Listener onTransferRequestConfirmed = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("METHOD", "onTransferRequestConfirmed");
                                JSONObject jObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<?> keys = jObject.keys();
                                Map<String, String> userData = new HashMap<>();

                                while( keys.hasNext() ){
                                    String key = (String)keys.next();
                                    String value = jObject.getString(key);
                                    userData.put(key, value);
                                }

                                // A matching event reloads the request, and fillData then hides
                                // every action and shows the confirmed text.
                                if(request_id.equals(userData.get("request_id"))){
                                    loadTransferRequest();
                                }

                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator.hasVibrator()) {
                                    vibrator.vibrate(100);
                                }

                                if(unomas.mainActivity != null) {
                                    // Announces the confirmation through the main activity if one
                                    // is published, whatever request the event refers to.
                                    unomas.mainActivity.speak(getResources().getString(R.string.transferencia_confirmada));
                                }

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };
}
