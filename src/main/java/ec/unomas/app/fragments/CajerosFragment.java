/*
 * Runs a cashier-request screen. It shows a two-tab pager of history and accepted requests, plus
 * buttons that fund ("F") or withdraw ("R") through a verified bank account. Choosing an account
 * chains three POST calls (verified accounts, the fiat rate, the TRX rate) into a fund or
 * withdrawal dialog that converts amounts live and posts cajeros/requests/create. While a request
 * waits for a cashier, the session's waiting flag, request id and start time drive a waiting panel
 * with a one-second timer. A Socket.IO "transfer_request_accepted" event, or a status check when
 * the view is rebuilt, clears that state and opens the request screen.
 */
package ec.unomas.app.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.banks.AddBankAccountActivity;
import ec.unomas.app.banks.BankAccountsActivity;
import ec.unomas.app.cajeros.AceptadosFragment;
import ec.unomas.app.cajeros.HistorialFragment;
import ec.unomas.app.cajeros.SolicitudesActivity;
import ec.unomas.app.cajeros.TransferRequestActivity;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.User;
import ec.unomas.app.support.VerifyBankAccountActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every callback reads fields that onCreateView assigns (activity, session, usuario, host,
 * mSocket, the two panels), so that method must run before any click, socket event or network
 * response is handled.
 */
public class CajerosFragment extends Fragment {
    
    private ViewPager viewPager;
    /**
     * Label that runTimer rewrites once a second with the elapsed waiting time, as mm:ss or
     * hh:mm:ss.
     */
    private TextView time_txt;
    /**
     * The two panels are always switched as a pair: loading_wrapper is shown and historial_wrapper
     * hidden while a request waits, and the reverse otherwise.
     */
    private RelativeLayout historial_wrapper,loading_wrapper;
    
    /**
     * Kept in fields because later callbacks reach them: each account row dismisses
     * bank_account_dialog, sendRequest dismisses sendRequest_dialog on success, and the
     * recalculation runnables test sendRequest_dialog.isShowing().
     */
    private MaterialDialog bank_account_dialog, sendRequest_dialog;
    /**
     * Replaced with a new adapter each time the verified-accounts response arrives.
     */
    private BankAccountsListAdapter adapterBank;
    
    /**
     * Id of the pending request, or "" when none is pending. The socket listener compares it with
     * incoming events, and cancelRequest sends it to the server.
     */
    private String request_id;
    
    /**
     * horas, minutos and segundos are the waiting clock. onCreateView seeds them from the stored
     * start time and runTimer advances them. segundos is a double, which is why runTimer formats
     * it with "%,.0f".
     */
    private int horas;
    private int minutos;
    private double segundos;
    
    /**
     * s3 is the base for bank logo URLs, joined with "/photos/" and the image name. host is the
     * prefix of every API path posted here.
     */
    private String s3,host;
    
    /**
     * Persists the user's details and the waiting state (flag, request id, start time), so a
     * rebuilt view can resume the waiting panel.
     */
    SessionManager session;
    /**
     * Holds the most recent spinner from showProgress. sendRequest and cancelRequest dismiss it
     * from both their success and error callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Created when the fragment is constructed and used to post the timer, the socket reactions
     * and the amount recalculations back onto its looper.
     */
    private Handler handler = new Handler();
    
    private Socket mSocket;
    /**
     * Filled from the session in onCreateView. Its auth token is sent as "token" in every POST,
     * and its country ISO is offered as the fiat currency in both dialogs.
     */
    private User usuario = new User();
    
    private FragmentActivity activity;
    /**
     * The application object, cast to UNOMAS. It supplies the shared socket and the optional
     * mainActivity and historialFragment references.
     */
    private UNOMAS unomas;
    
    /**
     * After the socket reconnects, it emits "register" with the user id again so the server keeps
     * routing accept events to this user.
     */
    private Emitter.Listener onReconnect = new Emitter.Listener() {
        public void call(final Object... args) {
            handler.post(() -> {
                mSocket.emit("register",usuario.getId());
            });
        }
    };
    
