/*
 * Shows the signed-in user's USD balance and drives the wallet's money flows: sending to friends,
 * to the user's own businesses, to a user found by phone or to a scanned hash, cashing out to
 * AIRTM, and topping up by AIRTM voucher or by a QR code of the user's own hash. Each flow is a
 * chain of MaterialDialogs that ends in a POST carrying the session token to a path under host.
 * saldo, refreshed by the loadAmount runnable, is the client-side funds check. progressDialog and
 * confirmTransactionDialog hold the newest instances for callbacks to dismiss, and _biz_id gates
 * scanned payments. onCreateView must run first, since it sets host, s3 and the session user.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.banks.HistorialTransferenciasActivity;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserVerificationActivity;
import ec.unomas.app.qr.CodeScannerActivity;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must inflate a menu that holds every item ID looked up in
 * onPrepareOptionsMenu. The fields below carry state between the dialogs and the Volley callbacks,
 * so most of them are read or replaced asynchronously by whichever request returns last.
 */
public class WalletMultichainFragment extends Fragment {
    /**
     * Application object: this fragment registers itself on it in onCreateView, and after each
     * successful send it reads transactionsFragment from it to reload the transaction list.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    /**
     * Read once in onCreateView for the user id, token, wallet hash and country fields.
     */
    SessionManager session;
    private TextView amount_usd;
    private FragmentManager fm;
    /**
     * Base URL for avatar, company and bank images. It is set in onCreateView from R.string.s3, so
     * no adapter may bind rows before that call.
     */
    private String s3;
    /**
     * API base from R.string.api_url. Each endpoint is built as host plus a path with no
     * separator, so the resource must end with a slash; for example, a host ending in api/ gives
     * api/wallet/send.
     */
    private String host;
    /**
     * Id of the user or business whose payment box a scan opened. While it is empty, the next
     * resolved hash may open a box.
     */
    private String _biz_id = "";
    /**
     * Set once the matching list has arrived. The selector dialogs show a spinner until then, and
     * the load callbacks fill any selector that is already open.
     */
    private boolean friends_loaded = false;
    private boolean business_loaded = false;
    /**
     * The most recent friend selector. loadFriends keeps a reference so it can fill the selector
     * when the list arrives late, and a row click uses it to close the selector.
     */
    private MaterialDialog friends_dialog = null;
    private MaterialDialog business_dialog = null;
    /**
     * Rows shown by the friend adapter. They are rebuilt from amigos_bkp when the selector opens
     * and on each filter.
     */
    private List<Friend> amigos = new ArrayList<>();
    /**
     * Full friend list from the server. filterFriends reads it and never changes it; only
     * loadFriends rebuilds it.
     */
    private List<Friend> amigos_bkp = new ArrayList<>();
    /**
     * Businesses filled by loadBusiness and handed to the adapter directly, with no separate
     * filter copy.
     */
    private List<Business> businesses = new ArrayList<>();
    /**
     * True only after loadVerification sees VERIFICADO. It gates the AIRTM cash-out option.
     */
    private boolean _verified = false;
    /**
     * Last loaded balance in USD. It starts at 0, so any positive amount is refused until the
     * first balance arrives, and only the loadAmount runnable changes it.
     */
    private Double saldo = 0d;
    /**
     * Created with the looper of the thread that builds the fragment. Used to post and delay the
     * balance refresh.
     */
    private Handler handler = new Handler();
    /**
     * Signed-in user built from session data. Its token goes into every request, and its profile
     * hash is the sender in sends and the content of the QR code.
     */
    private User usuario = new User();
    /**
     * Holds only the most recently shown progress dialog. Each request callback dismisses whatever
     * this field holds when that callback runs.
     */
    private ProgressDialog progressDialog;
    private BankAccountsListAdapter adapterBank;
    private MaterialDialog airtmDialog;
    private MaterialDialog airtmTransferDialog;
    /**
     * Kept so that a successful phone search can close the input dialog from the response
     * callback.
     */
    private MaterialDialog phoneSearchDialog;
    /**
     * Shared by the user, generic and business confirmation dialogs. Each send's success dismisses
     * whichever of them was built last.
     */
    private MaterialDialog confirmTransactionDialog;
    private FriendsListAdapter adapterFriends;
    private BusinessListAdapter adapterBusiness;

    /**
     * Rows of AIRTM bank accounts for the top-up dialog. Tapping a row starts the voucher photo
     * flow for that account.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData) {
            this.listData = listData;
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
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Otherwise the holder stored
            // in the view's tag is reused, which skips the findViewById calls.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) view.findViewById(R.id.item);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.account = (TextView) view.findViewById(R.id.account);
                holder.beneficiario = (TextView) view.findViewById(R.id.beneficiario);
                holder.identification = (TextView) view.findViewById(R.id.identification);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The bound account is reset on every bind. A recycled row's click therefore acts on
            // the account it now shows, not on the one it was first built for.
            holder.bank = listData.get(i);
            // An empty image name skips the network and shows the bundled placeholder. Any other
            // name is loaded from s3 plus /photos/, with the placeholder shown while loading and
            // on failure.
            if (listData.get(i).getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get()
                        .load(s3 + "/photos/" + listData.get(i).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.name.setText(listData.get(i).getBank().getName());
            // The label depends on the account type: CORRIENTE and AHORRO each get their own
            // string, and any other value keeps the correo label. For example, type AHORRO with
            // account 123 shows the uppercased savings label, a colon, and 123.
            String cuenta = getResources().getString(R.string.correo);
            if (listData.get(i).getType().equals("CORRIENTE")) {
                cuenta = getResources().getString(R.string.cuenta_corriente);
            } else if (listData.get(i).getType().equals("AHORRO")) {
                cuenta = getResources().getString(R.string.cuenta_ahorros);
            }
            holder.account.setText(cuenta.toUpperCase() + ": " + listData.get(i).getAccount());

            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + listData.get(i).getBeneficiario());
            holder.identification.setText("ID: " + listData.get(i).getIdentification());
            // The holder is also put in the item's tag, so the click listener reads the currently
            // bound account back from the clicked view.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(view1 -> {
                ViewHolder vh1 = (ViewHolder) view1.getTag();
                showAddFotoDialog(vh1.bank);
            });
            return view;
        }

        class ViewHolder {
            ImageView image;
            TextView name, account, beneficiario, identification;
            BankAccount bank;
            RelativeLayout item;
        }
    }

    /**
     * Friend rows showing avatar and full name. Tapping a row opens the amount box for that
     * friend's user id.
     */
    private class FriendsListAdapter extends BaseAdapter {
        private List<Friend> listData;
        private LayoutInflater layoutInflater;

