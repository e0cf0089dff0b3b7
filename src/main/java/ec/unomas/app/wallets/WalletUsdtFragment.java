/*
 * Runs a wallet screen for USDT and TRX. It shows balances fetched from the server and shows the
 * user's own address as text and as a QR code. Every outgoing transfer goes through a chain of
 * dialogs that ends in a form POST. Sends to another app user, a friend, one of the user's
 * businesses or a looked-up hash pass through an amount box and a password confirmation to the
 * wallet/send endpoint, while sends to an external address post straight to a per-currency
 * transfer endpoint. The cached balances saldo_usdt and saldo_trx, refreshed by the loadAmount
 * runnable, gate most amount boxes. Friends and businesses load when the view is made, and the
 * selector dialogs either show them at once or wait for the loaders to fill them.
 */
package ec.unomas.app.wallets;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.qr.CodeScannerActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletUsdtFragment extends Fragment {

    /**
     * Application object. onCreateView stores this fragment in its walletUsdtFragment field, and
     * each successful send calls reload on its transactionsUsdtFragment when one is set.
     */
    private UNOMAS unomas;
    /**
     * Dialogs are kept as fields so later callbacks can reach them. Transfer and confirm dialogs
     * are dismissed by the response handler of their request, and phoneSearchDialog by a
     * successful search. The two selector dialogs start as null so loadFriends and loadBusiness
     * can tell whether a selector was ever opened before touching its views.
     */
    private MaterialDialog tronTransferDialog, usdtTransferDialog, phoneSearchDialog, confirmTransactionDialog, friends_dialog = null, business_dialog = null;
    SessionManager session;
    /**
     * Balance labels; the loadAmount runnable resets them to zero text and then fills them from
     * the server reply.
     */
    private TextView amount_usdt, amount_trx;
    /**
     * Last balances parsed from the server. They start at 0.0, so until the first balance reply
     * arrives any positive amount fails the local funds checks in the amount boxes.
     */
    private Double saldo_usdt = 0.0, saldo_trx = 0.0;
    private FragmentManager fm;
    /**
     * host is the API base URL, and each endpoint path is appended to it. _biz_id holds the id of
     * the user or business whose payment box was last opened, and it stays set until the scan menu
     * item clears it.
     */
    private String host, _biz_id = "";
    /**
     * Base for remote images; avatars are loaded under /avatars/ and business logos under
     * /companies/.
     */
    private String imageBaseUrl;
    private FragmentActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Adapters are rebuilt each time a selector is shown or filled by its loader, so they always
     * wrap the current list instance.
     */
    private BusinessListAdapter adapterBusiness;
    private FriendsListAdapter adapterFriends;
    /**
     * List the friends adapter displays; filterFriends and the selector clear and refill it from
     * amigos_bkp, so its content tracks the text typed in the name field.
     */
    private List<Friend> amigos = new ArrayList<>();
    private List<Friend> amigos_bkp = new ArrayList<>();//arreglo para los filtros
    /**
     * Filled by loadBusiness and handed directly to the business adapter, with no filtered copy.
     */
    private List<Business> businesses = new ArrayList<>();
    /**
     * Set only after a successful load, so the selectors can bind their lists immediately instead
     * of showing the progress bar.
     */
    private boolean friends_loaded = false, business_loaded = false;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that built
     * the fragment; used for immediate and delayed balance refreshes.
     */
    private Handler handler = new Handler();
    /**
     * Signed-in user. Only the auth token and the uhash are filled from the session; the token
     * goes into every request body in this file.
     */
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retorno = inflater.inflate(R.layout.fragment_wallet_usdt, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Lets code holding the application object reach this fragment; onDestroy clears the field
        // only while it still points here.
        unomas.walletUsdtFragment = this;

        activity = getActivity();
        fm = getChildFragmentManager();

        //Session
        session = new SessionManager(activity.getApplicationContext());
        // The session map supplies the token used as the "token" parameter of every request and
        // the user's receiving address.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setUhash(user.get("uhash"));

        FloatingActionButton add_money_btn = (FloatingActionButton) retorno.findViewById(R.id.add_money_btn);
        // The floating button opens the box showing the user's own address and its QR code.
        add_money_btn.setOnClickListener(v -> showUSDTWalletBox());

        amount_usdt = (TextView) retorno.findViewById(R.id.usdt);
        // Tapping the USDT balance posts the refresh with no delay, which fetches both balances
        // again.
        amount_usdt.setOnClickListener(v -> {
            handler.post(loadAmount);
        });
        amount_trx = (TextView) retorno.findViewById(R.id.trx);

        imageBaseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        // First balance fetch; the 100 ms delay runs it after the view is returned.
        handler.postDelayed(loadAmount, 100);

        // Only an empty address triggers loadUhash, which stores the server's value in both
        // usuario and the session so later views skip this request.
        if (usuario.getProfile().getUhash().isEmpty()) {
            loadUhash();
        }
        loadFriends();
        loadBusiness();
        // Needed for the fragment to take part in the options menu, so onPrepareOptionsMenu and
        // onOptionsItemSelected are called.
        this.setHasOptionsMenu(true);
        return retorno;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance that already registered itself from being
        // unregistered by an older one being destroyed.
        if (unomas != null && unomas.walletUsdtFragment == this) unomas.walletUsdtFragment = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem add = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirse_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send_money = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem direcciones = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem listeners = menu.findItem(R.id.action_listeners);
        MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem add_album = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);

        menu.findItem(R.id.action_advanced_search).setVisible(false);

        add_album.setVisible(false);
        add_listening.setVisible(false);
        listeners.setVisible(false);
        files.setVisible(false);

        add_client.setVisible(false);
        follow.setVisible(false);
        direcciones.setVisible(false);

        scann.setVisible(false);
        send_money.setVisible(false);
        suscribirse_negocio.setVisible(false);
        datos_cliente.setVisible(false);

        search.setVisible(false);
        add.setVisible(false);
        add_friend.setVisible(false);
        edit_profile.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);

        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);

        send_money.setVisible(true);
        scann.setVisible(true);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(true);
    }

    /**
     * Handles the three items left visible: scan starts the code scanner, send opens the transfer
     * options, and the explorer item opens the user's address page. It always ends by returning
     * the superclass result rather than true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_scann) {
            // The payment id is cleared before scanning, so the payment box of an earlier scan
            // does not keep a new one from opening.
            _biz_id = "";
            Bundle bundle = new Bundle();
            Intent i = new Intent(activity.getApplicationContext(), CodeScannerActivity.class);
            // The extra names this fragment so the scanner activity can tell which screen started
            // it.
            bundle.putString("activity", "WalletUsdtFragment");
            i.putExtras(bundle);
            startActivity(i);

        } else if (id == R.id.action_send) {
            this.showWithdrawalOptions();
        } else if (id == R.id.action_tron) {
            // The page address is built from the profile's uhash, so it shows the transfers of
            // whatever address the session or loadUhash supplied.
            String url = "https://tronscan.org/#/address/"+usuario.getProfile().getUhash()+"/transfers";

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            // Opens the page in a Custom Tab on top of the current activity rather than in a view
            // of this fragment.
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers five transfer kinds: to a user found by phone or name, to a friend, to one of the
     * user's businesses, and to an external USDT or TRX address. The callback compares the clicked
     * text with the same string resources, so the branch depends on the text and not the position;
     * two resources with identical text would both go to the first matching branch.
     */
    private void showWithdrawalOptions() {
        List<String> m = new ArrayList<>();
        m.add(getResources().getString(R.string.transfer_user));
        m.add(getResources().getString(R.string.friend_transfer));
        m.add(getResources().getString(R.string.business_transfer));
        m.add(getResources().getString(R.string.transfer_usdt_wallet));
        m.add(getResources().getString(R.string.transfer_trx_wallet));
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.transfer))
                .items(m)
                .itemsCallback((dialog1, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.transfer_user))){
                        showPhoneSearchBox();
                    }else if(text.equals(getResources().getString(R.string.friend_transfer))){
                        showFriendSelectorBox();
                    }else if(text.equals(getResources().getString(R.string.business_transfer))){
                        showBusinessSelectorBox();
                    } else if(text.equals(getResources().getString(R.string.transfer_usdt_wallet))){
                        showUsdtTransferBox();
                    } else if(text.equals(getResources().getString(R.string.transfer_trx_wallet))){
                        showTrxTransferBox();
                    }
                }).negativeText(R.string.close).show();
    }

    /**
     * Shares its name with the runnable field; the argument is that field, so this schedules one
     * balance fetch 100 ms later.
     */
    public void loadAmount(){
        handler.postDelayed(loadAmount, 100);
    }

    /**
     * Asks the server for the user's receiving address with the token and type "user". On status
     * OK the address is written to usuario and to the session; any other status shows the server's
     * error text.
     */
    private void loadUhash(){
        String url = host + "wallet/uhash";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                try {
                    JSONObject json = new JSONObject(response);
                    // Flattens the reply into string pairs with getString, which turns numbers and
                    // nested objects into their text; every reply handler below uses the same
                    // pattern, and nested objects are parsed again from that text.
                    Iterator keys = json.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, json.getString(key));
                    }
                    // Putting the literal first makes a reply without a status field fall into the
                    // error branch instead of throwing.
                    if ("OK".equals(map.get("status"))) {
                        usuario.getProfile().setUhash(map.get("uhash"));
                        session.updateUhash(map.get("uhash"));
                    } else {
                        Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                // Skips the toast when the fragment is no longer attached, since getResources
                // would need an attached activity.
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                return params;
            }
        };
        // With a zero retry count Volley sends the request only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Shows the user's own address as text and as a QR code, and the positive button copies it to
     * the clipboard under the label "Wallet".
     */
    private void showUSDTWalletBox(){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.usdt_wallet_transfer)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .onPositive((dialog1, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Wallet", usuario.getProfile().getUhash());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                })
                .build();
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        hash.setText(usuario.getProfile().getUhash());

        ImageView qr_code = (ImageView) dialog.findViewById(R.id.qr_code);
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The QR side is three quarters of the smaller screen side, using integer math: a 1080 by
        // 2340 display gives 1080 * 3 / 4 = 810 pixels.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;
        // Encodes the address as plain text with no extra data.
        QRGEncoder qrgEncoder = new QRGEncoder(usuario.getProfile().getUhash(), null, QRGContents.Type.TEXT, smallerDimension);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qr_code.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }

    /**
     * Collects an external address, an amount and the password for a USDT send. autoDismiss is off
     * so the box stays open while field errors are shown and while the request runs;
     * sendUsdt2Wallet dismisses it through usdtTransferDialog on status OK, and the close button
     * dismisses it explicitly.
     */
    private void showUsdtTransferBox(){
        usdtTransferDialog = new MaterialDialog.Builder(activity)//recibir texto por medio de ventana
                .title(R.string.transfer_usdt)
                .customView(R.layout.content_usdt_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog12, which) -> {
                    EditText hash_txt = (EditText) dialog12.findViewById(R.id.usdt_address);
                    EditText amount_txt = (EditText) dialog12.findViewById(R.id.amount);
                    EditText password_txt = (EditText) dialog12.findViewById(R.id.password);
                    String uhash = hash_txt.getText().toString();
                    String password = password_txt.getText().toString();
                    // Fields are checked in order (address, amount, password), and only the first
                    // empty one gets an error on each press.
                    if (uhash.isEmpty()) {
                        hash_txt.setError(getString(R.string.error_field_required));
                    } else if(amount_txt.getText().toString().isEmpty()){
                        amount_txt.setError(getString(R.string.error_field_required));
                    } else if(password.isEmpty()){
                        password_txt.setError(getString(R.string.error_field_required));
                    } else {
                        Double cantidad = HelperUtil.typedAmount(activity, amount_txt);
                        // A null amount makes the handler return, leaving the dialog unchanged for
                        // another try.
                        if (cantidad == null) return;
                        // Any address whose length is not exactly 34 characters is rejected before
                        // a request is made; a 33-character entry shows the invalid-address error.
                        if(uhash.length() != 34){
                            hash_txt.setError(getString(R.string.invalid_usdt_address));
                        } else {
                            // No local balance comparison is made on this path, so a refusal can
                            // only come back as the server's error text.
                            sendUsdt2Wallet(uhash, cantidad, password);
                        }
                    }
                })
                .build();

        EditText password = (EditText) usdtTransferDialog.findViewById(R.id.password) ;
        ImageView show_pass = (ImageView) usdtTransferDialog.findViewById(R.id.show_pass);
        // Toggles the password field between masked and plain text by comparing its transformation
        // method with the shared password masking instance.
        show_pass.setOnClickListener(v -> {
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()) ) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        usdtTransferDialog.show();
    }

    /**
     * Same flow as the USDT box, aimed at the TRX transfer endpoint, with one extra step: the
     * amount must not exceed the cached TRX balance.
     */
    private void showTrxTransferBox(){
        tronTransferDialog = new MaterialDialog.Builder(activity)//recibir texto por medio de ventana
                .title(R.string.transfer_tron)
                .customView(R.layout.content_tron_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog12, which) -> {
                    EditText hash_txt = (EditText) dialog12.findViewById(R.id.tron_address);
                    EditText amount_txt = (EditText) dialog12.findViewById(R.id.amount);
                    EditText password_txt = (EditText) dialog12.findViewById(R.id.password);
                    String uhash = hash_txt.getText().toString();
                    String password = password_txt.getText().toString();
                    if (uhash.isEmpty()) {
                        hash_txt.setError(getString(R.string.error_field_required));
                    } else if(amount_txt.getText().toString().isEmpty()){
                        amount_txt.setError(getString(R.string.error_field_required));
                    } else if(password.isEmpty()){
                        password_txt.setError(getString(R.string.error_field_required));
                    } else {
                        Double cantidad = HelperUtil.typedAmount(activity, amount_txt);
                        if (cantidad == null) return;
                        if(uhash.length() != 34){
                            hash_txt.setError(getString(R.string.invalid_trx_address));
                        } else {
                            // Equal amounts pass: with saldo_trx at 3.0, an amount of 3.0 is sent,
                            // while 3.5 puts the no-funds error on the amount field.
                            if(saldo_trx >= cantidad){
                                sendTron2Wallet(uhash, cantidad, password);
                            } else {
                                amount_txt.setError(getString(R.string.no_fund_to_send));
                            }
                        }
                    }
                })
                .build();

        EditText password = (EditText) tronTransferDialog.findViewById(R.id.password) ;
        ImageView show_pass = (ImageView) tronTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()) ) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        tronTransferDialog.show();
    }

    /**
     * Posts a TRX transfer with token, type "user", destination hash, amount and password, under a
     * progress dialog that both callbacks dismiss first. On status OK it refreshes the balance
     * after 2000 ms, reloads the transactions page when registered and closes the transfer box;
     * any other status shows the server's error and leaves the box open for correction.
     */
    private void sendTron2Wallet(String hash, Double amount, String password){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/tron/transfer";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                // The delayed refresh gives the server time to reflect the send before balances
                // are read again.
                if ("OK".equals(map.get("status"))) {
                    handler.postDelayed(loadAmount, 2000);
                    if(unomas.transactionsUsdtFragment != null) unomas.transactionsUsdtFragment.reload();
                    tronTransferDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("hash", hash);
                // String.valueOf on a Double always includes a decimal part: 2 becomes "2.0" and
                // 1.5 becomes "1.5".
                params.put("amount", String.valueOf(amount));
                params.put("password", password);

                return params;
            }
        };
        // No retries, so a transfer request is posted once even if it times out.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Posts a USDT transfer to its own endpoint with the same parameters and the same success and
     * failure handling as sendTron2Wallet, closing usdtTransferDialog on status OK.
     */
    private void sendUsdt2Wallet(String hash, Double amount, String password){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/usdt/transfer";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    handler.postDelayed(loadAmount, 2000);
                    if(unomas.transactionsUsdtFragment != null) unomas.transactionsUsdtFragment.reload();
                    usdtTransferDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("hash", hash);
                params.put("amount", String.valueOf(amount));
                params.put("password", password);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Opens the friend list with a name filter. If the friends have loaded, amigos is refilled
     * from the full copy before binding, which resets any filter left from an earlier opening;
     * otherwise the list stays hidden behind the progress bar until loadFriends binds it.
     */
    public void showFriendSelectorBox(){
        friends_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.send_money_to))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();

        ProgressBar progressBar = (ProgressBar) friends_dialog.findViewById(R.id.loading_progress);

        EditText name = (EditText) friends_dialog.findViewById(R.id.name);
        // Each change of the name text re-filters amigos and notifies the adapter.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String nombre = String.valueOf(s);
                filterFriends(nombre);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        ListView list_friends = (ListView) friends_dialog.findViewById(R.id.list_friends);
        if(friends_loaded){
            amigos.clear();
            amigos.addAll(amigos_bkp);
            adapterFriends = new FriendsListAdapter(activity, amigos);
            list_friends.setAdapter(adapterFriends);
        } else {
            // The list is hidden so only the progress bar shows; loadFriends reverses both when
            // its reply arrives while this dialog is showing.
            progressBar.setVisibility(View.VISIBLE);
            list_friends.setVisibility(View.GONE);
        }
        friends_dialog.show();
    }

    /**
     * Opens the user's businesses. When they are loaded the list binds businesses directly;
     * otherwise it waits behind the progress bar until loadBusiness fills it. There is no filter
     * on this list.
     */
    private void showBusinessSelectorBox(){
        business_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.send_money_to_my_business))
                .customView(R.layout.content_businesses, true)
                .negativeText(R.string.close)
                .build();
        ProgressBar progressBar = (ProgressBar) business_dialog.findViewById(R.id.loading_progress);
        ListView list_businesses = (ListView) business_dialog.findViewById(R.id.list_businesses);
        if(business_loaded){
            adapterBusiness = new BusinessListAdapter(activity, businesses);
            list_businesses.setAdapter(adapterBusiness);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            list_businesses.setVisibility(View.GONE);
        }
        business_dialog.show();
    }

    /**
     * Asks for a phone number or user name. autoDismiss is off, so an empty entry only shows a
     * toast and the box stays; searchPhoneNumber dismisses it after a successful search.
     */
    private void showPhoneSearchBox(){
        phoneSearchDialog = new MaterialDialog.Builder(activity)//recibir texto por medio de ventana
                .title(getResources().getString(R.string.transfer_money))
                .content(R.string.input_phone_or_username)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.username, R.string.empty, (dialog, input) -> {
                    if(!input.toString().trim().isEmpty()){
                        // The trimmed text is sent, so " 0991 " is searched as "0991".
                        searchPhoneNumber(input.toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Looks up a user by the typed phone or name. On status OK it builds a User from the nested
     * "user" object, closes the search box and opens the transfer box for that user.
     */
    private void searchPhoneNumber(String phone){
        showProgress(getResources().getString(R.string.searching));
        String url = host + "wallet/phone/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    // The nested user object arrives as text after the flattening above and is
                    // parsed again here.
                    JSONObject u = new JSONObject(map.get("user"));
                    Iterator usuario_keys = u.keys();
                    Map<String, String> map2 = new HashMap<>();
                    while (usuario_keys.hasNext()) {
                        String key = (String) usuario_keys.next();
                        map2.put(key, u.getString(key));
                    }
                    User user = new User();
                    user.setId(map2.get("id"));
                    user.setFirstName(map2.get("first_name"));
                    user.setLastName(map2.get("last_name"));

                    Profile profile = new Profile();
                    profile.setAvatar(map2.get("avatar"));
                    profile.setGender(map2.get("gender"));
                    // The phone shown in the transfer box is the text the user typed, not a value
                    // from the reply.
                    profile.setPhone(phone);

                    Country country = new Country();
                    country.setId(map2.get("country_id"));
                    profile.setCountry(country);

                    user.setProfile(profile);

                    phoneSearchDialog.dismiss();
                    showTransfer2UserBox(user);
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);

                return params;
            }
        };
        // Uses Volley's default timeout with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
        queue.add(request);
    }

    /**
     * Lets the user pick USDT or TRX and an amount for the found user. The amount is checked
     * against the cached balance of the chosen currency; on success the password confirmation
     * opens and this box closes, otherwise a toast shows the balance in parentheses.
     */
    private void showTransfer2UserBox(User user){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.amount_to_transfer))
                .customView(R.layout.content_transfer_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog1, which) -> {
                    EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                    TextView moneda_t = (TextView) dialog1.findViewById(R.id.moneda);
                    String moneda = moneda_t.getText().toString().trim();
                    Double amount = HelperUtil.typedAmount(activity, cantidad);
                    if (amount == null) return;
                    double saldo = 0.0;
                    // A currency text other than USDT or TRX leaves the balance at 0.0, so any
                    // positive amount is refused.
                    if(moneda.equals("USDT")) {
                        saldo = saldo_usdt;
                    } else if(moneda.equals("TRX")){
                        saldo = saldo_trx;
                    }
                    // With TRX chosen, saldo_trx at 3.0 and an amount of 4, the check fails and
                    // the toast ends in "(3.0)".
                    if(saldo >= amount){
                        confirmUserTransaction(user,amount, moneda);
                        dialog1.dismiss();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send)+" ("+saldo+")", Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .build();

        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
        TextView name = (TextView) dialog.findViewById(R.id.name);
        TextView phone = (TextView) dialog.findViewById(R.id.phone);

        TextView moneda = (TextView) dialog.findViewById(R.id.moneda);
        EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);

        // A non-empty avatar loads from the server with a placeholder for loading and errors;
        // otherwise gender "m" picks the male default and any other value the female one.
        if (user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            Picasso.get().load(imageBaseUrl + "/avatars/"+user.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(avatar);
        } else {
            if(user.getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());

        // USDT is the default currency; tapping the label opens a picker whose choice replaces the
        // label text read by the positive button.
        moneda.setText("USDT");
        moneda.setOnClickListener(v -> {
            List<String> m = new ArrayList<>();
            m.add("USDT");
            m.add("TRX");
            MaterialDialog dialog1 = new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_wallet))
                    .items(m)
                    .itemsCallback((dialog11, view, which, text) -> {
                        moneda.setText(text.toString());
                    }).negativeText(R.string.action_close).show();
        });

        dialog.show();
        // Focus goes to the amount field once the dialog is on screen.
        cantidad.requestFocus();
    }

    /**
     * Looks up the owner of a hash on the server. A reply with type "biz" opens the business
     * payment box; any other type is treated as a user and opens the user payment box. The reply
     * handler returns early when the fragment is detached.
     */
    public void searchHash(String uhash){
        String url = host + "wallet/hash/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (getActivity() == null) return;
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    // Only the exact value "biz" selects the business branch.
                    if (map.get("type").equals("biz")){
                        JSONObject u = new JSONObject(map.get("business"));
                        Iterator business_keys = u.keys();
                        Map<String, String> map2 = new HashMap<>();
                        while (business_keys.hasNext()) {
                            String key = (String) business_keys.next();
                            map2.put(key, u.getString(key));
                        }
                        // Only id, logo, name, ruc and country are copied from the reply, which is
                        // all the payment box needs.
                        Business business = new Business();
                        business.setId(map2.get("id"));
                        business.setLogo(map2.get("logo"));
                        business.setName(map2.get("name"));
                        business.setRuc(map2.get("ruc"));

                        Country country = new Country();
                        country.setId(map2.get("country_id"));
                        business.setCountry(country);

                        showPaymentBox(business);
                    } else {
                        JSONObject u = new JSONObject(map.get("user"));
                        Iterator usuario_keys = u.keys();
                        Map<String, String> map2 = new HashMap<>();
                        while (usuario_keys.hasNext()) {
                            String key = (String) usuario_keys.next();
                            map2.put(key, u.getString(key));
                        }
                        User user = new User();
                        user.setId(map2.get("id"));
                        user.setFirstName(map2.get("first_name"));
                        user.setLastName(map2.get("last_name"));
                        user.setEmail(map2.get("email"));

                        Profile profile = new Profile();
                        profile.setAvatar(map2.get("avatar"));
                        profile.setGender(map2.get("gender"));

                        Country country = new Country();
                        country.setId(map2.get("country_id"));
                        profile.setCountry(country);

                        user.setProfile(profile);

                        showUserPaymentBox(user);
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("hash", uhash);

                return params;
            }
        };
        // Sent once, with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    private void showUserPaymentBox(User user){
        // A payment box opens only while _biz_id is empty, and the id is stored before the box is
        // shown. Each scan clears it again.
        if(_biz_id.equals("")){
            _biz_id = user.getId();
            // Collects a USDT amount for a user found by hash. The amount must not exceed the USDT
            // balance, and the TRX balance must be at least 5.0; only then does the password
            // confirmation open and this box close.
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive((dialog1, which) -> {
                        EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                        Double amount = HelperUtil.typedAmount(activity, cantidad);
                        if (amount == null) return;
                        if(saldo_usdt >= amount){
                            // With saldo_usdt at 20, saldo_trx at 3 and an amount of 10, the USDT
                            // check passes but this check fails and the TRX toast is shown.
                            if(saldo_trx >= 5.0){
                                confirmUserTransaction(user,amount,"USDT");
                                dialog1.dismiss();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.debe_tener_almenos_5_trx), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);
            // The avatar is loaded whatever its value, with the placeholder used while loading and
            // on error.
            Picasso.get().load(imageBaseUrl + "/avatars/"+user.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(logo);
            name.setText(user.getFullname());
            // The field named ruc shows the user's email in this box.
            ruc.setText(user.getEmail());
            dialog.show();
        }
    }

    /**
     * Asks for the password before a send to a user. The dialog cannot be cancelled by outside
     * taps or back and does not close on its own; it is stored in confirmTransactionDialog so
     * sendMoney2User can dismiss it on status OK, and a failed send leaves it open for another
     * password.
     */
    private void confirmUserTransaction(User user, double amount, String moneda){
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by)+ " "+amount+" "+moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which) -> {
                    EditText editText = (EditText) dialog1.findViewById(R.id.password);
                    if(!editText.getText().toString().trim().isEmpty()){
                        // The password is trimmed before it is sent.
                        sendMoney2User(user,amount,moneda, editText.getText().toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .build();
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password) ;
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            if( password.getTransformationMethod().equals( PasswordTransformationMethod.getInstance() ) ) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts a send to another user to wallet/send with the profile's getHash value as "from", type
     * "user", the user's id as "to", the amount, the currency and the password. On status OK it
     * refreshes the balance after 100 ms, reloads the transactions page when registered and closes
     * the confirmation.
     */
    private void sendMoney2User(User user, double amount, String moneda, String password){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    handler.postDelayed(loadAmount, 100);
                    if(unomas.transactionsUsdtFragment != null) unomas.transactionsUsdtFragment.reload();
                    confirmTransactionDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", "user");
                params.put("to", user.getId());
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Collects a USDT amount for a business found by hash. Only the USDT balance is checked here,
     * with no TRX minimum; on success the business confirmation opens and this box closes.
     */
    private void showPaymentBox(Business business){
        if(_biz_id.equals("")){
            _biz_id = business.getId();
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive((dialog1, which) -> {
                        EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                        Double amount = HelperUtil.typedAmount(activity, cantidad);
                        if (amount == null) return;
                            if(saldo_usdt >= amount){
                                confirmBizTransaction(business,amount, "USDT");
                                dialog1.dismiss();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                            }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);

            // Business logos are loaded from the /companies/ path, unlike user avatars.
            Picasso.get().load(imageBaseUrl + "/companies/"+business.getLogo()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(logo);
            name.setText(business.getName());
            ruc.setText(business.getRuc());

            dialog.show();
        }
    }

    /**
     * Asks for the password before a send to a business, with the same non-cancelable, stay-open
     * behavior as the user confirmation and the same shared confirmTransactionDialog field.
     */
    private void confirmBizTransaction(Business business, double amount, String moneda){
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by)+ " "+amount+ " "+moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which) -> {
                    EditText editText = (EditText) dialog1.findViewById(R.id.password);
                    if(!editText.getText().toString().trim().isEmpty()){
                        // sendMoney2Biz takes the password before the currency, the reverse of the
                        // other send methods, so the argument order here matters.
                        sendMoney2Biz(business,amount, editText.getText().toString().trim(), moneda);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .build();
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password) ;
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            if( password.getTransformationMethod().equals( PasswordTransformationMethod.getInstance() ) ) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts a send to a business to wallet/send with type "biz" and the business id as "to". After
     * status OK the balance is refreshed after 2000 ms rather than 100 ms, and the confirmation
     * closes.
     */
    private void sendMoney2Biz(Business biz, double amount, String password, String moneda){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    handler.postDelayed(loadAmount, 2000);
                    if(unomas.transactionsUsdtFragment != null) unomas.transactionsUsdtFragment.reload();
                    confirmTransactionDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", "biz");
                params.put("to", biz.getId());
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Builds a new progress dialog on each call and replaces the field, so the response handlers
     * dismiss the one shown last. It cannot be cancelled by back or outside taps, so it stays
     * until a response or error handler dismisses it.
     */
    public void showProgress(String msg){
        try {
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            // The transparent window background leaves only the dialog style's own content
            // visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e){

        }
    }

    /**
     * Loads the friend list, each time the page's view is made, into amigos_bkp, the full
     * unfiltered copy. amigos is the list the adapter shows, and the filter rebuilds it.
     */
    private void loadFriends(){
        String url = host + "friends";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        // Sent once with the token only; the reply holds a "friends" array whose entries each
        // carry a nested "user" object.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Drops the reply when the fragment is detached, before any view or resource is
                // touched.
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator keys = json.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, json.getString(key));
                    }
                    // Unlike the other handlers, a missing status throws here; the
                    // NullPointerException is caught below and shows the connection error.
                    if (map.get("status").equals("OK")) {

                        JSONArray friends = new JSONArray(map.get("friends"));
                        // Clearing first means a repeated load replaces the list instead of
                        // appending duplicates.
                        amigos_bkp.clear();

                        for (int i = 0; i < friends.length(); i++) {

                            JSONObject f = friends.getJSONObject(i);
                            Iterator it = f.keys();
                            Map<String, String> map2 = new HashMap<>();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                map2.put(key, f.getString(key));
                            }

                            Friend temp = new Friend();
                            temp.setId(map2.get("id"));
                            temp.setUserId(map2.get("user_id"));
                            temp.setEstado(map2.get("estado"));

                            // Each friend's nested user text is parsed again to read name, email,
                            // avatar, phone, gender, rank and profession.
                            JSONObject u = new JSONObject(map2.get("user"));
                            Iterator usuario_keys = u.keys();
                            Map<String, String> map3 = new HashMap<>();
                            while (usuario_keys.hasNext()) {
                                String key = (String) usuario_keys.next();
                                map3.put(key, u.getString(key));
                            }

                            User user = new User();
                            Profile profile = new Profile();

                            user.setFirstName(map3.get("first_name"));
                            user.setLastName(map3.get("last_name"));
                            user.setEmail(map3.get("email"));

                            profile.setAvatar(map3.get("avatar"));
                            profile.setPhone(map3.get("phone"));
                            profile.setGender(map3.get("gender"));
                            // A friend entry without a numeric rank reads as 0.
                            profile.setRank(Utils.toDouble(map3.get("rank")));
                            Profession profession = new Profession();
                            profession.setName(map3.get("profession"));

                            profile.setProfession(profession);

                            user.setProfile(profile);
                            temp.setUser(user);

                            amigos_bkp.add(temp);

                        }
                        friends_loaded = true;
                        // Fills the selector only when it is open; a selector opened later binds
                        // from amigos_bkp itself because friends_loaded is now true.
                        if(friends_dialog != null){
                            if(friends_dialog.isShowing()){
                                ProgressBar progressBar = (ProgressBar) friends_dialog.findViewById(R.id.loading_progress);
                                progressBar.setVisibility(View.GONE);

                                ListView list_friends = (ListView) friends_dialog.findViewById(R.id.list_friends);
                                list_friends.setVisibility(View.VISIBLE);

                                amigos.clear();
                                amigos.addAll(amigos_bkp);
                                adapterFriends = new FriendsListAdapter(activity,amigos);
                                list_friends.setAdapter(adapterFriends);
                            }
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Loads the user's own businesses, keeping only id, name and logo for each. It follows the
     * same pattern as loadFriends: clear the list, rebuild it, set the loaded flag, and bind the
     * selector only if it is showing.
     */
    private void loadBusiness(){
        String url = host + "mybusinesses";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator keys = json.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, json.getString(key));
                    }
                    if ("OK".equals(map.get("status"))) {
                        JSONArray negocios = new JSONArray(map.get("businesses"));
                        // Cleared before rebuilding so a repeated load does not duplicate entries.
                        businesses.clear();

                        for (int i = 0; i < negocios.length(); i++) {
                            JSONObject naux = negocios.getJSONObject(i);
                            Iterator it = naux.keys();
                            Map<String, String> map2 = new HashMap<>();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                map2.put(key, naux.getString(key));
                            }
                            Business b = new Business();
                            b.setId(map2.get("id"));
                            b.setName(map2.get("name"));
                            b.setLogo(map2.get("logo"));

                            businesses.add(b);
                        }
                        business_loaded = true;
                        if(business_dialog != null){
                            if(business_dialog.isShowing()){
                                ProgressBar progressBar = (ProgressBar) business_dialog.findViewById(R.id.loading_progress);
                                progressBar.setVisibility(View.GONE);

                                ListView list_businesses = (ListView) business_dialog.findViewById(R.id.list_businesses);
                                list_businesses.setVisibility(View.VISIBLE);
                                adapterBusiness = new BusinessListAdapter(activity,businesses);
                                list_businesses.setAdapter(adapterBusiness);
                            }
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Rebuilds amigos from amigos_bkp by case-insensitive substring match on the full name and
     * notifies the adapter. An empty text restores every friend, and when amigos_bkp is empty
     * nothing changes.
     */
    private void filterFriends(String nombre) {
        String charText = nombre.toLowerCase(Locale.getDefault());
        if(amigos_bkp.size() > 0){
            amigos.clear();
            if (charText.length() == 0) {
                amigos.addAll(amigos_bkp);
                // The adapter is notified right away through runnable, which requires
                // adapterFriends to have been created by the selector.
                runnable.run();
            }  else{
                for (int i = 0; i < amigos_bkp.size(); i++) {
                    // Both sides are lowercased in the default locale: typing "ANA" matches
                    // "Mariana López" because "ana" is contained in "mariana lópez".
                    if (amigos_bkp.get(i).getUser().getFullname().toLowerCase(Locale.getDefault()).contains(charText)) {
                        amigos.add(amigos_bkp.get(i));
                    }
                }
                runnable.run();
            }
        }
    }

    /**
     * Collects a currency and amount for a send to a friend or business picked from a list, where
     * to is the target id and type is "user" or "biz". The amount is checked against the cached
     * balance of the chosen currency; on success the password confirmation opens and this box
     * closes. The box cannot be cancelled by back or outside taps.
     */
    public void showAmountBox(String to, String type){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.send_money)
                .customView(R.layout.content_money, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog1, which) -> {
                    TextView moneda_t = (TextView) dialog1.findViewById(R.id.wallet);
                    String moneda = moneda_t.getText().toString().trim();
                    EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                    Double amount = HelperUtil.typedAmount(activity, cantidad);
                    if (amount == null) return;
                    double liquidity = 0.0;
                    // A label other than USDT or TRX leaves liquidity at 0.0, so the funds check
                    // fails for any positive amount.
                    if(moneda.equals("USDT")){
                        liquidity = saldo_usdt;
                    } else if(moneda.equals("TRX")){
                        liquidity = saldo_trx;
                    }
                    if(liquidity >= amount){
                        confirmTransaction(to, type, amount, moneda);
                        dialog1.dismiss();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }
                }).build();

        TextView moneda = (TextView) dialog.findViewById(R.id.wallet);
        moneda.setText("USDT");
        // The picker lists TRX before USDT; the chosen text replaces the label read by the
        // positive button.
        moneda.setOnClickListener(v -> {
            List<String> m = new ArrayList<>();
            m.add("TRX");
            m.add("USDT");
            MaterialDialog dialog1 = new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_wallet))
                    .items(m)
                    .itemsCallback((dialog11, view, which, text) -> {
                        moneda.setText(text.toString());
                    }).negativeText(R.string.action_close).show();
        });

        dialog.show();
    }

    /**
     * Same password confirmation as the user and business ones, passing the caller's to and type
     * through to sendMoney.
     */
    private void confirmTransaction(String to, String type, double amount, String moneda){
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by)+ " "+amount+" "+moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which) -> {
                    EditText editText = (EditText) dialog1.findViewById(R.id.password);
                    if(!editText.getText().toString().trim().isEmpty()){
                        sendMoney(to,type,amount, moneda, editText.getText().toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .build();
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password) ;
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            if( password.getTransformationMethod().equals( PasswordTransformationMethod.getInstance() ) ) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts a send to wallet/send with the type and target given by the caller. On status OK it
     * refreshes the balance after 100 ms, reloads the transactions page when registered and closes
     * the confirmation.
     */
    private void sendMoney(String to, String type, double amount, String moneda, String password){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "wallet/send";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    handler.postDelayed(loadAmount, 100);
                    if(unomas.transactionsUsdtFragment != null) unomas.transactionsUsdtFragment.reload();
                    confirmTransactionDialog.dismiss();

                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", type);
                params.put("to", to);
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }

    /**
     * Fetches both balances. The labels are set to zero text before the request, so they show zero
     * until the reply arrives or if it fails. The try block covers only building and queuing the
     * request; the callbacks run later, outside it.
     */
    private Runnable loadAmount = new Runnable() {
        public void run() {
            try {
                amount_usdt.setText("0.00 USDT");
                amount_trx.setText("0.00 TRX");
                String url = host + "wallet/usdt/saldo";
                Log.e("URL", url);
                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            map.put(key, json.getString(key));
                        }
                        if("OK".equals(map.get("status"))){
                            // The labels show the server text unchanged, so "12.5" appears as
                            // "12.5 USDT", and the same text is parsed into the cached balance
                            // used by the funds checks.
                            amount_usdt.setText(map.get("usdt")+" USDT");
                            amount_trx.setText(map.get("trx")+" TRX");
                            saldo_usdt = Double.parseDouble(map.get("usdt"));
                            saldo_trx = Double.parseDouble(map.get("trx"));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
                    @Override
                    protected Map<String, String> getParams(){
                        Map<String,String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("type", "user");
                        return params;
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(request);
            } catch (Exception e){

            }
        }
    };

    /**
     * Tells the friends adapter that amigos changed; filterFriends calls it directly on the
     * current thread rather than posting it.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            adapterFriends.notifyDataSetChanged();
        }
    };

    /**
     * Wraps the list it was given, which is amigos, so the rows follow amigos once the adapter is
     * notified. Item ids are row positions.
     */
    private class FriendsListAdapter extends BaseAdapter {

        private List<Friend> listData;
        private LayoutInflater layoutInflater;

        private FriendsListAdapter(Context aContext, List<Friend> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a tag holder. holder.friend is updated on every bind, so a
         * recycled row's click acts on the friend currently shown in it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendsListAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new FriendsListAdapter.ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (FriendsListAdapter.ViewHolder) convertView.getTag();
            }
            holder.friend = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFullname());

            // A non-empty avatar loads from the server, scaled to the view and decoded as RGB_565;
            // otherwise the gender picks a bundled default.
            if(listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(imageBaseUrl + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                if(listData.get(position).getUser().getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            // The click reads the friend from the row's tag, opens the amount box with the
            // friend's user id and type "user", and closes the selector.
            convertView.setOnClickListener(v -> {
                FriendsListAdapter.ViewHolder vh = (FriendsListAdapter.ViewHolder) v.getTag();
                showAmountBox(vh.friend.getUserId(), "user");
                friends_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Friend friend;
        }
    }

    /**
     * Same row pattern as the friends adapter over the businesses list, with no filtering.
     */
    private class BusinessListAdapter extends BaseAdapter {

        private List<Business> listData;
        private LayoutInflater layoutInflater;

        private BusinessListAdapter(Context aContext, List<Business> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_businesses_white, null);
                holder = new ViewHolder();
                holder.logo = (CircularImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.business = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // An empty logo name shows the bundled default logo instead of a server image.
            if(!listData.get(position).getLogo().equals("")){
                Picasso.get()
                        .load(imageBaseUrl + "/companies/" + listData.get(position).getLogo())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.logo);
            } else {
                Picasso.get().load(R.mipmap.default_logo).into(holder.logo);

            }
            // The click opens the amount box with the business id and type "biz", then closes the
            // selector.
            convertView.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                showAmountBox(vh.business.getId(), "biz");
                business_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            CircularImageView logo;
            TextView name;
            Business business;
        }
    }
}