    /**
     * Reacts when a cashier accepts a request. When the event is for the pending request, it
     * restores the history panel, opens TransferRequestActivity, clears the waiting flag, vibrates
     * and speaks a notice.
     */
    private Emitter.Listener onTransferRequestAccepted = new Emitter.Listener() {
        public void call(final Object... args) {
            handler.post(() -> {
                // The view changes and startActivity below must run on the main thread, so the
                // handler post is followed by runOnUiThread.
                activity.runOnUiThread(() -> {
                    try {
                        Log.e("METHOD", "onRequestAccepted");
                        
                        // The first event argument is turned into text and parsed. Every top-level
                        // value is flattened to a string with getString, so a nested object would
                        // arrive as JSON text.
                        JSONObject reader = new JSONObject(String.valueOf(args[0]));
                        Iterator iter = reader.keys();
                        Map<String, String> map = new HashMap<String, String>();

                        while (iter.hasNext()) {
                            String key = (String)iter.next();
                            String value = reader.getString(key);
                            map.put(key, value);
                        }
                        
                        // Only the event for the pending id acts. With request_id "" (nothing
                        // pending), an event carrying a non-empty id is ignored, and an event
                        // without "request_id" gives null, which never equals the field.
                        if(request_id.equals(map.get("request_id"))) {

                            loading_wrapper.setVisibility(View.GONE);
                            historial_wrapper.setVisibility(View.VISIBLE);

                            Intent request = new Intent(activity.getApplicationContext(),TransferRequestActivity.class);
                            request.putExtra("request_id",request_id);
                            startActivity(request);
    
                            // Clearing the flag also ends runTimer's loop, because the timer
                            // reposts itself only while the flag is set.
                            session.setWaitingForResponse(false);
    
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator.hasVibrator()) { // Vibrator availability checking
                                vibrator.vibrate(100); // 0.1 second vibration
                            }
    
                            //Solicitud aceptada
                            if (unomas.mainActivity != null) {
                                unomas.mainActivity.speak(getResources().getString(R.string.solicitud_aceptada));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
            });
        }
    };

    public static CajerosFragment newInstance() {
        return new CajerosFragment();
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first because every findViewById below and the returned root depend
        // on it.
        View view = inflater.inflate(R.layout.fragment_cajeros, container, false);

        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();

        //Check session
        session = new SessionManager(activity.getApplicationContext());
    
        // Session keys read here are "_id", "auth_token", "country_code" and "country_iso". They
        // are copied into usuario and a new Country on its profile.
        HashMap<String, String> currentUser = session.getUserDetails();
        usuario.setId(currentUser.get("_id"));
        usuario.setAuthToken(currentUser.get("auth_token"));
        Country c = new Country();
        c.setCode(currentUser.get("country_code"));
        c.setIso(currentUser.get("country_iso"));
        usuario.getProfile().setCountry(c);

        // Both base addresses come from string resources. Every endpoint below is host plus a
        // relative path such as "cajeros/requests/create".
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        time_txt = view.findViewById(R.id.time_txt);

        loading_wrapper = view.findViewById(R.id.loading_wrapper);
        historial_wrapper = view.findViewById(R.id.historial_wrapper);

        // The waiting state outlives the view. When the session says a request is pending, its id,
        // the waiting panel and the clock are restored before the server is asked for news.
        if(session.isWaitingResponse()){

            request_id = session.getTransferRequestId();

            loading_wrapper.setVisibility(View.VISIBLE);
            historial_wrapper.setVisibility(View.GONE);

            try {
                // The clock is seeded from the elapsed time since the stored start. On a
                // ParseException the counters keep their current values (zero on a new fragment)
                // and the timer still starts.
                Date fecha_solicitud = Utils.getDateObj(session.getWaitingTime());
                Date fecha_actual = new Date();

                horas = (int) Utils.getDiff(fecha_solicitud,fecha_actual,"hours");
                minutos = (int) Utils.getDiff(fecha_solicitud,fecha_actual,"minutes");
                segundos = (int) Utils.getDiff(fecha_solicitud,fecha_actual,"seconds");

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The first tick comes one second later. Each tick reposts itself while the session is
            // still waiting.
            handler.postDelayed(runTimer, 1000);

            // Asks the server about the pending request, which catches an acceptance that happened
            // while no listener was registered.
            loadRequestStatus();
        }else {
            // "" marks "nothing pending". The socket listener and cancelRequest both read this
            // field.
            request_id = "";
            loading_wrapper.setVisibility(View.GONE);
            historial_wrapper.setVisibility(View.VISIBLE);
        }

        Button cancel_request_btn = view.findViewById(R.id.cancel_request);
        cancel_request_btn.setOnClickListener((View u) -> cancelRequestBox());

        FloatingActionButton fondear_btn = view.findViewById(R.id.fondear_btn);
        FloatingActionButton retirar_btn = view.findViewById(R.id.retirar_btn);

        // The letter chosen here travels through showSelectBankAccount, the adapter, both rate
        // calls and the dialog, and is sent as "tipo" to cajeros/requests/create.
        fondear_btn.setOnClickListener((View v) -> showSelectBankAccount("F"));

        retirar_btn.setOnClickListener((View v) -> showSelectBankAccount("R"));
    
        // Set up the ViewPager with the sections adapter.
        viewPager = view.findViewById(R.id.pager);
        setupViewPager(viewPager);

        //Socket.IO
        mSocket = unomas.getSocket();
        // Registers this user on the shared socket so accept events are routed here. The listeners
        // are added on every onCreateView and removed in onDestroyView.
        mSocket.emit("register",usuario.getId());
        mSocket.on("transfer_request_accepted", onTransferRequestAccepted);
        mSocket.on("reconnect", onReconnect);

        // Needed so the host activity calls onPrepareOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
        
        return view;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem search_item = menu.findItem(R.id.action_search);
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirse_item = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente_item = menu.findItem(R.id.action_datos_cliente);
        MenuItem send_item = menu.findItem(R.id.action_send);
        MenuItem scann_item = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts_item = menu.findItem(R.id.bank_accounts);
        MenuItem direcciones_item = menu.findItem(R.id.shipping_addresses);
        MenuItem follow_item = menu.findItem(R.id.follow);
        MenuItem add_client_item = menu.findItem(R.id.action_add_client);
        MenuItem files_item = menu.findItem(R.id.files);
        MenuItem listening_item= menu.findItem(R.id.action_listeners);
        MenuItem add_listening_item= menu.findItem(R.id.action_add_listening);
        MenuItem add_album_item= menu.findItem(R.id.action_add_album);
        
        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        
        add_album_item.setVisible(false);
        add_listening_item.setVisible(false);
        listening_item.setVisible(false);
        files_item.setVisible(false);
        add_client_item.setVisible(false);
        follow_item.setVisible(false);
        direcciones_item.setVisible(false);
        bank_accounts_item.setVisible(true);
        scann_item.setVisible(false);
        send_item.setVisible(false);
        suscribirse_item.setVisible(false);
        datos_cliente_item.setVisible(false);
        search_item.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit_profile.setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(true);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_solicitudes) {

            Intent requests = new Intent(activity.getApplicationContext(),SolicitudesActivity.class);
            startActivity(requests);

        }else if (id == R.id.bank_accounts) {
        
            Intent bank_accounts = new Intent(activity.getApplicationContext(),BankAccountsActivity.class);
            // "type" "user" is the same value this class sends to the bank and wallet endpoints.
            bank_accounts.putExtra("type","user");
            activity.startActivity(bank_accounts);
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the screen on while this fragment is resumed, so the waiting timer stays visible.
        // onPause clears the same flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        // Removes the listeners that onCreateView added, using the same instances, so events after
        // the view is gone no longer reach its panels.
        super.onDestroyView();
        mSocket.off("transfer_request_accepted", onTransferRequestAccepted);
        mSocket.off("reconnect", onReconnect);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pager's pages are nested inside this
        // fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        
        Fragment tab1 = new HistorialFragment();
        Bundle bundle = new Bundle();
        // One empty Bundle is given to both tabs as their arguments.
        tab1.setArguments(bundle);
        
        // The order of addFragment calls sets the tab order: history first, accepted second. Each
        // title is the upper-cased string resource.
        adapter.addFragment(tab1, getResources().getString(R.string.historial).toUpperCase());
        
        Fragment tab2 = new AceptadosFragment();
        tab2.setArguments(bundle);
        
        adapter.addFragment(tab2, getResources().getString(R.string.aceptados).toUpperCase());
        
        viewPager.setAdapter(adapter);
    }
    
    @SuppressLint("SetTextI18n")
    private final Runnable runTimer = new Runnable() {
        @Override
        public void run() {
            segundos++;
            if (segundos == 60) {
                segundos = 0;
                minutos++;
            }
            if (minutos == 60) {
                minutos = 0;
                horas++;
            }

            String tiempo = "";

            // Hours appear only when positive, and get a leading zero only below 10. So 12 hours
            // shows as "12:", and zero hours shows just mm:ss.
            if (horas > 0) {
                if (horas < 10) {
                    tiempo += "0";
                }
                tiempo += horas + ":";
            }

            if (minutos <= 9) {
                tiempo += "0";
            }
            tiempo += minutos + ":";

            if (segundos <= 9) {
                tiempo += "0";
            }
            // "%,.0f" prints the double seconds with no decimal part. After the padding above, 9.0
            // becomes "09".
            tiempo += String.format("%,.0f", segundos);

            time_txt.setText(tiempo);

            // The timer runs only while the session flag is set. Sending a request sets the flag,
            // and acceptance or cancellation clears it, which stops the loop at the next tick.
            if(session.isWaitingResponse()) {

                handler.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Posts the token to cajeros/requests/check. An "OK" status is taken as the pending request
     * having been answered: the returned id is kept, the panels are swapped, the flag is cleared
     * and the request screen opens. Any other status leaves the waiting state unchanged.
     */
    private void loadRequestStatus(){
        
        String url = host + "cajeros/requests/check";
        Log.e("URL", url);
        
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
    
            try {
                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<String, String>();
    
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = reader.getString(key);
                    map.put(key, value);
                }
    
                if("OK".equals(map.get("status"))){
            
                    request_id = map.get("request_id");

                    // The id is stored before this check, but no view or activity work happens
                    // after the fragment has been detached.
                    if (getActivity() == null) return;
                    loading_wrapper.setVisibility(View.GONE);
                    historial_wrapper.setVisibility(View.VISIBLE);
                    session.setWaitingForResponse(false);

                    Intent request = new Intent(activity.getApplicationContext(),TransferRequestActivity.class);
                    request.putExtra("request_id",request_id);
                    startActivity(request);
                }
    
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
            
        }, (VolleyError error) -> {
            if (getActivity() == null) return;

            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Zero retries and zero backoff: a failed POST goes straight to the error listener and is
        // never resent. The same policy is set on every request in this class.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );
        
        queue.add(postRequest);
    }

    /**
     * Builds the account picker, starts loading the verified accounts and shows the dialog at
     * once. The list is filled only when the response arrives, so it opens empty.
     */
    private void showSelectBankAccount(String tipo){

        // The positive button opens AddBankAccountActivity with an empty biz_id and type "user".
        // The dialog closes afterwards under the builder's default auto-dismiss.
        bank_account_dialog = new MaterialDialog.Builder(activity)
                .title(R.string.select_a_bank_account)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .positiveText(getResources().getString(R.string.add))
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    Intent accounts = new Intent(activity.getApplicationContext(),AddBankAccountActivity.class);
                    accounts.putExtra("biz_id","");
                    accounts.putExtra("type","user");
                    startActivity(accounts);
                })
                .build();

        TextView note_txt = (TextView) bank_account_dialog.findViewById(R.id.note);

        // The hint text depends on the flow: "F" asks for the account to send from, anything else
        // asks for the account to receive into.
        if(tipo.equals("F")) {
            note_txt.setText(getResources().getString(R.string.select_bank_from_where_to_send_to));
        }else{
            note_txt.setText(getResources().getString(R.string.select_bank_to_where_to_receive_from));
        }

        ListView bank_accounts = (ListView) bank_account_dialog.findViewById(R.id.list_bank_accounts);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        String url = host + "banks/accounts/verified";
        Log.e("URL", url);

        // Reads the response as status, a "bank_accounts" array and an "accounts" count, builds
        // BankAccount objects from them, and binds them to the list.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            if (getActivity() == null) return;

            try {
                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key1 = (String)iter.next();
                    String value1 = reader.getString(key1);
                    map.put(key1, value1);
                }

                if("OK".equals(map.get("status"))){

                    ArrayList<BankAccount> accountList = new ArrayList<>();

                    // The array was flattened to text by getString above, so it is parsed again
                    // here. The nested "bank" object is handled the same way below.
                    JSONArray data = new JSONArray(map.get("bank_accounts"));

                    for (int i = 0; i < data.length(); i++)
                    {
                        JSONObject jsonObject = data.getJSONObject(i);

                        Iterator iter1 = jsonObject.keys();
                        Map<String, String> map1 = new HashMap<>();

                        while (iter1.hasNext()) {
                            String key_data = (String)iter1.next();
                            String value_data = jsonObject.getString(key_data);
                            map1.put(key_data, value_data);
                        }

                        BankAccount b = new BankAccount();
                        b.setId(map1.get("id"));

                        Bank bank = new Bank();

                        JSONObject bankObject = new JSONObject(map1.get("bank"));

                        Iterator iter2 = bankObject.keys();
                        Map<String, String> map2 = new HashMap<>();

                        while (iter2.hasNext()) {
                            String key_bank = (String)iter2.next();
                            String value_bank = bankObject.getString(key_bank);
                            map2.put(key_bank, value_bank);
                        }

                        // Bank fields come from the nested object's keys "id", "code", "name" and
                        // "image". The account fields come from the outer item.
                        bank.setId(map2.get("id"));
                        bank.setCode(map2.get("code"));
                        bank.setName(map2.get("name"));
                        bank.setImage(map2.get("image"));

                        b.setBank(bank);
                        b.setAccount(map1.get("account"));
                        b.setType(map1.get("type"));
                        b.setBeneficiario(map1.get("beneficiario"));
                        b.setIdentification(map1.get("identification"));

                        accountList.add(b);
                    }

                    // The adapter receives the flow letter so that a row click can continue the
                    // same fund or withdrawal chain.
                    adapterBank = new BankAccountsListAdapter(activity.getApplicationContext(), accountList, tipo);

                    bank_accounts.setAdapter(adapterBank);

                    // With no verified accounts, the "accounts" count separates two cases. Above
                    // zero, the user has accounts that still need verifying, so the verify prompt
                    // appears. At zero, the prompt to add an account appears.
                    if(accountList.size() == 0) {

                        int accounts = Integer.parseInt(map.get("accounts"));
                        if(accounts > 0) {
                            showVerifyBankAccountBox();
                        }else{
                            showNeedBankAccountsBox();
                        }
                    }

                }else{
                    // A non-OK status shows the server's "error" text as a toast.
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, (VolleyError error) -> {
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );

        queue.add(postRequest);

        bank_account_dialog.show();
    }

    /**
     * Prompts the user to verify an account. The positive button opens VerifyBankAccountActivity.
     */
    private void showVerifyBankAccountBox() {

        new MaterialDialog.Builder(activity)
                .title(R.string.verify_bank_account)
                .content(R.string.need_verify_a_bank_account)
                .positiveText(R.string.verify)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    Intent verify_activity = new Intent(activity.getApplicationContext(), VerifyBankAccountActivity.class);
                    startActivity(verify_activity);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Prompts the user to add a first account. The positive button opens AddBankAccountActivity
     * with the same extras as the picker's add button.
     */
    private void showNeedBankAccountsBox() {

        new MaterialDialog.Builder(activity)
                .title(R.string.no_bank_accounts_found)
                .content(R.string.need_a_bank_account)
                .positiveText(R.string.add)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    Intent accounts = new Intent(activity.getApplicationContext(), AddBankAccountActivity.class);
                    accounts.putExtra("biz_id","");
                    accounts.putExtra("type","user");
                    startActivity(accounts);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * First step after an account is picked. It posts to wallet/currency, reads "value" as the
     * fiat rate and hands it to loadTrxConvert. The dialogs divide fiat amounts by this rate to
     * get USD and multiply USD by it to get fiat.
     */
    private void loadCurrentCurrency(String tipo, BankAccount account){

        String url = host + "wallet/currency";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            if (getActivity() == null) return;

            try {
                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = reader.getString(key);
                    map.put(key, value);
                }

                if("OK".equals(map.get("status"))){

                    // Passed on as ves_to_usdt. A rate of 40 means 40 units of the user's currency
                    // per USD in the dialog arithmetic.
                    double ves = Double.parseDouble(map.get("value"));

                    loadTrxConvert(tipo, account, ves);

                }else{

                    Toast.makeText(activity.getApplicationContext(),map.get("error") ,Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, (VolleyError error) -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );

        queue.add(postRequest);
    }

    /**
     * Second step. It posts an amount of 1 to wallet/convert/trx, so the returned "trx" is the
     * per-unit factor that the dialogs multiply USDT by to get TRX. It then opens the fund dialog
     * for "F" and the withdrawal dialog otherwise.
     */
    private void loadTrxConvert(String tipo, BankAccount account, double ves_to_usdt){

        String url = host + "wallet/convert/trx";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            if (getActivity() == null) return;

            try {
                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = reader.getString(key);
                    map.put(key, value);
                }

                if("OK".equals(map.get("status"))){

                    double trx = Double.parseDouble(map.get("trx"));

                    if(tipo.equals("F")){
                        showSendFundRequestBox(tipo, account, ves_to_usdt, trx);
                    }else{
                        showSendWithdrawalRequestBox(tipo, account, ves_to_usdt, trx);
                    }

                }else{

                    Toast.makeText(activity.getApplicationContext(),map.get("error") ,Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, (VolleyError error) -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                // Asking for exactly 1 makes the reply a rate and not a converted total.
                params.put("amount", String.valueOf(1));

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );

        queue.add(postRequest);
    }
    
    /**
     * Fund dialog: the user pays in fiat (USD or the country currency) and receives USDT or TRX,
     * minus a commission percent set on the seek bar. autoDismiss(false) keeps it open on
     * validation errors. Only the close button or a successful create closes it.
     */
    private void showSendFundRequestBox(String tipo, BankAccount account, double ves_to_usdt, double usdt_to_trx) {

        sendRequest_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.fondear))
                .customView(R.layout.content_send_request, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    // The seek bar's progress is the commission percent sent with the request.
                    SeekBar comision = (SeekBar) sendRequest_dialog.findViewById(R.id.porcent_bar);

                    EditText inputAmount = (EditText) dialog.findViewById(R.id.amount_to_send);
                    EditText outputAmount = (EditText) dialog.findViewById(R.id.amount_to_receive);
                    TextView from_iso = (TextView) dialog.findViewById(R.id.from_iso);
                    TextView to_iso = (TextView) dialog.findViewById(R.id.to_iso);

                    String moneda_send = from_iso.getText().toString().trim().toUpperCase();
                    String moneda_receive = to_iso.getText().toString().trim().toUpperCase();

                    // Empty input and a lone "." are rejected before parsing, because
                    // Double.parseDouble would throw on either.
                    if (inputAmount.getText().toString().trim().isEmpty() || inputAmount.getText().toString().trim().equals(".")) {
                        inputAmount.setError(getResources().getString(R.string.error_field_required));
                    } else {

                        double amount_to_send = Double.parseDouble(inputAmount.getText().toString().trim());
                        double usd_to_send = amount_to_send;

                        // The amount is converted to USD only for the minimum check. Example: at
                        // rate 40, sending 300 gives 7.5 USD, which is below 10.
                        if(!moneda_send.equals("USD")){
                            usd_to_send = amount_to_send / ves_to_usdt;
                        }

                        // The receive amount is taken from the output field, which the
                        // recalculation runnable keeps in step with the input.
                        double amount_to_receive = Double.parseDouble(outputAmount.getText().toString().trim());


                        if (usd_to_send < 10) {
                            if(moneda_send.equals("USD")) {
                                inputAmount.setError(getResources().getString(R.string.error_min_10_usd));
                            }else {
                                // For a non-USD currency the error states the minimum in that
                                // currency as rate × 10, printed as a double. At rate 40 that is
                                // "40 × 10 = 400.0" followed by the currency code.
                                inputAmount.setError(getResources().getString(R.string.error_min) + " " + ves_to_usdt * 10 + " " + moneda_send);
                            }
                        } else {

                            // Funding sends no password, so "" goes out as "pass".
                            sendRequest(tipo, account, amount_to_send, moneda_send, amount_to_receive, moneda_receive, "", comision.getProgress());

                        }
                    }
                })
                .build();

        TextView from_iso = (TextView) sendRequest_dialog.findViewById(R.id.from_iso);
        TextView to_iso = (TextView) sendRequest_dialog.findViewById(R.id.to_iso);
        // The paying side starts in the user's country currency and the receiving side in "USDT".
        // Both can be changed by tapping them.
        from_iso.setText(usuario.getProfile().getCountry().getIso());

        ImageView image = (ImageView) sendRequest_dialog.findViewById(R.id.image);
        TextView nombre = (TextView) sendRequest_dialog.findViewById(R.id.name);
        TextView cuenta = (TextView) sendRequest_dialog.findViewById(R.id.account);
        TextView beneficiario = (TextView) sendRequest_dialog.findViewById(R.id.beneficiario);
        TextView id = (TextView) sendRequest_dialog.findViewById(R.id.identification);

        to_iso.setText("USDT");

        // A bank with an empty image name gets the placeholder drawable. Otherwise its logo loads
        // from s3 + "/photos/" + name, with the placeholder shown while loading and on error.
        if (account.getBank().getImage().equals("")) {
            Picasso.get().load(R.drawable.placeholder).into(image);
        } else {
            Picasso.get().load(s3 + "/photos/" + account.getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);
        }

        nombre.setText(account.getBank().getName());

        // The account-type label starts as the "correo" string and is replaced only for
        // "CORRIENTE" or "AHORRO".
        String a = getResources().getString(R.string.correo);

        if (account.getType().equals("CORRIENTE")) {
            a = getResources().getString(R.string.cuenta_corriente);
        } else if (account.getType().equals("AHORRO")) {
            a = getResources().getString(R.string.cuenta_ahorros);
        }

        cuenta.setText(a.toUpperCase() + ": " + account.getAccount());

        String b = getResources().getString(R.string.beneficiario);
        beneficiario.setText(b.toUpperCase() + ": " + account.getBeneficiario());

        id.setText("ID: " + account.getIdentification());

        TextView porcent = (TextView) sendRequest_dialog.findViewById(R.id.comision_porcent);
        // The label starts at 5% to match setProgress(5) below. The seek bar listener rewrites it
        // on each change.
        porcent.setText(getResources().getString(R.string.comision_porcent) + ": 5%");

        EditText inputAmount = (EditText) sendRequest_dialog.findViewById(R.id.amount_to_send);
        EditText outputAmount = (EditText) sendRequest_dialog.findViewById(R.id.amount_to_receive);
        SeekBar comision = (SeekBar) sendRequest_dialog.findViewById(R.id.porcent_bar);
        comision.setProgress(5);

        // Recomputes the unfocused amount from the focused one, so focus decides the direction.
        // From the receive side: 100 USDT plus 5% is 105 USD, and at rate 40 the pay side shows
        // 4200.00. From the pay side: 4200 / 40 = 105 USD, minus 5% is 99.75 USDT.
        Runnable runnable = () -> {

            // Runnables posted after the dialog has closed do nothing.
            if (sendRequest_dialog.isShowing()) {

                int porcent_comision = comision.getProgress();

                if (outputAmount.isFocused()) {

                    String val = outputAmount.getText().toString().trim();

                    if (!val.isEmpty() && !val.equals(".")) {

                        double usdt = Double.parseDouble(val);

                        // A TRX amount is first divided by the TRX factor to get USDT, so that the
                        // commission and fiat steps work in USDT/USD.
                        if(to_iso.getText().toString().equals("TRX")) {
                            usdt = usdt / usdt_to_trx;
                        }

                        double mas = (usdt * (double) porcent_comision / 100);
                        double val_usd = usdt + mas;

                        double val_ves = val_usd;

                        // Any currency text other than "USD" is treated as the user's fiat and
                        // multiplied by the rate.
                        if (!from_iso.getText().toString().equals("USD")) {
                            val_ves = val_usd * ves_to_usdt;
                        }

                        // Rounds half up to two decimals for display, from the double's decimal
                        // text.
                        inputAmount.setText(BigDecimal.valueOf(val_ves).setScale(2, RoundingMode.HALF_UP).toString());

                    } else {
                        inputAmount.setText("");
                    }

                } else if (inputAmount.isFocused()) {

                    String val = inputAmount.getText().toString().trim();

                    if (!val.isEmpty() && !val.equals(".")) {

                        double val_ves = Double.parseDouble(val);

                        double val_usd = val_ves;

                        if (!from_iso.getText().toString().equals("USD")) {
                            val_usd = val_ves / ves_to_usdt;
                        }

                        // Going from pay to receive, the commission is subtracted from the USD
                        // value. Going the other way, it is added on top of the receive amount.
                        double menos = (val_usd * (double) porcent_comision / 100);
                        double usdt = val_usd - menos;

                        if(to_iso.getText().toString().equals("TRX")) {
                            usdt = usdt * usdt_to_trx;
                        }

                        outputAmount.setText(BigDecimal.valueOf(usdt).setScale(2, RoundingMode.HALF_UP).toString());

                    } else {
                        outputAmount.setText("");
                    }
                }
            }
        };

        // Each watcher posts the runnable instead of calling it, so the recalculation runs after
        // the current text change has finished.
        inputAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                handler.post(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        outputAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                handler.post(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Moving the bar recomputes the amounts with the new percent and updates the label.
        comision.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                handler.post(runnable);

                porcent.setText(getResources().getString(R.string.comision_porcent) + ": " + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // Lets the receive side switch between USDT and TRX, then recomputes with the new unit.
        to_iso.setOnClickListener((View v) -> {
            
            List<String> list_moneda = new ArrayList<>();
            list_moneda.add("USDT");
            list_moneda.add("TRX");
            
            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_wallet))
                    .items(list_moneda)
                    .itemsCallback((MaterialDialog dialog, View itemView, int which, CharSequence text) -> {

                        to_iso.setText(text.toString());

                        handler.post(runnable);
                    })
                    .negativeText(R.string.action_close)
                    .show();
        });

        // The pay side offers "USD" plus the user's country code. The country code is left out
        // when it is itself "USD", which avoids a duplicate entry.
        from_iso.setOnClickListener((View v) -> {

            List<String> list_moneda = new ArrayList<>();
            list_moneda.add("USD");
            if(!usuario.getProfile().getCountry().getIso().equals("USD")) {
                list_moneda.add(usuario.getProfile().getCountry().getIso());
            }

            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_fiat))
                    .items(list_moneda)
                    .itemsCallback((MaterialDialog dialog, View itemView, int which, CharSequence text) -> {

                        from_iso.setText(text.toString());

                        handler.post(runnable);
                    })
                    .negativeText(R.string.action_close)
                    .show();
        });

        sendRequest_dialog.show();
    }
    
    /**
     * Withdrawal dialog: the user gives up USDT or TRX and receives fiat (USD or the country
     * currency), minus the seek-bar commission. A password is also required. Like the fund dialog,
     * it stays open until closed or until a create succeeds.
     */
    private void showSendWithdrawalRequestBox(String tipo, BankAccount account, double ves_to_usdt, double usdt_to_trx) {

        sendRequest_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.retirar))
                .customView(R.layout.content_withdrawal_request, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {

                    SeekBar comision = (SeekBar) sendRequest_dialog.findViewById(R.id.porcent_bar);

                    EditText inputAmount = (EditText) dialog.findViewById(R.id.amount_to_withdrawal);
                    EditText outputAmount = (EditText) dialog.findViewById(R.id.amount_to_receive);
                    TextView from_iso = (TextView) dialog.findViewById(R.id.from_iso);
                    TextView to_iso = (TextView) dialog.findViewById(R.id.to_iso);

                    String moneda_send = from_iso.getText().toString().trim().toUpperCase();
                    String moneda_receive = to_iso.getText().toString().trim().toUpperCase();

                    if (inputAmount.getText().toString().trim().isEmpty() || inputAmount.getText().toString().trim().equals(".")) {
                        inputAmount.setError(getResources().getString(R.string.error_field_required));
                    } else {

                        // Clears any earlier minimum error before the amounts are checked again.
                        outputAmount.setError(null);

                        double amount_to_send = Double.parseDouble(inputAmount.getText().toString().trim());

                        double amount_to_receive = Double.parseDouble(outputAmount.getText().toString().trim());

                        double amount_to_receive_usd = amount_to_receive;

                        // The minimum is checked on the received amount, in USD. Example:
                        // receiving 380 at rate 40 is 9.5 USD, so the error is shown and focus
                        // moves to the receive field.
                        if(!moneda_receive.equals("USD")){
                            amount_to_receive_usd = amount_to_receive / ves_to_usdt;
                        }

                        if (amount_to_receive_usd < 10) {
                            if(moneda_receive.equals("USD")) {
                                outputAmount.setError(getResources().getString(R.string.error_min_10_usd));
                            }else {
                                outputAmount.setError(getResources().getString(R.string.error_min) + " " + ves_to_usdt * 10 + " " + moneda_receive);
                            }
                            outputAmount.requestFocus();
                        } else {

                            // The password is checked only after the amount passes. An empty value
                            // marks the field and blocks sending.
                            EditText inputPass = (EditText) sendRequest_dialog.findViewById(R.id.password);
                            String password = inputPass.getText().toString().trim();

                            inputPass.setError(null);

                            if (password.isEmpty()) {
                                inputPass.setError(getResources().getString(R.string.error_field_required));
                                inputPass.requestFocus();
                            } else {
                                sendRequest(tipo, account, amount_to_send, moneda_send, amount_to_receive, moneda_receive, password, comision.getProgress());
                            }
                        }
                    }
                })
                .build();

        TextView from_iso = (TextView) sendRequest_dialog.findViewById(R.id.from_iso);
        TextView to_iso = (TextView) sendRequest_dialog.findViewById(R.id.to_iso);

        ImageView image = (ImageView) sendRequest_dialog.findViewById(R.id.image);
        TextView nombre = (TextView) sendRequest_dialog.findViewById(R.id.name);
        TextView cuenta = (TextView) sendRequest_dialog.findViewById(R.id.account);
        TextView beneficiario = (TextView) sendRequest_dialog.findViewById(R.id.beneficiario);
        TextView id = (TextView) sendRequest_dialog.findViewById(R.id.identification);

        from_iso.setText("USDT");
        // Defaults: giving "USDT" and receiving the user's country currency.
        to_iso.setText(usuario.getProfile().getCountry().getIso());

        if (account.getBank().getImage().equals("")) {
            Picasso.get().load(R.drawable.placeholder).into(image);
        } else {
            Picasso.get().load(s3 + "/photos/" + account.getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);
        }

        nombre.setText(account.getBank().getName());

        String a = getResources().getString(R.string.correo);

        if (account.getType().equals("CORRIENTE")) {
            a = getResources().getString(R.string.cuenta_corriente);
        } else if (account.getType().equals("AHORRO")) {
            a = getResources().getString(R.string.cuenta_ahorros);
        }

        cuenta.setText(a.toUpperCase() + ": " + account.getAccount());

        String b = getResources().getString(R.string.beneficiario);
        beneficiario.setText(b.toUpperCase() + ": " + account.getBeneficiario());

        id.setText("ID: " + account.getIdentification());

        TextView porcent = (TextView) sendRequest_dialog.findViewById(R.id.comision_porcent);
        porcent.setText(getResources().getString(R.string.comision_porcent) + ": 5%");

        EditText inputAmount = (EditText) sendRequest_dialog.findViewById(R.id.amount_to_withdrawal);
        EditText outputAmount = (EditText) sendRequest_dialog.findViewById(R.id.amount_to_receive);
        SeekBar comision = (SeekBar) sendRequest_dialog.findViewById(R.id.porcent_bar);
        comision.setProgress(5);

        // Mirrors the fund arithmetic with the sides swapped. From the receive side: 4000 at rate
        // 40 is 100 USD, and 5% more gives 105.00 USDT. From the give side: 105 USDT minus 5% is
        // 99.75, and × 40 gives 3990.00 in fiat.
        Runnable runnable = () -> {

            if (sendRequest_dialog.isShowing()) {

                int porcent_comision = comision.getProgress();

                if (outputAmount.isFocused()) {

                    String val = outputAmount.getText().toString().trim();

                    if (!val.isEmpty() && !val.equals(".")) {

                        double val_receive_usdt = Double.parseDouble(val);
                        double val_receive_usd = val_receive_usdt;

                        // Only a received currency other than "USD" is divided by the rate. A USD
                        // receive amount is used as is.
                        if(!to_iso.getText().toString().equals("USD")) {
                            val_receive_usd = val_receive_usdt / ves_to_usdt;
                        }

                        double mas = (val_receive_usd * (double) porcent_comision / 100);
                        double usd = val_receive_usd + mas;

                        double usdt = usd;

                        // A TRX amount is the USDT amount times the rate from wallet/convert/trx,
                        // which was requested for an amount of 1, as in the fund dialog.
                        if (from_iso.getText().toString().equals("TRX")) {
                            usdt = usdt * usdt_to_trx;
                        }

                        inputAmount.setText(BigDecimal.valueOf(usdt).setScale(2, RoundingMode.HALF_UP).toString());

                    } else {
                        inputAmount.setText("");
                    }

                } else if (inputAmount.isFocused()) {

                    String val = inputAmount.getText().toString().trim();

                    if (!val.isEmpty() && !val.equals(".")) {

                        double val_inputUsdt = Double.parseDouble(val);

                        // A TRX input is divided by the factor to get USDT before the commission
                        // is taken.
                        if(from_iso.getText().toString().equals("TRX")) {
                            val_inputUsdt = val_inputUsdt / usdt_to_trx;
                        }

                        double menos = (val_inputUsdt * (double) porcent_comision / 100);
                        double val_usd = val_inputUsdt - menos;

                        double val_ves = val_usd;

                        if (!to_iso.getText().toString().equals("USD")) {
                            val_ves = val_usd * ves_to_usdt;
                        }

                        outputAmount.setText(BigDecimal.valueOf(val_ves).setScale(2, RoundingMode.HALF_UP).toString());

                    } else {
                        outputAmount.setText("");
                    }

                }
            }
        };

        inputAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                handler.post(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        outputAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                handler.post(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        comision.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                handler.post(runnable);

                porcent.setText(getResources().getString(R.string.comision_porcent) + ": " + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Lets the giving side switch between USDT and TRX, then recomputes.
        from_iso.setOnClickListener((View v) -> {

            List<String> list_moneda = new ArrayList<>();
            list_moneda.add("USDT");
            list_moneda.add("TRX");

            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_fiat))
                    .items(list_moneda)
                    .itemsCallback((MaterialDialog dialog, View itemView, int which, CharSequence text) -> {

                        from_iso.setText(text.toString());

                        handler.post(runnable);
                    })
                    .negativeText(R.string.action_close)
                    .show();
        });

        // The receiving side offers "USD" plus the user's country code, using the same duplicate
        // check as the fund dialog.
        to_iso.setOnClickListener((View v) -> {

            List<String> list_moneda = new ArrayList<>();
            list_moneda.add("USD");
            if(!usuario.getProfile().getCountry().getIso().equals("USD")) {
                list_moneda.add(usuario.getProfile().getCountry().getIso());
            }

            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_wallet))
                    .items(list_moneda)
                    .itemsCallback((MaterialDialog dialog, View itemView, int which, CharSequence text) -> {

                        to_iso.setText(text.toString());

                        handler.post(runnable);
                    })
                    .negativeText(R.string.action_close)
                    .show();
        });

        EditText inputPass = (EditText) sendRequest_dialog.findViewById(R.id.password);
        ImageView show_pass_btn = (ImageView) sendRequest_dialog.findViewById(R.id.show_pass);

        // Toggles the password between masked and plain text by comparing the field's
        // transformation with the shared PasswordTransformationMethod instance.
        show_pass_btn.setOnClickListener((View v) -> {

            if (inputPass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                inputPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                inputPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        sendRequest_dialog.show();
    }

    /**
     * Creates a new indeterminate spinner with a transparent background that cannot be cancelled,
     * and stores it in progressDialog. Any exception is swallowed, so callers carry on without a
     * visible spinner.
     */
    public void showProgress(String message) {
        try {

            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();

        } catch (Exception ignored) {

        }

    }

    /**
     * Posts the final request with the account id, both amounts and currencies, the password and
     * the commission percent. On "OK" it switches the screen and session into the waiting state.
     */
    private void sendRequest(String tipo, BankAccount bankAccount, double amount_to_send, String moneda_send, double amount_to_receive, String moneda_receive, String pass, int porcent) {

        showProgress(getResources().getString(R.string.sending));

        String url = host + "cajeros/requests/create";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            // Dismissed first, so the spinner closes on every server reply, whether OK, an error
            // status or unparsable.
            progressDialog.dismiss();

            try {
                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = reader.getString(key);
                    map.put(key, value);
                }

                if("OK".equals(map.get("status"))){

                    sendRequest_dialog.dismiss();
                    // The new id is kept both in the field, for socket matching and cancel, and in
                    // the session, so a rebuilt view can restore it.
                    request_id = map.get("request_id");
                    session.setTransferRequestId(request_id);

                    loading_wrapper.setVisibility(View.VISIBLE);
                    historial_wrapper.setVisibility(View.GONE);

                    session.setWaitingForResponse(true);
                    // The start time is stored as local "yyyy-MM-dd HH:mm:ss" text. onCreateView
                    // reads it back through Utils.getDateObj to seed the clock.
                    session.setStartWaitingTime(getCurrentDate());

                    handler.postDelayed(runTimer, 1000);

                    // The history tab is refreshed through the application object only when that
                    // reference is set.
                    if(unomas.historialFragment != null) {
                        unomas.historialFragment.reload();
                    }

                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, (VolleyError error) -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("tipo", tipo);
                params.put("user_bank_account_id", bankAccount.getId());
                // Amounts are sent as String.valueOf(double), so 4200 goes out as "4200.0".
                params.put("amount_to_send", String.valueOf(amount_to_send));
                params.put("amount_to_receive", String.valueOf(amount_to_receive));
                params.put("moneda_send", moneda_send);
                params.put("moneda_receive", moneda_receive);
                params.put("pass", pass);
                // The commission percent goes out as an integer, for example "5".
                params.put("porcent", String.valueOf(porcent));

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );

        queue.add(postRequest);
    }
    
    /**
     * Formats the current moment in the device's default time zone, the form in which the session
     * stores the start of the wait.
     */
    private String getCurrentDate(){
        
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date());
    }
    
    /**
     * Asks for confirmation. Only the positive button calls cancelRequest.
     */
    private void cancelRequestBox() {

        new MaterialDialog.Builder(activity)
                .title(R.string.confirm_cancelation)
                .content(R.string.confirm_cancel_request)
                .positiveText(R.string.confirm)
                .onPositive((MaterialDialog dialog, DialogAction which) -> cancelRequest())
                .negativeText(R.string.cancel)
                .show();
    }
    
    /**
     * Posts the pending id to cajeros/requests/cancel. On "OK" it clears the id in the field and
     * the session, restores the history panel, clears the waiting flag (which ends the timer loop)
     * and refreshes the history tab.
     */
    private void cancelRequest() {

        showProgress(getResources().getString(R.string.canceling));

        String url = host + "cajeros/requests/cancel";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            
            try {
                progressDialog.dismiss();

                JSONObject reader = new JSONObject(response);
                Iterator iter = reader.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = reader.getString(key);
                    map.put(key, value);
                }

                if("OK".equals(map.get("status"))){

                    request_id = "";
                    session.setTransferRequestId(request_id);

                    loading_wrapper.setVisibility(View.GONE);
                    historial_wrapper.setVisibility(View.VISIBLE);
    
                    session.setWaitingForResponse(false);

                    if(unomas.historialFragment != null) {
                        unomas.historialFragment.reload();
                    }

                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.canceled), Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
            
        }, (VolleyError error) -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                
                params.put("token", usuario.getAuthToken());
                // The field's value is read when Volley builds the request body, which happens
                // after this method returns.
                params.put("request_id", request_id);
                
                return params;
            }
        };
    
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f)
        );
    
        queue.add(postRequest);
    }
    
    /**
     * Pager adapter backed by two parallel lists: the fragment and the title at the same index
     * make one tab. Tabs must be added before setAdapter, as setupViewPager does.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        
        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        
        @Override
        public Fragment getItem(int position) {
            // Returns the fragment instance added earlier; no new fragment is created here.
            return mFragmentList.get(position);
        }
        
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        
        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    
    /**
     * Lists the verified accounts in the picker. Tapping a row starts the rate requests for that
     * account with the dialog's flow letter, then closes the picker.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        
        private ArrayList<BankAccount> listData;
        
        private LayoutInflater layoutInflater;
        
        private String tipo;
        
        /**
         * The inflater comes from the context passed in, which is the application context at the
         * one place this adapter is created.
         */
        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData, String tipo) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
            this.tipo = tipo;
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
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // gets its holder back from that tag.
            BankAccountsListAdapter.ViewHolder holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new BankAccountsListAdapter.ViewHolder();