        private FriendsListAdapter(Context context, List<Friend> listData) {
            this.listData = listData;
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
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WalletMultichainFragment.FriendsListAdapter.ViewHolder holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new WalletMultichainFragment.FriendsListAdapter.ViewHolder();
                holder.avatar = (CircularImageView) view.findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (WalletMultichainFragment.FriendsListAdapter.ViewHolder) view.getTag();
            }
            holder.friend = listData.get(i);
            holder.name.setText(listData.get(i).getUser().getFullname());
            // The avatar loads from s3 plus /avatars/ only when its name is non-null and
            // non-empty. Otherwise a gender of exactly m picks the male image, and any other
            // non-null value, including an uppercase M, picks the female one.
            if (listData.get(i).getUser().getProfile().getAvatar() != null && !listData.get(i).getUser().getProfile().getAvatar().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales
                // the image to the view's size, which keeps list memory low.
                Picasso.get()
                        .load(s3 + "/avatars/" + listData.get(i).getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                if (listData.get(i).getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            // The listener sits on the whole row, whose tag is the holder. It passes the friend's
            // user_id with type user to showAmountBox, then closes the selector so that only the
            // amount box stays on screen.
            view.setOnClickListener(view12 -> {
                WalletMultichainFragment.FriendsListAdapter.ViewHolder vh = (WalletMultichainFragment.FriendsListAdapter.ViewHolder) view12.getTag();
                showAmountBox(vh.friend.getUserId(), "user");
                friends_dialog.dismiss();
            });

            return view;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Friend friend;
        }
    }

    /**
     * Rows for the signed-in user's businesses, showing logo and name.
     */
    private class BusinessListAdapter extends BaseAdapter {
        private List<Business> listData;
        private LayoutInflater layoutInflater;

        private BusinessListAdapter(Context context, List<Business> listData) {
            this.listData = listData;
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
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WalletMultichainFragment.BusinessListAdapter.ViewHolder holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_businesses_white, null);
                holder = new WalletMultichainFragment.BusinessListAdapter.ViewHolder();
                holder.logo = (CircularImageView) view.findViewById(R.id.logo);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (WalletMultichainFragment.BusinessListAdapter.ViewHolder) view.getTag();
            }
            holder.business = listData.get(i);
            holder.name.setText(listData.get(i).getName());
            // An empty logo name shows the bundled default logo. The check expects the server to
            // send a non-null logo string.
            if (!listData.get(i).getLogo().equals("")) {
                Picasso.get()
                        .load(s3 + "/companies/" + listData.get(i).getLogo())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.logo);
            } else {
                Picasso.get().load(R.mipmap.default_logo).into(holder.logo);
            }
            view.setOnClickListener(view12 -> {
                WalletMultichainFragment.BusinessListAdapter.ViewHolder vh = (WalletMultichainFragment.BusinessListAdapter.ViewHolder) view12.getTag();
                // Passes the business id with type biz and closes the selector, the same way the
                // friend rows do.
                showAmountBox(vh.business.getId(), "biz");
                business_dialog.dismiss();
            });

            return view;
        }

