/*
 * Shows the signed-in user's chat inbox as a paged list and lets the user open, delete or start
 * chats. onCreate reads the auth token from the session and the API and image base URLs from
 * resources. onViewCreated hands the shared mItemList to the adapter, and ItemInteractionListener
 * fills it by POSTing to chat/inbox with limit and skip, turning each reply into Chat objects
 * through fillList. ItemViewHolder draws each chat's avatar, sender, preview and time, opens
 * ChatActivity on tap and asks to delete on long press. Deleting and phone search each show a
 * blocking progress dialog and send one POST with the token; a successful delete reloads the inbox
 * from the first page.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Chat;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RecyclerFragment of Chat items. The overrides createAdapter, createInteraction and
 * onCreateLayoutManager supply the row factory, the paging listener and a vertical linear layout.
 * All network state is kept in fields: the token in usuario, the base URLs in host and s3, and the
 * paging position in skip.
 */
public class InboxFragment extends RecyclerFragment<Chat> {
    /**
     * The same list instance is given to the adapter in onViewCreated, so requestRefresh and
     * requestMore change the rows by mutating it in place and then notifying the header adapter.
     * Assigning a new list to this field would leave the adapter on the old one.
     */
    private List<Chat> mItemList = new ArrayList<>();
    private UNOMAS unomas;
    private FragmentManager fm;
    private FragmentActivity activity;
    private MaterialDialog phoneSearchDialog;
    /**
     * Base URL for images, read from the s3 string resource in onCreate; bind appends "/photos/"
     * or "/avatars/" and the file name to it.
     */
    private String s3 = "";
    /**
     * API base URL from resources. Endpoint paths such as "chat/inbox" are appended with no
     * separator, so this value must end with a slash.
     */
    private String host;
    /**
     * Page size sent as the limit parameter; a page holding fewer chats than this is taken as the
     * last one.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. requestRefresh resets it to 0 and every successful page
     * adds limit, so it runs 0, 20, 40 and so on.
     */
    private int skip = 0;
    /**
     * Holds the dialog from the latest showProgress call; the request callbacks dismiss whichever
     * dialog is stored here.
     */
    private ProgressDialog progressDialog;
    /**
     * Only the auth token is set on this User, and it is sent as the token parameter of every
     * request in this class.
     */
    private User usuario = new User();
    SessionManager session;

    public static InboxFragment newInstance() {
        return new InboxFragment();
    }