                holder.item = view.findViewById(R.id.item);
                holder.image = view.findViewById(R.id.image);
                holder.name = view.findViewById(R.id.name);
                holder.account = view.findViewById(R.id.account);
                holder.beneficiario = view.findViewById(R.id.beneficiario);
                holder.identification = view.findViewById(R.id.identification);

                view.setTag(holder);
            } else {
                holder = (BankAccountsListAdapter.ViewHolder) view.getTag();
            }

            // The holder's account is reset on every bind, so a recycled row acts on the account
            // it currently shows.
            holder.bank = this.listData.get(position);

            if (this.listData.get(position).getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(s3 + "/photos/" + this.listData.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            }

            holder.name.setText(this.listData.get(position).getBank().getName());

            String a = getResources().getString(R.string.correo);

            if (this.listData.get(position).getType().equals("CORRIENTE")) {
                a = getResources().getString(R.string.cuenta_corriente);
            } else if (this.listData.get(position).getType().equals("AHORRO")) {
                a = getResources().getString(R.string.cuenta_ahorros);
            }

            holder.account.setText(a.toUpperCase() + ": " + this.listData.get(position).getAccount());

            String b = getResources().getString(R.string.beneficiario);

            holder.beneficiario.setText(b.toUpperCase() + ": " + this.listData.get(position).getBeneficiario());

            holder.identification.setText("ID: " + this.listData.get(position).getIdentification());

            // The holder is also attached to the clickable item, so the click listener reads the
            // account bound at click time from the view itself.
            holder.item.setTag(holder);

            holder.item.setOnClickListener((View v) -> {
                BankAccountsListAdapter.ViewHolder targetHolder = (BankAccountsListAdapter.ViewHolder) v.getTag();

                // The next dialog appears only after both rate requests succeed. The picker is
                // dismissed right away, so a failed rate request leaves a toast and no dialog.
                loadCurrentCurrency(tipo, targetHolder.bank);

                bank_account_dialog.dismiss();

            });

            return view;
        }

        /**
         * Caches the row's views and the BankAccount currently bound to it.
         */
        class ViewHolder {

            BankAccount bank;
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;

        }
    }
}