        class ViewHolder {
            CircularImageView logo;
            TextView name;
            Business business;
        }
    }

    /**
     * Builds the session user and the base URLs before anything else, because every request and
     * image URL below reads them. It then starts the balance refresh and the three background
     * loads that the later dialogs depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet_multichain, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance on the application object so its public methods can be reached
        // from there. onDestroy removes the registration.
        unomas.walletMultichainFragment = this;
        activity = getActivity();
        fm = getChildFragmentManager();
        session = new SessionManager(activity.getApplicationContext());
        // Reads the session keys _id, auth_token, hash and the three country fields. A missing key
        // gives null from the map, and that null is what gets stored.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));
        this.usuario.getProfile().setHash(user.get("hash"));
        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));
        this.usuario.getProfile().setCountry(country);

        s3 = getResources().getString(R.string.s3);
        host = getResources().getString(R.string.api_url);

        amount_usd = (TextView) v.findViewById(R.id.usd);
        // Tapping the balance posts the refresh at once, while the first refresh waits 100 ms
        // after the view is built.
        amount_usd.setOnClickListener(view -> handler.post(loadAmount));
        handler.postDelayed(loadAmount, 100);
        FloatingActionButton wallet_fab = (FloatingActionButton) v.findViewById(R.id.add_money_btn);
        wallet_fab.setOnClickListener(view -> showAddMoneyBox());
        // These three requests run in parallel and fill _verified, the friend list and the
        // business list. A menu dialog opened before they return sees the defaults: unverified, or
        // a spinner.
        loadVerification();
        loadFriends();
        loadBusiness();
        // Without this call the host activity would not call onPrepareOptionsMenu and
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Clears the registration only if it still points to this instance, so a newer fragment that
     * has since registered itself is left in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas != null && unomas.walletMultichainFragment == this) unomas.walletMultichainFragment = null;
    }

    /**
     * Every ID looked up here must exist in the activity's menu, because each result is used
     * without a null check. Of the items touched, only send and scan end up visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem action_edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);

        MenuItem action_send = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem action_add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);
        MenuItem action_edit_match = menu.findItem(R.id.action_edit_match);
        MenuItem action_stop_match = menu.findItem(R.id.action_stop_match);
        MenuItem action_add_game = menu.findItem(R.id.action_add_game);

        MenuItem action_config = menu.findItem(R.id.action_config);
        MenuItem action_verify_account = menu.findItem(R.id.action_verify_account);
        MenuItem action_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        MenuItem action_solicitudes = menu.findItem(R.id.action_solicitudes);
        MenuItem action_facebook = menu.findItem(R.id.action_facebook);
        MenuItem action_tron = menu.findItem(R.id.action_tron);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);

        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        action_add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        action_scann.setVisible(false);
        action_send.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        action_search.setVisible(false);
        action_add_publication.setVisible(false);
        action_add_friend.setVisible(false);
        action_edit_profile.setVisible(false);
        action_edit_match.setVisible(false);
        action_stop_match.setVisible(false);
        action_add_game.setVisible(false);

        action_config.setVisible(false);
        action_verify_account.setVisible(false);

        // Send and scan were hidden in the block above. These later calls win, so both end up
        // visible.
        action_send.setVisible(true);
        action_scann.setVisible(true);
        action_view_my_profile.setVisible(false);
        action_solicitudes.setVisible(false);
        action_facebook.setVisible(false);
        action_tron.setVisible(false);
    }

    /**
     * Returns the superclass result for every item, including the two handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_scann) {
            // A new scan may open a payment box again, whatever the earlier scans opened.
            _biz_id = "";
            // Launches the scanner with an activity extra that names this fragment. Nothing here
            // waits for a result from it.
            Intent i = new Intent(activity.getApplicationContext(), CodeScannerActivity.class);
            i.putExtra("activity", "WalletMultichainFragment");
            startActivity(i);
        } else if (id == R.id.action_send) {
            showWithdrawalOptions();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The tapped choice is matched by its label text, so the five strings must differ. The AIRTM
     * option also needs _verified, which stays false until loadVerification reports VERIFICADO;
     * until then it only shows a toast.
     */
    private void showWithdrawalOptions() {
        ArrayList<String> opciones = new ArrayList<>();
        opciones.add(getResources().getString(R.string.transfer_user));
        opciones.add(getResources().getString(R.string.friend_transfer));
        opciones.add(getResources().getString(R.string.business_transfer));
        opciones.add(getResources().getString(R.string.transfer_airtm));
        opciones.add(getResources().getString(R.string.transfers_history));

        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.transfer))
                .items(opciones)
                .itemsCallback((materialDialog, view, i, opcion) -> {
                    if (opcion.equals(getResources().getString(R.string.transfer_user))) {
                        showPhoneSearchBox();
                    } else if (opcion.equals(getResources().getString(R.string.friend_transfer))) {
                        showFriendSelectorBox();
                    } else if (opcion.equals(getResources().getString(R.string.business_transfer))) {
                        showBusinessSelectorBox();
                    } else if (opcion.equals(getResources().getString(R.string.transfer_airtm))) {
                        if (_verified) {
                            loadAirTmAccount();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.you_sholud_be_verified), Toast.LENGTH_SHORT).show();
                        }
                    } else if (opcion.equals(getResources().getString(R.string.transfers_history))) {
                        // Opens the transfer history with type user, the same type value that the
                        // balance request sends.
                        Intent intent = new Intent(activity.getApplicationContext(), HistorialTransferenciasActivity.class);
                        intent.putExtra("type", "user");
                        activity.startActivity(intent);
                    }
                })
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Asks the server for the account's verification state. An OK reply with VERIFICADO sets
     * _verified, an OK reply with PENDIENTE shows a notice, and any other OK value does nothing. A
     * non-OK status offers the verification screen.
     */
    private void loadVerification() {
        String ulr = "account/verification";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Drops the response once the fragment has no activity, because the
                    // getResources calls below need an attached fragment.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // Flattens the top-level JSON into a string map. Nested objects and arrays
                        // become their JSON text, which the code parses again wherever it needs
                        // them; every request in this class reads its reply this way.
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            if (jsonData.get("verified").equals("VERIFICADO")) {
                                _verified = true;
                            } else if (jsonData.get("verified").equals("PENDIENTE")) {
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.your_verification_is_in_process), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            showVerificationBox();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries: a failed request reaches the error listener once and is never resent by
        // Volley. Every request here uses this policy, including the money sends.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Offers to open UserVerificationActivity. Cancelling leaves the rest of the wallet usable,
     * since in this class only the AIRTM cash-out checks _verified.
     */
    private void showVerificationBox () {
        new MaterialDialog.Builder(activity)
                .title(R.string.verification_required)
                .content(R.string.to_use_wallet_you_need_verification)
                .positiveText(R.string.verificar)
                .onPositive((dialogInterface, i) -> startActivity(new Intent(activity.getApplicationContext(), UserVerificationActivity.class)))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Fetches the friend list and rebuilds amigos_bkp from it. If the friend selector is already
     * open, it swaps the selector's spinner for the list.
     */
    private void loadFriends() {
        String ulr = "friends";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        // A missing status makes this line throw a NullPointerException, which the
                        // catch below turns into the connection-error toast.
                        if (jsonData.get("status").equals("OK")) {
                            // friends arrives as JSON text inside the flattened map and is parsed
                            // again. Each friend's user is nested the same way, one level deeper.
                            JSONArray arr = new JSONArray(jsonData.get("friends"));
                            amigos_bkp.clear();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                Iterator<?> keysl = obj.keys();
                                Map<String, String> amigo_data = new HashMap<>();
                                while (keysl.hasNext()) {
                                    String key = (String) keysl.next();
                                    amigo_data.put(key, obj.getString(key));
                                }
                                Friend amigo = new Friend();
                                amigo.setId(amigo_data.get("id"));
                                // user_id, not the friend record id, is what a row click passes to
                                // showAmountBox as the recipient.
                                amigo.setUserId(amigo_data.get("user_id"));
                                amigo.setEstado(amigo_data.get("estado"));
                                JSONObject user_obj = new JSONObject(amigo_data.get("user"));
                                Iterator<?> keys_user = user_obj.keys();
                                Map<String, String> user_data = new HashMap<>();
                                while (keys_user.hasNext()) {
                                    String key = (String) keys_user.next();
                                    user_data.put(key, user_obj.getString(key));
                                }
                                User user = new User();
                                Profile profile = new Profile();
                                user.setFirstName(user_data.get("first_name"));
                                user.setLastName(user_data.get("last_name"));
                                user.setEmail(user_data.get("email"));
                                profile.setAvatar(user_data.get("avatar"));
                                profile.setPhone(user_data.get("phone"));
                                profile.setGender(user_data.get("gender"));
                                profile.setRank(Utils.toDouble(user_data.get("rank")));
                                Profession profession = new Profession();
                                profession.setName(user_data.get("profession"));
                                profile.setProfession(profession);
                                user.setProfile(profile);
                                amigo.setUser(user);
                                // amigos_bkp is cleared before the loop, so a second load (the
                                // page's view made again) lists each friend once.
                                amigos_bkp.add(amigo);
                            }
                            friends_loaded = true;
                            // The selector may have been opened before this reply arrived; only in
                            // that case is it filled here. Otherwise showFriendSelectorBox copies
                            // the list the next time it opens.
                            if (friends_dialog != null && friends_dialog.isShowing()) {
                                ProgressBar progress = (ProgressBar) friends_dialog.findViewById(R.id.loading_progress);
                                progress.setVisibility(View.GONE);
                                ListView list_friends = (ListView) friends_dialog.findViewById(R.id.list_friends);
                                list_friends.setVisibility(View.VISIBLE);
                                // amigos is refilled from the full list before a new adapter takes
                                // it, so the selector starts unfiltered.
                                amigos.clear();
                                amigos.addAll(amigos_bkp);
                                adapterFriends = new FriendsListAdapter(activity, amigos);
                                list_friends.setAdapter(adapterFriends);
                            }
                        } else {
                            // A non-OK reply shows the server's error text and leaves
                            // friends_loaded false, so any selector opened later keeps showing its
                            // spinner.
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Fetches the user's businesses into businesses and fills the business selector if it is open.
     * Unlike loadFriends, this method catches only JSONException.
     */
    private void loadBusiness() {
        String ulr = "mybusinesses";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            JSONArray arr = new JSONArray(jsonData.get("businesses"));
                            businesses.clear();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                Iterator<?> keysl = obj.keys();
                                Map<String, String> business_data = new HashMap<>();
                                while (keysl.hasNext()) {
                                    String key = (String) keysl.next();
                                    business_data.put(key, obj.getString(key));
                                }
                                Business biz = new Business();
                                biz.setId(business_data.get("id"));
                                biz.setName(business_data.get("name"));
                                biz.setLogo(business_data.get("logo"));
                                // The list is rebuilt on every call, just like the friends list.
                                businesses.add(biz);
                            }
                            business_loaded = true;
                            // Same late-fill step as for the friend list, except that the list
                            // goes to the adapter directly.
                            if (business_dialog != null && business_dialog.isShowing()) {
                                ProgressBar progress = (ProgressBar) business_dialog.findViewById(R.id.loading_progress);
                                progress.setVisibility(View.GONE);
                                ListView list_businesses = (ListView) business_dialog.findViewById(R.id.list_businesses);
                                list_businesses.setVisibility(View.VISIBLE);
                                adapterBusiness = new BusinessListAdapter(activity, businesses);
                                list_businesses.setAdapter(adapterBusiness);
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Builds a new selector on every call and stores it in friends_dialog before showing it, so
     * both a late loadFriends reply and the row click reach this instance.
     */
    public void showFriendSelectorBox() {
        friends_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.send_money_to))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();
        ProgressBar progress = (ProgressBar) friends_dialog.findViewById(R.id.loading_progress);
        EditText edit_search = (EditText) friends_dialog.findViewById(R.id.name);
        // Every keystroke runs filterFriends with the whole current text.
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                filterFriends(String.valueOf(charSequence));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        ListView list_friends = (ListView) friends_dialog.findViewById(R.id.list_friends);

        // When the list has arrived, the full copy is shown. Otherwise the spinner stays until
        // loadFriends fills this dialog.
        if (friends_loaded) {
            amigos.clear();
            amigos.addAll(amigos_bkp);
            adapterFriends = new FriendsListAdapter(activity, amigos);
            list_friends.setAdapter(adapterFriends);
        } else {
            progress.setVisibility(View.VISIBLE);
            list_friends.setVisibility(View.GONE);
        }
        friends_dialog.show();
    }

    /**
     * Keeps, in server order, the friends whose lowercased full name contains the lowercased
     * search. For example, AB keeps a friend named Abc Def and drops Xyz. An empty search restores
     * the full list, and nothing happens while amigos_bkp is empty, so no adapter is needed before
     * the list arrives.
     */
    private void filterFriends(String search) {
        String text = search.toLowerCase();
        if (amigos_bkp.size() > 0) {
            amigos.clear();
            if (text.length() == 0) {
                amigos.addAll(amigos_bkp);
                // The adapter is notified right away, within the text callback.
                runnable.run();
            } else {
                for (int i = 0; i < amigos_bkp.size(); i++) {
                    if (amigos_bkp.get(i).getUser().getFullname().toLowerCase().contains(text)) {
                        amigos.add(amigos_bkp.get(i));
                    }
                }
                runnable.run();
            }
        }
    }

    /**
     * Wraps the notify call on adapterFriends, so adapterFriends must already be set whenever
     * filterFriends reaches this runnable.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterFriends.notifyDataSetChanged();
        }
    };


    /**
     * Same open-or-spin pattern as the friend selector, without a search field. business_dialog
     * keeps the latest instance for loadBusiness and the row click.
     */
    private void showBusinessSelectorBox() {
        business_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.send_money_to_my_business))
                .customView(R.layout.content_businesses, true)
                .negativeText(R.string.close)
                .build();
        ProgressBar progress = (ProgressBar) business_dialog.findViewById(R.id.loading_progress);
        ListView list_businesses = (ListView) business_dialog.findViewById(R.id.list_businesses);
        if (business_loaded) {
            adapterBusiness = new BusinessListAdapter(activity, businesses);
            list_businesses.setAdapter(adapterBusiness);
        } else {
            progress.setVisibility(View.VISIBLE);
            list_businesses.setVisibility(View.GONE);
        }
        business_dialog.show();
    }

    /**
     * autoDismiss is off, so the input dialog stays open after Search is pressed. Blank input only
     * shows a hint toast. The text is trimmed before both the blank check and the search, and
     * searchPhoneNumber closes the dialog once a user is found.
     */
    private void showPhoneSearchBox () {
        phoneSearchDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.transfer_money))
                .content(R.string.input_phone_or_username)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.username, R.string.empty, (dialog, nameObj) -> {
                    if (!nameObj.toString().trim().isEmpty()) {
                        searchPhoneNumber(nameObj.toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Looks up a user by the typed text. On OK it closes the search dialog and opens the amount
     * box for that user. A non-OK reply shows the server error and leaves the search dialog open
     * for another try.
     */
    private void searchPhoneNumber(String this_phone) {
        showProgress(getResources().getString(R.string.searching));
        String ulr = "wallet/phone/search";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog from showProgress is dismissed before parsing, so it
                    // closes on every reply, whether the reply is valid or not.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            // The user object is nested JSON text and is parsed again. Only the
                            // id, names, avatar, gender and country id are kept.
                            JSONObject us_obj = new JSONObject(jsonData.get("user"));
                            Iterator<?> keys1 = us_obj.keys();
                            Map<String, String> us_data = new HashMap<>();
                            while (keys1.hasNext()) {
                                String key = (String) keys1.next();
                                us_data.put(key, us_obj.getString(key));
                            }

                            User user = new User();
                            user.setId(us_data.get("id"));
                            user.setFirstName(us_data.get("first_name"));
                            user.setLastName(us_data.get("last_name"));
                            Profile profile = new Profile();
                            profile.setAvatar(us_data.get("avatar"));
                            profile.setGender(us_data.get("gender"));
                            // The phone shown later is the text that was typed, not a value from
                            // the reply.
                            profile.setPhone(this_phone);
                            Country country = new Country();
                            country.setId(us_data.get("country_id"));
                            profile.setCountry(country);
                            user.setProfile(profile);
                            phoneSearchDialog.dismiss();
                            showTransfer2UserBox(user);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", this_phone);
                // Only the parameter names are logged, not their values.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Shows the found user with an amount field. Transfer checks the amount against saldo and, if
     * it fits, opens the password confirmation and closes this box.
     */
    private void showTransfer2UserBox(User user) {
        MaterialDialog search_phone_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.amount_to_transfer))
                .customView(R.layout.content_transfer_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText edit_usd = (EditText) materialDialog.findViewById(R.id.cantidad);
                    // The currency is read from the moneda label, which is set to USD just before
                    // the box is shown.
                    String moneda = ((TextView) materialDialog.findViewById(R.id.moneda)).getText().toString().trim();
                    // An empty or non-numeric amount shows that the amount is not valid and keeps
                    // the dialog open.
                    Double amount = HelperUtil.typedAmount(activity, edit_usd);
                    if (amount == null) return;
                    // An amount equal to the balance passes. With saldo 25.0, an amount of 25 goes
                    // on to confirmation, while 30 shows the no-funds toast and the box stays
                    // open.
                    if (saldo >= amount) {
                        confirmUserTransaction(user, amount, moneda);
                        materialDialog.dismiss();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .build();
        ImageView avatar = (ImageView) search_phone_dialog.findViewById(R.id.avatar);
        TextView name = (TextView) search_phone_dialog.findViewById(R.id.name);
        TextView phone = (TextView) search_phone_dialog.findViewById(R.id.phone);
        TextView moneda = (TextView) search_phone_dialog.findViewById(R.id.moneda);
        EditText edit_amount = (EditText) search_phone_dialog.findViewById(R.id.cantidad);
        // Same avatar fallback as the friend rows, but with the generic placeholder while loading
        // and on failure.
        if (user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        } else {
            if (user.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());
        moneda.setText("USD");
        search_phone_dialog.show();
        // Focus is requested after show, so the amount field is active as soon as the box appears.
        edit_amount.requestFocus();
    }

    /**
     * Asks for the account password before the send. Both cancelable and autoDismiss are off, so
     * only Cancel or a successful send closes it; the dialog is kept in confirmTransactionDialog
     * so that sendMoney2User can dismiss it.
     */
    private void confirmUserTransaction(User user, double amount, String moneda) {
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + amount + " " + moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText password = (EditText) materialDialog.findViewById(R.id.password);
                    // A blank password only shows a toast and keeps the dialog open. The trimmed
                    // text is what gets sent.
                    if (!password.getText().toString().trim().isEmpty()) {
                        sendMoney2User(user, amount, moneda, password.getText().toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .build();

        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        // Toggles masking: if the field uses the shared password transformation it switches to
        // plain text, and any other state switches back to masked.
        show_pass.setOnClickListener(view -> {
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts the transfer with the sender's hash, type user and the recipient's id. On OK it
     * refreshes the balance one second later, reloads the transaction list and closes the
     * confirmation. An error reply keeps the confirmation open so another password can be entered.
     */
    private void sendMoney2User(User user, double amount, String moneda, String password) {
        showProgress(getResources().getString(R.string.sending));
        String ulr = "wallet/send";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            handler.postDelayed(loadAmount, 1000);
                            // The reload is skipped when no transactions fragment is registered on
                            // the application object.
                            if (unomas.transactionsFragment != null) { unomas.transactionsFragment.reload(); }
                            confirmTransactionDialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", "user");
                params.put("to", user.getId());
                // String.valueOf prints the double in Java's form: 12.5 as 12.5 and 10 as 10.0.
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Called by the friend rows with type user and by the business rows with type biz. It forwards
     * the same recipient and type to confirmTransaction.
     */
    public void showAmountBox(String to, String type) {
        MaterialDialog amount_dialog = new MaterialDialog.Builder(activity)
                .title(R.string.send_money)
                .customView(R.layout.content_money, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((materialDialog, dialogAction) -> {
                    // The currency comes from the wallet label, which is set to USD just before
                    // show.
                    String moneda = ((TextView) materialDialog.findViewById(R.id.wallet)).getText().toString().trim();
                    EditText amount = (EditText) materialDialog.findViewById(R.id.cantidad);
                    Double cantidad = HelperUtil.typedAmount(activity, amount);
                    if (cantidad == null) return;
                    // Same client-side balance check as in the user box, but a shortfall shows the
                    // insufficient_funds message.
                    if (saldo >= cantidad) {
                        confirmTransaction(to, type, cantidad, moneda);
                        materialDialog.dismiss();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        TextView wallet = (TextView) amount_dialog.findViewById(R.id.wallet);
        wallet.setText("USD");
        amount_dialog.show();
    }

    /**
     * Same password step as confirmUserTransaction, ending in sendMoney with the recipient id and
     * type passed in.
     */
    private void confirmTransaction(String to, String type, double amount, String moneda) {
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + amount + " " + moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText password = (EditText) materialDialog.findViewById(R.id.password);
                    if (!password.getText().toString().trim().isEmpty()) {
                        sendMoney(to, type, amount, moneda, password.getText().toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .build();

        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        show_pass.setOnClickListener(view -> {
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Generic send: the caller supplies type and to, so the server receives user or biz depending
     * on which row was tapped. Replies are handled as in sendMoney2User.
     */
    private void sendMoney(String to, String type, double amount, String moneda, String password) {
        showProgress(getResources().getString(R.string.sending));
        String ulr = "wallet/send";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            handler.postDelayed(loadAmount, 1000);
                            if (unomas.transactionsFragment != null) { unomas.transactionsFragment.reload(); }
                            confirmTransactionDialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", type);
                params.put("to", to);
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Fetches the wallet balance for type user. On OK it parses usd into saldo and shows usd
     * followed by moneda; for example, usd 12.50 and moneda USD show 12.50 USD and set saldo to
     * 12.5.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            // The outer catch swallows any exception thrown while the request is built, which
            // leaves only the reset label on screen.
            try {
                // The label is reset before the request; a failed request says so with a toast,
                // while saldo keeps its old value.
                amount_usd.setText("0.00 USD");
                String ulr = "wallet/amount";
                String url = host + ulr;
                Log.e("URL", url);
                RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        response -> {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                Iterator<?> keys = jsonObj.keys();
                                Map<String, String> jsonData = new HashMap<>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    jsonData.put(key, jsonObj.getString(key));
                                }
                                if ("OK".equals(jsonData.get("status"))) {
                                    // This is the only place saldo is set, and every send dialog
                                    // compares its amount against it.
                                    saldo = Double.parseDouble(jsonData.get("usd"));
                                    amount_usd.setText(jsonData.get("usd") + " " + jsonData.get("moneda"));
                                } else {
                                    // A non-OK reply shows the server error and leaves the label
                                    // at the reset value.
                                    Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("type", "user");
                        return params;
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                volleyQueue.add(request);
            } catch (Exception e) {}
        }
    };

    /**
     * Schedules the runnable field of the same name 100 ms later. Java keeps fields and methods in
     * separate namespaces, so loadAmount written without parentheses refers to the Runnable.
     */
    public void loadAmount() {
        handler.postDelayed(loadAmount, 100);
    }

    /**
     * Top-up choices, matched by their label text. AIRTM leads to the account list and the voucher
     * upload; QR wallet shows the user's own hash.
     */
    public void showAddMoneyBox() {
        ArrayList<String> opciones = new ArrayList<>();
        opciones.add(getResources().getString(R.string.airtm));
        opciones.add(getResources().getString(R.string.qr_wallet));

        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.agregar_saldo_mediante))
                .items(opciones)
                .itemsCallback((materialDialog, view, i, opcion) -> {
                    if (opcion.equals(getResources().getString(R.string.airtm))) {
                        showAirtmAccountBox();
                    } else if (opcion.equals(getResources().getString(R.string.qr_wallet))) {
                        showQRWalletBox();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Shows the dialog at once and fills its list when the reply arrives. Only accounts whose bank
     * name is exactly AIRTM are listed, so a reply with none leaves the list empty.
     */
    private void showAirtmAccountBox () {
        airtmDialog = new MaterialDialog.Builder(activity)
                .title(R.string.add_saldo_from_airtm)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .build();
        ListView list = (ListView) airtmDialog.findViewById(R.id.list_bank_accounts);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        String url = host + "wallet/banks";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            ArrayList<BankAccount> lista = new ArrayList<>();
                            JSONArray arr = new JSONArray(jsonData.get("banks"));
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                Iterator<?> keysl = obj.keys();
                                Map<String, String> data = new HashMap<>();
                                while (keysl.hasNext()) {
                                    String key = (String) keysl.next();
                                    data.put(key, obj.getString(key));
                                }
                                BankAccount bankAccount = new BankAccount();
                                bankAccount.setId(data.get("id"));
                                Bank bank = new Bank();
                                // Each account's bank is nested JSON text, parsed again into its
                                // own map.
                                JSONObject bank_obj = new JSONObject(data.get("bank"));
                                Iterator<?> keysb = bank_obj.keys();
                                Map<String, String> bank_dat = new HashMap<>();
                                while (keysb.hasNext()) {
                                    String key = (String) keysb.next();
                                    bank_dat.put(key, bank_obj.getString(key));
                                }
                                bank.setId(bank_dat.get("id"));
                                bank.setCode(bank_dat.get("code"));
                                bank.setName(bank_dat.get("name"));
                                bank.setImage(bank_dat.get("image"));
                                bankAccount.setBank(bank);
                                bankAccount.setAccount(data.get("account"));
                                bankAccount.setType(data.get("type"));
                                bankAccount.setBeneficiario(data.get("beneficiario"));
                                bankAccount.setIdentification(data.get("identification"));
                                if (bank.getName().equals("AIRTM")) {
                                    lista.add(bankAccount);
                                }
                            }
                            // The adapter inflates its rows with the application context.
                            adapterBank = new BankAccountsListAdapter(activity.getApplicationContext(), lista);
                            list.setAdapter(adapterBank);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(jsonObjReq);
        airtmDialog.show();
    }

    /**
     * Offered when an AIRTM account row is tapped. Either button first closes this chooser and
     * then starts the picker, whose image URI goes to addVoucher together with the same account.
     */
    public void showAddFotoDialog(BankAccount bank) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton btn_camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        ImageButton btn_gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        // Picker source: 1 for the camera, 0 for the gallery
        btn_camera.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bank))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        btn_gallery.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bank))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        dialog.show();
    }

    /**
     * Opens AddVoucherFragment on the child fragment manager, passing the picked file's path and
     * the account id. The source argument is the text WalletFragment. uploadVoucher takes that
     * same path and bank id.
     */
    private void addVoucher(Uri imageUri, BankAccount bank) {
        AddVoucherFragment av = new AddVoucherFragment();
        Bundle args = new Bundle();
        args.putString("source", "WalletFragment");
        args.putString("path", imageUri.getPath());
        args.putString("bank_id", bank.getId());
        av.setArguments(args);
        av.show(fm, "add_voucher");
    }

    /**
     * Uploads a voucher image with its number nro for the given bank account, with motivo
     * VIRTUALIZAR and type user. On OK it closes the AIRTM account dialog.
     */
    public void uploadVoucher(String path, String nro, String bank_id) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String slug = "uploads/voucher";
        String url = host + slug;
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            // The null check covers a call made before any AIRTM account list was
                            // opened.
                            if (airtmDialog!= null) { airtmDialog.dismiss(); }
                            Toast.makeText(activity, activity.getString(R.string.baucher_enviado), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so the photo is rescaled
                // and read at that point, not when the request is queued.
                File file = new File(path);
                try {
                    // Rescaling runs before encoding, so the encoded image is the rescaled file. A
                    // failure here is only logged, and the upload goes on with whatever the file
                    // then holds.
                    Utils.saveScaledPhotoToFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                params.put("banco_id", bank_id);
                params.put("type", "user");
                params.put("filename", file.getName());
                params.put("nro", nro);
                params.put("motivo", "VIRTUALIZAR");
                Log.e("PARAMS", params.keySet().toString());
                // image is added after the log line, so it does not appear in the logged key set.
                params.put("image", Utils.getStringImage(uri));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Replaces progressDialog with a new spinner that cannot be cancelled, so each callback
     * dismisses only the newest one. A NullPointerException while building or showing it is
     * swallowed.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ex) {}
    }

    /**
     * Shows the user's profile hash as text and as a QR code. Copy puts the hash on the clipboard
     * under the label Wallet, and because autoDismiss is not turned off here, the library closes
     * the dialog after the copy.
     */
    private void showQRWalletBox() {
        MaterialDialog dialog_qr = new MaterialDialog.Builder(activity)
                .title(R.string.qr_wallet)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .onPositive((dialog, dialogAction) -> {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Wallet", usuario.getProfile().getHash());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                })
                .build();

        TextView nota = (TextView) dialog_qr.findViewById(R.id.nota);
        nota.setText("");
        TextView hash = (TextView) dialog_qr.findViewById(R.id.hash);
        hash.setText(usuario.getProfile().getHash());

        ImageView qr = (ImageView) dialog_qr.findViewById(R.id.qr_code);
        Display dis = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        dis.getSize(size);

        int width = size.x;
        int height = size.y;
        // The QR code's side is three quarters of the screen's shorter side. Multiplying before
        // dividing keeps integer precision, so a 1080 by 1920 screen gives 1080 * 3 / 4 = 810
        // pixels.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3/4;

        QRGEncoder qrgEncoder = new QRGEncoder(
                usuario.getProfile().getHash(), null,
                QRGContents.Type.TEXT,
                smallerDimension);
        try {

            // Getting QR-Code as Bitmap
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            // Setting Bitmap to ImageView
            qr.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the dialog still opens with the hash text but no image.
            Log.v("WriterException", e.toString());
        }

        dialog_qr.show();
    }

    /**
     * Fetches a saved AIRTM email to prefill the cash-out form. A non-OK reply still opens the
     * form with the email blank; only a parse failure or a network failure stops it from opening.
     */
    private void loadAirTmAccount() {
        String ulr = "wallet/airtm/account";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            showTransfer2AirTm(jsonData.get("email"));
                        } else {
                            showTransfer2AirTm("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Cash-out form. Send checks, in this order, that the email is present, the email is valid,
     * the amount is present, the amount is at least 10 and the password is present. It stops at
     * the first failure and puts an error on that field, and the form stays open until
     * sendTransfer2AirTm succeeds.
     */
    private void showTransfer2AirTm(String email) {
        airtmTransferDialog = new MaterialDialog.Builder(activity)
                .title(R.string.transfer_airtm)
                .customView(R.layout.content_airtm_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText edit_email = (EditText) materialDialog.findViewById(R.id.email);
                    EditText edit_amount = (EditText) materialDialog.findViewById(R.id.amount);
                    EditText edit_password = (EditText) materialDialog.findViewById(R.id.password);
                    String email_str = edit_email.getText().toString();
                    String password_str = edit_password.getText().toString();
                    if (email_str.isEmpty()) {
                        edit_email.setError(getString(R.string.error_field_required));
                    } else if (!Utils.isValidEmail(email_str)) {
                        edit_email.setError(getString(R.string.error_invalid_email));
                    } else if (edit_amount.getText().toString().isEmpty()) {
                        edit_amount.setError(getString(R.string.error_field_required));
                    } else if (Utils.toDouble(edit_amount.getText().toString().trim()) < 10.0) {
                        edit_amount.setError(getResources().getString(R.string.error_min_10_usd));
                    } else if (password_str.isEmpty()) {
                        edit_password.setError(getString(R.string.error_field_required));
                    } else {
                        double amount = Double.parseDouble(edit_amount.getText().toString());
                        // One USD of the balance is kept back for the transfer fee
                        if ((saldo - 1.0) >= amount) {
                            sendTransfer2AirTm(email_str, amount, password_str);
                        } else if (saldo == amount) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.must_leave_for_fee), Toast.LENGTH_SHORT).show();
                        } else {
                            edit_amount.setError(getString(R.string.no_fund_to_send));
                        }
                    }
                })
                .build();
        EditText edit_email = (EditText) airtmTransferDialog.findViewById(R.id.email);
        edit_email.setText(email);

        EditText edit_password = (EditText) airtmTransferDialog.findViewById(R.id.password);
        ImageView show_pass_btn = (ImageView) airtmTransferDialog.findViewById(R.id.show_pass);
        show_pass_btn.setOnClickListener(view -> {
            if (edit_password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                edit_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        airtmTransferDialog.show();
    }

    /**
     * Posts the cash-out with type user, the email, the amount and the password. On OK it
     * refreshes the balance one second later, closes the form and reloads the transaction list.
     */
    private void sendTransfer2AirTm(String email_str, Double amount, String password_str) {
        showProgress(getResources().getString(R.string.sending));
        String ulr = "wallet/airtm/transfer";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            handler.postDelayed(loadAmount, 1000);
                            airtmTransferDialog.dismiss();
                            if (unomas.transactionsFragment != null) { unomas.transactionsFragment.reload(); }
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("email", email_str);
                params.put("amount", String.valueOf(amount));
                params.put("password", password_str);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Resolves a scanned wallet hash on the server. A reply of type biz builds a Business,
     * including its ruc, and opens showPaymentBox; any other type is read as a user and opens
     * showUserPaymentBox.
     */
    public void searchHash(String hash) {
        String ulr = "wallet/hash/search";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            // An OK reply must include type. The business and user objects arrive
                            // as nested JSON text and are parsed again.
                            if (jsonData.get("type").equals("biz")) {
                                JSONObject biz_obj = new JSONObject(jsonData.get("business"));
                                Iterator<?> keys_biz = biz_obj.keys();
                                Map<String, String> biz_dat = new HashMap<>();
                                while (keys_biz.hasNext()) {
                                    String key = (String) keys_biz.next();
                                    biz_dat.put(key, biz_obj.getString(key));
                                }
                                Business business = new Business();
                                business.setId(biz_dat.get("id"));
                                business.setLogo(biz_dat.get("logo"));
                                business.setName(biz_dat.get("name"));
                                business.setRuc(biz_dat.get("ruc"));
                                Country country = new Country();
                                country.setId(biz_dat.get("country_id"));
                                business.setCountry(country);

                                showPaymentBox(business);
                            } else {
                                JSONObject us_obj = new JSONObject(jsonData.get("user"));
                                Iterator<?> keys1 = us_obj.keys();
                                Map<String, String> us_data = new HashMap<>();
                                while (keys1.hasNext()) {
                                    String key = (String) keys1.next();
                                    us_data.put(key, us_obj.getString(key));
                                }

                                User user = new User();
                                user.setId(us_data.get("id"));
                                user.setFirstName(us_data.get("first_name"));
                                user.setLastName(us_data.get("last_name"));
                                user.setEmail(us_data.get("email"));
                                Profile profile = new Profile();
                                profile.setAvatar(us_data.get("avatar"));
                                profile.setGender(us_data.get("gender"));
                                Country country = new Country();
                                country.setId(us_data.get("country_id"));
                                profile.setCountry(country);
                                user.setProfile(profile);

                                showUserPaymentBox(user);
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("hash", hash);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }

    /**
     * Payment box for a scanned user: the amount is checked against saldo and passed on to
     * confirmUserTransaction in USD. autoDismiss is left on here, so the library closes the box
     * after Send even when a toast refused the amount; reopening it then needs a new scan.
     */
    private void showUserPaymentBox(User user) {
        // Only the first resolved hash of a scan opens a payment dialog
        if (_biz_id.equals("")) {
            // Once _biz_id is non-empty, later calls to showUserPaymentBox and showPaymentBox open
            // nothing until the next scan from the menu clears it. The user and business paths
            // share this single guard.
            _biz_id = user.getId();
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive((materialDialog, dialogAction) -> {
                        EditText edit_usd = (EditText) materialDialog.findViewById(R.id.cantidad);
                        Double amount = HelperUtil.typedAmount(activity, edit_usd);
                        if (amount == null) return;
                        if (saldo >= amount) {
                            // A scanned user is paid through the same confirmation and wallet/send
                            // path as a user found by phone.
                            confirmUserTransaction(user, amount, "USD");
                            materialDialog.dismiss();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);
            // The placeholder shows while the avatar loads and if it fails to load. The user's
            // email goes in the field that holds a business's ruc in the business box.
            Picasso.get()
                    .load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);
            name.setText(user.getFullname());
            ruc.setText(user.getEmail());

            dialog.show();
        }
    }

    /**
     * Business counterpart of showUserPaymentBox, guarded by the same _biz_id check. It shows the
     * logo from s3 plus /companies/ and the ruc, then passes the amount on to
     * confirmBizTransaction.
     */
    private void showPaymentBox(Business business) {
        if (_biz_id.equals("")) {
            _biz_id = business.getId();
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive((materialDialog, dialogAction) -> {
                        EditText edit_usd = (EditText) materialDialog.findViewById(R.id.cantidad);
                        Double amount = HelperUtil.typedAmount(activity, edit_usd);
                        if (amount == null) return;
                        if (saldo >= amount) {
                            confirmBizTransaction(business, amount, "USD");
                            materialDialog.dismiss();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);
            Picasso.get()
                    .load(s3 + "/companies/" + business.getLogo())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);
            name.setText(business.getName());
            ruc.setText(business.getRuc());

            dialog.show();
        }
    }

    /**
     * Same password step as the other confirmations. sendMoney2Biz takes the password before the
     * currency, the reverse of sendMoney and sendMoney2User, so the argument order matters here.
     */
    private void confirmBizTransaction(Business business, double amount, String moneda) {
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + amount + " " + moneda)
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText password = (EditText) materialDialog.findViewById(R.id.password);
                    if (!password.getText().toString().trim().isEmpty()) {
                        sendMoney2Biz(business, amount, password.getText().toString().trim(), moneda);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .build();

        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        show_pass.setOnClickListener(view -> {
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts with type biz and the business id as the recipient. Replies are handled as in
     * sendMoney2User.
     */
    private void sendMoney2Biz(Business biz, double amount, String password, String moneda) {
        showProgress(getResources().getString(R.string.sending));
        String ulr = "wallet/send";
        String url = host + ulr;
        Log.e("URL", url);
        RequestQueue volleyQueue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<?> keys = jsonObj.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            jsonData.put(key, jsonObj.getString(key));
                        }
                        if ("OK".equals(jsonData.get("status"))) {
                            handler.postDelayed(loadAmount, 1000);
                            if (unomas.transactionsFragment != null) { unomas.transactionsFragment.reload(); }
                            confirmTransactionDialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("type", "biz");
                params.put("to", biz.getId());
                params.put("amount", String.valueOf(amount));
                params.put("moneda", moneda);
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        volleyQueue.add(request);
    }
}