    /**
     * Runs before the view exists, so the token, s3 and host are ready before any request is
     * built. setHasOptionsMenu(true) makes the fragment take part in the menu callbacks below.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        activity = getActivity();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token comes from the session map under "auth_token"; if that key is absent, the
        // token is null and requests send it as such.
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        setHasOptionsMenu(true);
    }

    /**
     * The host menu holds items for many screens. This method hides all of them except componer,
     * which starts a new chat by phone number. Each findItem result is used without a null check,
     * so every id looked up here must exist in the menu the activity inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem searchAdvancedItem = menu.findItem(R.id.action_advanced_search);
        MenuItem nearMe = menu.findItem(R.id.action_near_me);
        MenuItem result_item = menu.findItem(R.id.action_results);
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send_item = menu.findItem(R.id.action_send);
        MenuItem scann_item = menu.findItem(R.id.action_scann);
        MenuItem bank_transfer = menu.findItem(R.id.bank_transfer);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_cliente = menu.findItem(R.id.action_add_client);
        MenuItem files_item = menu.findItem(R.id.files);
        MenuItem listeners_item = menu.findItem(R.id.action_listeners);
        MenuItem add_listening_item = menu.findItem(R.id.action_add_listening);
        MenuItem add_album_item = menu.findItem(R.id.action_add_album);
        MenuItem friend_transfer = menu.findItem(R.id.friend_transfer);
        MenuItem componer = menu.findItem(R.id.componer);
        MenuItem invitar = menu.findItem(R.id.action_invite);
        MenuItem buscar_item = menu.findItem(R.id.action_search_topic);
        buscar_item.setVisible(false);
        MenuItem filtrar_item = menu.findItem(R.id.action_filter);
        filtrar_item.setVisible(false);
        MenuItem add_topic = menu.findItem(R.id.action_add_topic);
        MenuItem transferir_paypal_item = menu.findItem(R.id.action_transfer_paypal);
        transferir_paypal_item.setVisible(false);
        add_topic.setVisible(false);
        invitar.setVisible(false);
        // componer is the only item left visible on this screen; selecting it reaches
        // showPhoneSearchBox through onOptionsItemSelected.
        componer.setVisible(true);
        friend_transfer.setVisible(false);
        add_album_item.setVisible(false);
        add_listening_item.setVisible(false);
        listeners_item.setVisible(false);
        files_item.setVisible(false);
        add_cliente.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        bank_transfer.setVisible(false);
        scann_item.setVisible(false);
        send_item.setVisible(false);
        suscribirNegocio.setVisible(false);
        datos_cliente.setVisible(false);
        searchItem.setVisible(false);
        searchAdvancedItem.setVisible(false);
        nearMe.setVisible(false);
        result_item.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit_profile.setVisible(false);
        MenuItem editar_match = menu.findItem(R.id.action_edit_match);
        editar_match.setVisible(false);
        MenuItem detener_match = menu.findItem(R.id.action_stop_match);
        detener_match.setVisible(false);
        MenuItem add_game_item = menu.findItem(R.id.action_add_game);
        add_game_item.setVisible(false);
        MenuItem transferir_bitcoin_item = menu.findItem(R.id.action_transfer_bitcoin);
        transferir_bitcoin_item.setVisible(false);
        MenuItem transferir_ethereum_item = menu.findItem(R.id.action_transfer_ethereum);
        transferir_ethereum_item.setVisible(false);
        MenuItem transferir_tron_item = menu.findItem(R.id.action_transfer_tron);
        transferir_tron_item.setVisible(false);
        MenuItem transferir_paypal_item_ = menu.findItem(R.id.action_transfer_paypal);
        transferir_paypal_item_.setVisible(false);
        MenuItem transferir_airtm_item = menu.findItem(R.id.action_transfer_airtm);
        transferir_airtm_item.setVisible(false);
        MenuItem patrocinar_item = menu.findItem(R.id.action_patrocinar);
        patrocinar_item.setVisible(false);
        MenuItem editar_suscripcion_item = menu.findItem(R.id.action_edit_suscription);
        editar_suscripcion_item.setVisible(false);
        MenuItem transferencias_item = menu.findItem(R.id.action_transfers);
        transferencias_item.setVisible(false);
        MenuItem editar_conyuge_item = menu.findItem(R.id.action_conyuge);
        editar_conyuge_item.setVisible(false);
        MenuItem herederos_item = menu.findItem(R.id.action_herederos);
        herederos_item.setVisible(false);
        MenuItem facturas_item = menu.findItem(R.id.action_facturas);
        facturas_item.setVisible(false);
        MenuItem reportes_item = menu.findItem(R.id.action_reportes);
        reportes_item.setVisible(false);
        MenuItem api_patrocinado_item = menu.findItem(R.id.action_activar_pactrocinado);
        api_patrocinado_item.setVisible(false);
        MenuItem marcarLeido_item = menu.findItem(R.id.action_mark_as_read);
        marcarLeido_item.setVisible(false);
        MenuItem puntosAnuladosItem = menu.findItem(R.id.action_deleted_points);
        puntosAnuladosItem.setVisible(false);
        MenuItem configuracionItem = menu.findItem(R.id.action_config);
        configuracionItem.setVisible(false);
        MenuItem verifiarCuentaItem = menu.findItem(R.id.action_verify_account);
        verifiarCuentaItem.setVisible(false);
        MenuItem transferenciasWesternItem = menu.findItem(R.id.action_western_union);
        transferenciasWesternItem.setVisible(false);
        MenuItem winner_item = menu.findItem(R.id.acciones_winner);
        winner_item.setVisible(false);
        MenuItem verMiPerfil_item = menu.findItem(R.id.action_view_my_profile);
        verMiPerfil_item.setVisible(false);
        MenuItem solicitudes_item = menu.findItem(R.id.action_solicitudes);
        solicitudes_item.setVisible(false);
        MenuItem coin_item = menu.findItem(R.id.action_coin);
        coin_item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.componer) {
            showPhoneSearchBox();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //call super method
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (phoneSearchDialog != null && phoneSearchDialog.isShowing()) phoneSearchDialog.dismiss();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hands mItemList to the adapter before any data arrives, so the list starts empty and
        // later fills through the same reference. Changes are announced through getHeaderAdapter,
        // both here and after each page is loaded.
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Chat.class, new ViewHolderFactory<ViewHolder>() {

                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected RecyclerFragment<Chat>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Builds a fresh ItemInteractionListener instead of reusing the one from
        // createInteraction, and runs its requestRefresh. skip goes back to 0 and mItemList is
        // replaced by the first page. The base requestComplete, requestMore or requestFailure
        // calls that follow are made on this new listener object.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the chats array from an inbox reply into Chat objects, in array order. Each element,
     * and each nested user, biz and employee object, is first copied into a String map with
     * getString, which turns nested objects into their JSON text; that text is then parsed again
     * with new JSONObject. Missing keys give null from the map, so the setters receive null. A
     * JSONException stops the loop and returns the chats built so far: with five elements and a
     * malformed user in the fourth, the result holds three chats.
     */
    private List<Chat> fillList(JSONArray data){
        List<Chat> lista = new ArrayList<Chat>();
        try {
            for(int i = 0; i<data.length(); i++){
                JSONObject obj = data.getJSONObject(i);
                Iterator<?> keysotros = obj.keys();
                Map<String, String> map = new HashMap<>();
                while( keysotros.hasNext() ){
                    String key = (String)keysotros.next();
                    // Android's org.json getString also renders numbers and booleans as text, so 5
                    // becomes "5" and true becomes "true".
                    map.put(key, obj.getString(key));
                }
                Chat chat = new Chat();
                chat.setId(map.get("id"));
                chat.setType(map.get("type"));
                chat.setBizId(map.get("biz_id"));
                chat.setRefId(map.get("ref_id"));
                chat.setUserId(map.get("user_id"));
                chat.setUsuarioId(map.get("usuario_id"));
                chat.setSenderId(map.get("sender_id"));
                chat.setTipo(map.get("tipo"));
                // msg is set only when the key is present; a chat without it keeps Chat's own
                // initial value.
                if(map.get("msg") != null) {
                    chat.setMsg(map.get("msg"));
                }
                chat.setUpdated(map.get("updated_at"));
                // Boolean.parseBoolean returns true only for "true" in any letter case. A missing
                // key gives null, which parses as false, and so does "1".
                chat.setReaded(Boolean.parseBoolean(map.get("readed")));
                chat.setReceived(Boolean.parseBoolean(map.get("received")));
                // The user object is expected on every chat. Its name, email, avatar, phone,
                // gender, rank and profession are copied into a User with a Profile, which bind
                // later reads for the name, description and fallback avatar.
                JSONObject objUser = new JSONObject(map.get("user"));
                Iterator<?> keysotrosUser = objUser.keys();
                Map<String, String> mapUser = new HashMap<>();
                while( keysotrosUser.hasNext() ){
                    String key = (String)keysotrosUser.next();
                    mapUser.put(key, objUser.getString(key));
                }
                User user = new User();
                Profile profile = new Profile();
                user.setId(mapUser.get("id"));
                user.setFirstName(mapUser.get("first_name"));
                user.setLastName(mapUser.get("last_name"));
                user.setEmail(mapUser.get("email"));
                profile.setAvatar(mapUser.get("avatar"));
                profile.setPhone(mapUser.get("phone"));
                profile.setGender(mapUser.get("gender"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(mapUser.get("rank")));
                Profession profession = new Profession();
                // The text of the profession value is wrapped in a Profession that holds only a
                // name, which bind shows as the description of non-business chats.
                profession.setName(mapUser.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                chat.setUser(user);
                // With org.json, a JSON null is turned into the text "null" and is not a Java
                // null, so that text is skipped like an absent key.
                if(map.get("biz") != null && !map.get("biz").equals("null")) {
                    JSONObject objBiz = new JSONObject(map.get("biz"));
                    Iterator<?> keysotrosBiz = objBiz.keys();
                    Map<String, String> mapBiz = new HashMap<>();
                    while( keysotrosBiz.hasNext() ){
                        String key = (String)keysotrosBiz.next();
                        mapBiz.put(key, objBiz.getString(key));
                    }
                    // Only the business name and logo are kept; bind shows the name after the
                    // employee's position.
                    Business biz = new Business();
                    biz.setName(mapBiz.get("name"));
                    biz.setLogo(mapBiz.get("logo"));
                    chat.setBusiness(biz);
                }

                if(map.get("employee") != null && !map.get("employee").equals("null")) {
                    JSONObject objEmployee = new JSONObject(map.get("employee"));
                    Iterator<?> keysotrosEmployee = objEmployee.keys();
                    Map<String, String> mapEmployee = new HashMap<>();
                    while( keysotrosEmployee.hasNext() ){
                        String key = (String)keysotrosEmployee.next();
                        mapEmployee.put(key, objEmployee.getString(key));
                    }
                    // Only photo and cargo are kept; bind uses photo as the avatar and cargo as
                    // the first words of the description.
                    Employee employee = new Employee();
                    employee.setPhoto(mapEmployee.get("photo"));
                    employee.setCargo(mapEmployee.get("cargo"));
                    chat.setEmployee(employee);
                }
                lista.add(chat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lista;
    }

    public void showProgress(String msg) {
        // Each call makes and shows a new dialog and stores it in progressDialog, where the delete
        // and search callbacks find it to dismiss it. The transparent window background leaves
        // only the dialog's styled content visible.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        // The dialog cannot be cancelled by the user. It closes only when the request's callback
        // dismisses it, or with the view.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void showConfirmDeleteChat(Chat chat){
        // Asks before deleting: only the positive button calls deleteChat, while cancelling leaves
        // the chat untouched. The title and message reuse the comment-deletion strings.
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_comment)
                .content(R.string.confirm_delete_comment)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteChat(chat))
                .negativeText(R.string.cancel)
                .show();
    }

    public void deleteChat(Chat chat){
        // Deletes a chat on the server by POSTing the token to host + "chat/" + id + "/destroy",
        // so for id 42 the path ends in "chat/42/destroy". On status "OK" the inbox is reloaded
        // from the first page; the row only disappears after the server confirms, and nothing is
        // removed locally beforehand. Any other status shows the server's error text.
        showProgress(getResources().getString(R.string.deleting));
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String url = host + "chat/" + chat.getId() + "/destroy";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before the activity check, so the dialog closes even when the
                    // fragment has already been detached.
                    progressDialog.dismiss();
                    // The reply can arrive after the fragment has left its activity. getActivity
                    // then returns null, and the toasts and reload below are skipped.
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Every top-level value is read as a string so that status can be compared
                        // and error shown directly.
                        Iterator<?> keys = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            map.put(key, obj.getString(key));
                        }
                        // A reply without a "status" key is handled as a failure.
                        if ("OK".equals(map.get("status"))){
                            reload();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not a valid JSON object ends up here and shows the same
                        // generic connection error as a network failure.
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero initial timeout, zero retries and a zero backoff multiplier: the delete is sent a
        // single time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    private void showPhoneSearchBox(){
        // autoDismiss(false) keeps the dialog open after Search is pressed, so a wrong or unknown
        // number can be corrected in place. The dialog is closed in searchPhoneNumber only on a
        // match, or in onDestroyView, which is why it is kept in phoneSearchDialog.
        // TYPE_CLASS_NUMBER brings up a numeric keyboard.
        phoneSearchDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.start_chat_with))
                .content(R.string.input_phone_to_chat)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.mobile, R.string.empty, (dialog, input) -> {
                    // Input made only of spaces counts as empty.
                    if(!input.toString().trim().isEmpty()){
                        searchPhoneNumber(input.toString().trim());
                    } else {
                        // Empty input leaves the dialog open and repeats the prompt as a toast.
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_to_chat), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Looks up a user by phone number with a POST to host + "chat/phone/search", sending the token
     * and the trimmed number. On status "OK" the dialog closes and ChatActivity opens a direct
     * chat with the user found. Any other status shows the server's error, and the dialog stays
     * open for another try. The activity field captured in onCreate serves as the context for the
     * toasts and the intent.
     */
    private void searchPhoneNumber(final String phone){
        showProgress(getResources().getString(R.string.searching));
        String url = host + "chat/phone/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonn = new JSONObject(response);
                        Iterator<?> keys = jsonn.keys();
                        Map<String, String> map = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            map.put(key, jsonn.getString(key));
                        }
                        if ("OK".equals(map.get("status"))){
                            // The phone dialog closes only on a match. The activity check follows
                            // it so that no activity is started once the fragment is detached.
                            phoneSearchDialog.dismiss();
                            if (getActivity() == null) return;
                            Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
                            // A new direct chat has type "user" and no business or reference, so
                            // biz_id and ref_id are empty. usuario_id is the user_id from the
                            // server, the same extra a row tap sends for an existing chat.
                            intent.putExtra("type", "user");
                            intent.putExtra("biz_id", "");
                            intent.putExtra("ref_id", "");
                            intent.putExtra("usuario_id", map.get("user_id"));
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Holds one inflated list_inbox row. The view lookups run once per holder and are cached in
     * the inner ViewHolder, so bind only sets values.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Chat> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(InboxFragment.this.getActivity()).inflate(R.layout.list_inbox, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);
            holder.checked = itemView.findViewById(R.id.checked);
            holder.msg = itemView.findViewById(R.id.msg);
            holder.photo = itemView.findViewById(R.id.photo);
            holder.image = itemView.findViewById(R.id.image);
            holder.link = itemView.findViewById(R.id.link);
            holder.audio = itemView.findViewById(R.id.mic);
            holder.location = itemView.findViewById(R.id.location);
            holder.contact = itemView.findViewById(R.id.contact);
            holder.archivo = itemView.findViewById(R.id.archivo);
            holder.money = itemView.findViewById(R.id.money);
            holder.video = itemView.findViewById(R.id.video);
            holder.updated = itemView.findViewById(R.id.updated);
        }

        @Override
        public void bind(Chat item, int position) {
            // Rows are recycled, so bind has to set or reset every view it touches; the current
            // chat is kept in holder.chat.
            holder.chat = item;
            holder.name.setText(holder.chat.getUser().getFullname());
            boolean avatarLoaded = false;
            // For business ("biz") and "job" chats with an employee, the avatar is the employee's
            // photo under s3 + "/photos/", and the description reads cargo, the R.string.en word
            // and the business name. Other types show the sender's profession instead. An empty
            // photo name leaves avatarLoaded false, so the user-avatar path below runs.
            if(holder.chat.getType().equals("biz") || holder.chat.getType().equals("job")) {
                if(holder.chat.getEmployee() != null) {
                    if (!holder.chat.getEmployee().getPhoto().equals("")) {
                        // RGB_565 uses two bytes per pixel instead of four, and fit with
                        // centerCrop decodes the image to the ImageView's size and crops it to
                        // fill. The placeholder shows while loading and the error drawable shows
                        // on failure.
                        Picasso.get().load(s3 + "/photos/" + holder.chat.getEmployee().getPhoto()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_person_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
                        avatarLoaded = true;
                    }
                    holder.description.setText(holder.chat.getEmployee().getCargo() + " " + getResources().getString(R.string.en) + " " + holder.chat.getBusiness().getName());
                }
            } else {
                holder.description.setText(holder.chat.getUser().getProfile().getProfession().getName());
            }
            // Fallback when no employee photo was loaded: the sender's avatar under s3 +
            // "/avatars/", so s3 "X" and avatar "a.jpg" give "X/avatars/a.jpg". Without an avatar,
            // a bundled default is picked by gender: "m" gives the male image and any other value
            // the female one.
            if(!avatarLoaded) {
                if (holder.chat.getUser().getProfile().getAvatar() != null && !holder.chat.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get().load(s3 + "/avatars/" + holder.chat.getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_person_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
                } else {
                    if(holder.chat.getUser().getProfile().getGender().equals("m")){
                        Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                    } else {
                        Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                    }
                }
            }
            // All type icons are hidden first, since a recycled row may still show the icon of the
            // chat it held before; the branch below then shows at most one.
            holder.photo.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.link.setVisibility(View.GONE);
            holder.audio.setVisibility(View.GONE);
            holder.location.setVisibility(View.GONE);
            holder.contact.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.archivo.setVisibility(View.GONE);
            holder.money.setVisibility(View.GONE);
            // tipo picks the preview line. For plain text, line breaks are removed without adding
            // spaces, so "hi\nthere" becomes "hithere". Audio, contact and file show msg as
            // stored, and the other media types show a fixed label.
            if(holder.chat.getTipo().equals("text")){
                holder.msg.setText(holder.chat.getMsg().replace("\n", ""));
            } else if(holder.chat.getTipo().equals("image")) {
                holder.msg.setText(getResources().getString(R.string.photo));
                holder.photo.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("image_link")) {
                holder.msg.setText(getResources().getString(R.string.image));
                holder.image.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("link")) {
                holder.msg.setText(getResources().getString(R.string.link));
                holder.link.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("audio")) {
                holder.msg.setText(holder.chat.getMsg());
                holder.audio.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("location")) {
                holder.msg.setText(getResources().getString(R.string.location));
                holder.location.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("contact")) {
                holder.msg.setText(holder.chat.getMsg());
                holder.contact.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("video")) {
                holder.msg.setText(getResources().getString(R.string.video));
                holder.video.setVisibility(View.VISIBLE);
            } else if(holder.chat.getTipo().equals("file")) {
                holder.msg.setText(holder.chat.getMsg());
                holder.archivo.setVisibility(View.VISIBLE);
            }  else if(holder.chat.getTipo().equals("money")) {
                // Money chats show the amount followed by " USD", so a msg of "15" appears as "15
                // USD".
                holder.msg.setText(holder.chat.getMsg() + " USD");
                holder.money.setVisibility(View.VISIBLE);
            } else {
                // An unknown tipo clears the text and leaves every icon hidden.
                holder.msg.setText("");
            }
            // The update time is shown as relative text through Utils.timeAgo, using the
            // updated_at value that fillList stored.
            holder.updated.setText(Utils.timeAgo(holder.chat.getUpdated()));
            // The icon is set when the chat was received and cleared otherwise, since rows are
            // recycled.
            if(holder.chat.getReceived()){
                holder.checked.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else {
                holder.checked.setImageDrawable(null);
            }
            // The chat is stored as the row's tag and read back in both listeners, so a tap always
            // acts on the chat bound last, not on one from an earlier bind.
            holder.item.setTag(holder.chat);
            // A tap opens ChatActivity with the chat's type, biz_id, ref_id and usuario_id, the
            // same four extras the phone search sends.
            holder.item.setOnClickListener(view -> {
                Chat mChat = (Chat) view.getTag();
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                intent.putExtra("type", mChat.getType());
                intent.putExtra("biz_id", mChat.getBizId());
                intent.putExtra("ref_id", mChat.getRefId());
                intent.putExtra("usuario_id", mChat.getUsuarioId());
                startActivity(intent);
            });
            holder.item.setOnLongClickListener(view -> {
                // A long press asks for confirmation before anything is sent to the server.
                showConfirmDeleteChat((Chat) view.getTag());
                // Returning true consumes the long press, so the chat is not opened as well.
                return true;
            });
        }

        /**
         * Plain holder for a row's views and its chat; the fields are filled in the ItemViewHolder
         * constructor and in bind.
         */
        class ViewHolder {
            Chat chat;
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView description;
            ImageView checked;
            TextView msg;
            ImageView photo;
            ImageView image;
            ImageView link;
            ImageView audio;
            ImageView location;
            ImageView contact;
            ImageView archivo;
            ImageView video;
            ImageView money;
            TextView updated;
        }
    }

    /**
     * Loads inbox pages for the base fragment. Both methods POST to host + "chat/inbox" with the
     * token, limit and skip. requestRefresh restarts at skip 0 and replaces the list; requestMore
     * continues from the current skip and appends. Inside the lambdas, super refers to the base
     * InteractionListener, so super.requestMore() runs the base method and not the override in
     * this class.
     */
    private class ItemInteractionListener extends RecyclerFragment<Chat>.InteractionListener {

        private ItemInteractionListener() {
            super();
        }

        public void requestRefresh() {
            // Reset before the request is queued; getParams reads this field, so the first page is
            // asked for with skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "chat/inbox";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Returns early once the fragment is detached, since the adapter update,
                        // toasts and getResources below need an attached fragment.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonn = new JSONObject(response);
                            Iterator<?> keys = jsonn.keys();
                            Map<String, String> map = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                map.put(key, jsonn.getString(key));
                            }
                            if ("OK".equals(map.get("status"))){
                                // skip moves past the page just received, e.g. from 0 to 20, so
                                // the next requestMore asks for chats 20 to 39.
                                skip = skip + limit;
                                JSONArray avisos_js = new JSONArray(map.get("chats"));
                                List<Chat> newList = fillList(avisos_js);
                                // Cleared and refilled in place, because the adapter holds this
                                // same list instance.
                                mItemList.clear();
                                mItemList.addAll(newList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page marks the end: 7 chats with limit 20 call
                                // requestComplete, while exactly 20 call the base requestMore. A
                                // final page of exactly 20 therefore leads to one more request,
                                // which returns fewer and completes.
                                if(newList.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                // A non-OK status reports failure to the base listener and shows
                                // the server's error text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed, including a chats value that is not
                            // an array, is treated as a failed request.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout and zero retries: the request is sent once, and a failure goes
            // straight to the error branch.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(postRequest);
        }

        /**
         * Requests the page at the current skip without resetting it and appends it to mItemList
         * on success. It expects requestRefresh to have run first, so that skip already points
         * past the rows on screen. After one 20-row page it sends skip 20; if 20 more rows come
         * back, the list grows to 40 and skip to 40.
         */
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "chat/inbox";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonn = new JSONObject(response);
                            Iterator<?> keys = jsonn.keys();
                            Map<String, String> map = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                map.put(key, jsonn.getString(key));
                            }
                            if ("OK".equals(map.get("status"))){
                                skip = skip + limit;
                                JSONArray avisos_js = new JSONArray(map.get("chats"));
                                List<Chat> newList = fillList(avisos_js);
                                // Appended rather than replaced, so earlier pages stay on screen.
                                mItemList.addAll(newList);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(newList.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                // On failure skip is left unchanged, so a later request asks for
                                // the same page again.
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(postRequest);
        }
    }
}
