/*
 * Shows a support menu as a list of account-help entries and routes each tap to a screen.
 * onCreateView reads the auth token from SessionManager and the API base URL from resources, then
 * fills the ListView through loadList, whose entries pair a display label with a key string. The
 * list adapter matches that key on click: most keys open an activity directly, while the
 * bank-account key first calls checkAccount, which POSTs the token to the server and, from the
 * reply, opens the bank verification screen, shows a pending notice, or offers a dialog leading to
 * user verification. Every options-menu action is hidden here.
 */
package ec.unomas.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserVerificationActivity;
import ec.unomas.app.support.CaptureBitcoinTransactionActivity;
import ec.unomas.app.support.ChangeEmailActivity;
import ec.unomas.app.support.ResetPasswordActivity;
import ec.unomas.app.support.TicketsActivity;
import ec.unomas.app.support.VerifyBankAccountActivity;
import ec.unomas.app.support.VerifyEmailActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportFragment extends Fragment {
    /**
     * Base API URL read in onCreateView; checkAccount appends "account/verification" to it
     * directly.
     */
    private String host;
    private FragmentActivity activity;
    /**
     * Holds only the auth token copied from the session; getParams reads it each time the
     * verification request is sent.
     */
    private User usuario = new User();
    private ListView list_data;
    SessionManager session;

    public SupportFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        activity = getActivity();

        // instanciando objeto SessionManager
        session = new SessionManager(activity.getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        // If the session map has no "auth_token" entry, get returns null and the stored token is
        // null.
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        setHasOptionsMenu(true);

        // Must be set before loadList, which installs the adapter on it.
        list_data = rootView.findViewById(R.id.list_data);

        loadList();

        return rootView;
    }

    /**
     * Hides every action of the shared menu, follow included; each id must exist in the menu
     * because the findItem results are used without a null check.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // MENU
        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem action_edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem action_send = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem action_add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);
        MenuItem action_near_me = menu.findItem(R.id.action_near_me);
        MenuItem action_notifications = menu.findItem(R.id.action_notifications);
        MenuItem action_chat = menu.findItem(R.id.action_chat);
        MenuItem action_search_topic = menu.findItem(R.id.action_search_topic);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem action_add_topic = menu.findItem(R.id.action_add_topic);
        MenuItem action_advanced_search = menu.findItem(R.id.action_advanced_search);
        MenuItem action_edit_match = menu.findItem(R.id.action_edit_match);
        MenuItem action_stop_match = menu.findItem(R.id.action_stop_match);
        MenuItem action_add_match = menu.findItem(R.id.action_add_game);
        MenuItem action_config = menu.findItem(R.id.action_config);
        MenuItem action_verify_account = menu.findItem(R.id.action_verify_account);
        MenuItem action_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        MenuItem action_requests = menu.findItem(R.id.action_solicitudes);
        MenuItem action_facebook = menu.findItem(R.id.action_facebook);
        MenuItem action_tron = menu.findItem(R.id.action_tron);
        MenuItem action_search_image = menu.findItem(R.id.action_search_image);

        action_near_me.setVisible(false);
        action_notifications.setVisible(false);
        action_chat.setVisible(false);
        action_search_topic.setVisible(false);
        action_filter.setVisible(false);
        action_add_topic.setVisible(false);
        action_advanced_search.setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        action_add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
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
        action_add_match.setVisible(false);
        action_config.setVisible(false);
        action_verify_account.setVisible(false);
        action_view_my_profile.setVisible(false);
        action_requests.setVisible(false);
        action_facebook.setVisible(false);
        action_tron.setVisible(false);
        action_search_image.setVisible(false);
    }

    /**
     * Cargando lista
     */
    public void loadList(){
        // Each Info pairs a localized label shown in the row with a fixed key; the keys here must
        // match the strings tested in the click listener in getView, or a tap on that row does
        // nothing.
        ArrayList<Info> data = new ArrayList<>();

        data.add(new Info(getResources().getString(R.string.tickets), "tickets"));
        data.add(new Info(getResources().getString(R.string.reset_password), "reset_password"));
        data.add(new Info(getResources().getString(R.string.change_email), "change_email"));
        data.add(new Info(getResources().getString(R.string.verify_email), "verify_email"));
        data.add(new Info(getResources().getString(R.string.verify_bank_account), "verify_bank_account"));

        CustomListAdapter customListAdapter = new CustomListAdapter(getContext(), data);
        list_data.setAdapter(customListAdapter);
    }

    /**
     * Adapter over the fixed list from loadList; each row is inflated from list_arrow and shows
     * the entry's name.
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
            // Positions serve as ids since the list does not change after loadList builds it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view; the ViewHolder kept as the
            // view's tag lets a recycled row skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_arrow, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's entry is refreshed on every bind, so a recycled row always refers to
            // the entry now at this position; the click listener reads it back from the tag
            // instead of capturing position.
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());

            // Dispatches on the entry key: tickets, reset_password, change_email and verify_email
            // open their screens at once, verify_bank_account first goes through the server check
            // in checkAccount, and a key that matches no branch does nothing.
            convertView.setOnClickListener(view -> {
                ViewHolder vh = (ViewHolder) view.getTag();

                if(vh.info.getValue().equals("tickets")){
                    Intent intent = new Intent(activity.getApplicationContext(), TicketsActivity.class);
                    startActivity(intent);
                }else if(vh.info.getValue().equals("reset_password")){
                    Intent intent = new Intent(activity.getApplicationContext(), ResetPasswordActivity.class);
                    startActivity(intent);
                }else if(vh.info.getValue().equals("change_email")){
                    Intent intent = new Intent(activity.getApplicationContext(), ChangeEmailActivity.class);
                    startActivity(intent);
                }else if(vh.info.getValue().equals("verify_email")){
                    Intent intent = new Intent(activity.getApplicationContext(), VerifyEmailActivity.class);
                    startActivity(intent);
                }else if(vh.info.getValue().equals("verify_bank_account")){
                    checkAccount();
                }else if(vh.info.getValue().equals("capture_bitcoin_transaction")){
                    Intent intent = new Intent(activity.getApplicationContext(), CaptureBitcoinTransactionActivity.class);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Per-row cache of the label view and of the entry last bound to that row.
         */
        class ViewHolder {
            TextView nameView;
            Info info;
        }
    }

    /**
     * Asks the server whether the user may verify a bank account, sending the session token as the
     * form field "token". Example replies: {"status":"OK","verified":"VERIFICADO"} opens
     * VerifyBankAccountActivity, {"status":"OK","verified":"PENDIENTE"} shows a short in-process
     * toast, status OK with any other verified value does nothing, and any status other than OK, a
     * missing one included, shows the verification dialog.
     */
    private void checkAccount(){
        String url = host + "account/verification";

        RequestQueue rq = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // Flattens the top-level JSON object into a string map; getString returns
                        // text for number and boolean values too, so only string comparisons
                        // follow.
                        Iterator<String> iteratorObj = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iteratorObj.hasNext()) {
                            String key = iteratorObj.next();
                            data.put(key, jsonObject.getString(key));
                        }

                        // OK
                        if("OK".equals(data.get("status"))){
                            if("VERIFICADO".equals(data.get("verified"))){
                                // The reply can arrive after the fragment has left its activity;
                                // returning here keeps a detached fragment from calling
                                // startActivity.
                                if (getActivity() == null) return;
                                Intent intent = new Intent(activity.getApplicationContext(), VerifyBankAccountActivity.class);
                                startActivity(intent);
                            }else if("PENDIENTE".equals(data.get("verified"))){
                                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.your_verification_is_in_process), Toast.LENGTH_SHORT).show();
                            }
                        }else{ // ERROR
                            // Same detachment guard, here before building a dialog on the
                            // activity.
                            if (getActivity() == null) return;
                            showVerificationBox();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Maximum retries is zero, so the request is attempted once and any failure goes straight
        // to the error listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        rq.add(postRequest);
    }

    /**
     * Shown when the server does not report status OK; the positive button opens
     * UserVerificationActivity and the negative button only closes the dialog.
     */
    private void showVerificationBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.verification_required)
                .content(R.string.to_verify_bank_account_you_need_verification)
                .positiveText(R.string.verificar)
                .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                    Intent intent = new Intent(activity.getApplicationContext(), UserVerificationActivity.class);
                    startActivity(intent);
                })
                .negativeText(R.string.cancel)
                .show();
    }
}
