/*
 * Shows which of the device contacts can be invited to the service, in the recycler list supplied
 * by RecyclerFragment, and posts an invite for a chosen contact. init hands over the contact list
 * and starts a refresh. fillBlock then reads phone numbers for a window of contacts starting at
 * skip and normalises them into tempList. The listener posts those numbers to "invite/load" and
 * keeps, in mItemList, the contacts whose first number the server echoes back, advancing skip as
 * each page is answered. The invite button calls saveInvite, which posts to "invite/store" and
 * records the contact in invited, so bind keeps its button disabled.
 */
package ec.unomas.app.friends;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Contact;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Phone;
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

public class InviteFragment extends RecyclerFragment<Contact>{
    /**
     * Number of contacts read per block in fillBlock, and the step skip moves by after each
     * answered page.
     */
    private int limit = 15;
    /**
     * Index in contacts where the next block starts; requestRefresh resets it to zero and each
     * successful "invite/load" response adds limit.
     */
    private int skip = 0;
    /**
     * Holds only what onCreate copies from the session: auth token, country and first name.
     */
    private User usuario = new User();
    private ProgressDialog progressDialog;
    SessionManager session;
    private UNOMAS unomas;
    private String host;
    /**
     * Contacts invited while this fragment lives, kept in memory only; bind compares against it by
     * first phone number.
     */
    private List<Contact> invited;
    /**
     * Every device contact handed over by init; fillBlock pages through it by index.
     */
    private ArrayList<Contact> contacts;
    /**
     * The list object given to the adapter in onViewCreated; responses clear or append to it in
     * place rather than reassigning it, so notifyDataSetChanged reaches the same list.
     */
    private List<Contact> mItemList;
    /**
     * Candidates for the request in flight, each with at least one phone. getParams and fillList
     * both read this field, so it must not be replaced between sending a request and handling its
     * response.
     */
    private List<Contact> tempList;
    private FragmentManager fm;


    public static InviteFragment newInstance() {
        return new InviteFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance on the application object so other code can reach it; onDestroy
        // undoes this.
        unomas = ((UNOMAS) getActivity().getApplication());
        unomas.inviteFragment = this;

        // Session class instance
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));
        country.setExt(user.get("country_ext"));
        // The country extension stored here is what fillBlock strips from every phone number.
        this.usuario.getProfile().setCountry(country);
        this.usuario.setFirstName(user.get("first_name"));

        // Base API URL; "invite/load" and "invite/store" are appended to it.
        this.host = this.getString(R.string.api_url);
        this.invited = new ArrayList<>();
        this.contacts = new ArrayList<>();
        this.mItemList = new ArrayList<>();
        this.tempList = new ArrayList<>();
    }

    /**
     * Builds tempList from contacts starting at skip, querying the contacts provider for each
     * contact's numbers. It recurses block by block until tempList holds more than limit contacts
     * or the contacts run out.
     */
    private void fillBlock(){

        List<Contact> listaLocal = new ArrayList<>();
        // End of the window, capped at the list size; for example skip 30, limit 15 and 40
        // contacts gives 40, so indexes 30 to 39 are read.
        int landmark = (skip + limit) < contacts.size() ? (skip + limit) : contacts.size();
        for(int i=skip;i<landmark;i++){
            listaLocal.add(this.contacts.get(i));
        }
        // An empty window means skip is past the end, which also ends the recursion.
        if(listaLocal.size() > 0) {
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = CommonDataKinds.Phone.CONTENT_URI;
            String ext = this.usuario.getProfile().getCountry().getExt();
            for (Contact contact : listaLocal) {

                String selection = CommonDataKinds.Phone.CONTACT_ID + " = ?";
                // One query per contact, matching phone rows by CONTACT_ID.
                Cursor phoneCursor = cr.query(uri, null, selection, new String[]{contact.getId()}, null);
                ArrayList<Phone> phones = new ArrayList<>();
                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {
                        try {
                            // Rows whose HAS_PHONE_NUMBER is not positive are skipped; any
                            // exception while reading a row is caught below, so only that row is
                            // dropped.
                            boolean phoneExists = (Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0);
                            if (phoneExists) {
                                String number = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                                // Strips spaces, then every occurrence of the country extension
                                // (not only a leading one), then dashes.
                                number = number.replace(" ", "").replace(ext, "").replace("-", "").trim();
                                boolean isNewNumber = true;
                                // Skips a number already collected for this contact, so the same
                                // number stored twice is kept once.
                                for (Phone phone : phones) {
                                    if (phone.getNumber().equals(number)) {
                                        isNewNumber = false;
                                    }
                                }
                                if (isNewNumber) {
                                    if (Utils.isValidInteger(number)) {
                                        int n = Integer.parseInt(number);
                                        // Parsing drops leading zeros, so the length check counts
                                        // significant digits only: "0991234567" parses to
                                        // 991234567, which has 9 digits, and is stored as
                                        // "0991234567". Shorter numbers are discarded.
                                        if (String.valueOf(n).length() >= 9) {
                                            Phone auxPhone = new Phone();
                                            auxPhone.setNumber("0" + String.valueOf(n));
                                            auxPhone.setType(Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.TYPE))));
                                            phones.add(auxPhone);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                        }
                    }
                }
                // Every contact in the window gets a phone list, possibly empty; only non-empty
                // ones go into tempList.
                contact.setPhones(phones);
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }
            for(Contact contact : listaLocal){
                if(contact.getPhones().size()>0){
                    tempList.add(contact);
                }
            }
            // The test uses the total in tempList, not this block's count. With 40 contacts that
            // all have phones, block 0–14 gives 15, so skip becomes 15 and block 15–29 raises the
            // total to 30, which stops it. skip is left at 15 and the "invite/load" response moves
            // it to 30.
            if(tempList.size()<=limit){
                skip+=limit;
                fillBlock();
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's reference only if it still points here, so a newer instance
        // that already registered is not unset.
        if (unomas.inviteFragment == this) unomas.inviteFragment = null;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Passes the shared list rather than a copy; later changes to mItemList show after a
        // notify.
        getOriginAdapter().setItemList( this.mItemList );
        getHeaderAdapter().notifyDataSetChanged();

        this.getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }


    /**
     * Must be called after onCreate, since reload needs host, the session token and an attached
     * activity; it replaces any earlier list and starts again from skip 0.
     */
    public void init(ArrayList<Contact> contacts){
        this.contacts = contacts;

        this.reload();
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Contact.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Uses a new listener instance rather than the one from createInteraction, and starts the
        // first page through it.
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Contact> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_invite, parent, false));
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.phone = (TextView) itemView.findViewById(R.id.phone);
            holder.invite_btn = (Button) itemView.findViewById(R.id.invite_btn);
        }

        @Override
        public void bind(Contact contact,int position) {
            holder.contact = contact;
            holder.name.setText(holder.contact.getName());
            // Shows the first phone only; contacts reach the list only after fillBlock has given
            // them at least one phone, so index 0 exists.
            holder.phone.setText(holder.contact.getPhones().get(0).getNumber());

            // Views are recycled, so the button is reset before the invited check; without this a
            // reused row could keep a previous contact's disabled state.
            holder.invite_btn.setEnabled(true);
            holder.invite_btn.setText(getResources().getString(R.string.invite));
            for (Contact cIn:invited){
                // A contact counts as invited when its first number matches that of any invited
                // contact.
                if(cIn.getPhones().get(0).getNumber().equals(contact.getPhones().get(0).getNumber())){
                    holder.invite_btn.setEnabled(false);
                    holder.invite_btn.setText(getResources().getString(R.string.invited));
                }
            }

            // The click handler reads the holder from the tag, so saveInvite updates the button of
            // the row that was clicked.
            holder.invite_btn.setTag(holder);
            holder.invite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    saveInvite(vh);
                }
            });

        }

        /**
         * Plain bag of the views for one row and the contact currently bound to it.
         */
        class ViewHolder {
            Contact contact;
            TextView name;
            TextView phone;
            Button invite_btn;

        }

    }
    /**
     * Drives paging: a refresh starts over from skip 0 and replaces the list, and each later page
     * appends.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            if(contacts.size()>0) {
                skip = 0;
                tempList = new ArrayList<>();
                // fillBlock fills tempList and moves skip up to the start of the last block it
                // read.
                fillBlock();
                if (tempList.isEmpty()) {
                    // No contact in the scanned blocks had a usable number, so nothing is sent and
                    // the list is marked complete.
                    ItemInteractionListener.super.requestComplete();
                } else {
                    RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
                    String url = host+"invite/load";
                    Log.e("URL", url);
                    StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The fragment is no longer attached; the response is dropped without
                            // touching views or resources.
                            if (getActivity() == null) return;
                            try {
                                JSONObject respuesta = new JSONObject(response);
                                Iterator<?> keys = respuesta.keys();
                                Map<String, String> rpse = new HashMap<>();
                                // Flattens the top-level JSON into strings; arrays become their
                                // JSON text, which is why "phones" is parsed again below.
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = respuesta.getString(key);
                                    rpse.put(key, value);
                                }
                                // Only the exact status "OK" counts as success; anything else
                                // shows the server's "error" text.
                                if ("OK".equals(rpse.get("status"))) {
                                    // Moves past the block that fillBlock left skip pointing at.
                                    skip = skip + limit;
                                    JSONArray resultado = new JSONArray(rpse.get("phones"));
                                    List<Contact> matches = fillList(resultado);
                                    // A refresh replaces what was shown rather than adding to it.
                                    mItemList.clear();
                                    mItemList.addAll( matches );
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // With no matches in this page, requestMore is used so later
                                    // blocks can still be tried.
                                    if(matches.size() > 0){
                                        ItemInteractionListener.super.requestComplete();
                                    }else{
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(),rpse.get("error"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() { // Listener para errores del servidor
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }) {     // Creando un mapa de parámetros para el pase al método HTTP Post
                        @Override
                        protected Map<String, String> getParams() {
                            StringBuilder sb = new StringBuilder();
                            // Joins each candidate's first number with commas and drops the
                            // trailing comma, for example "0991234567,0987654321". tempList is not
                            // empty when the request is built, so there is a comma to remove.
                            for(Contact cc : tempList){
                                sb.append(cc.getPhones().get(0).getNumber());
                                sb.append(",");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));

                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("phones", sb.toString());
                            return params;
                        }
                    };
                    // Default timeout with zero retries, so each POST is sent once.
                    MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
                    MyRequestQueue.add(MyStringRequest);
                }
            }
        }

        @Override
        public void requestMore() {
            if(contacts.size()>0){
                tempList = new ArrayList<>();
                fillBlock();
                if (tempList.isEmpty()) {
                    ItemInteractionListener.super.requestComplete();
                } else {
                    RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
                    String url = host+"invite/load";

                    StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;
                            try {
                                JSONObject respuesta = new JSONObject(response);
                                Iterator<?> keys = respuesta.keys();
                                Map<String, String> rpse = new HashMap<>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = respuesta.getString(key);
                                    rpse.put(key, value);
                                }
                                if ("OK".equals(rpse.get("status"))) {
                                    skip = skip + limit;
                                    JSONArray resultado = new JSONArray(rpse.get("phones"));
                                    List<Contact> matches = fillList(resultado);
                                    mItemList.addAll( matches );
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // While contacts remain past skip, paging goes on; once they
                                    // run out the list is marked complete.
                                    if(skip < contacts.size()){
                                        ItemInteractionListener.super.requestMore();
                                    }else{
                                        ItemInteractionListener.super.requestComplete();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(),rpse.get("error"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() { // Listener para errores del servidor
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }) {     // Creando un mapa de parámetros para el pase al método HTTP Post
                        @Override
                        protected Map<String, String> getParams() {
                            StringBuilder sb = new StringBuilder();
                            for(Contact cc : tempList){
                                sb.append(cc.getPhones().get(0).getNumber());
                                sb.append(",");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));

                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("phones", sb.toString());
                            return params;
                        }
                    };
                    MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
                    MyRequestQueue.add(MyStringRequest);
                }
            }
        }
    }


    /**
     * Returns the candidates from tempList whose first number equals an entry of the server's
     * array, in the array's order. A number listed twice, or shared by two contacts, produces more
     * than one entry. If a JSONException occurs, the matches found so far are returned.
     */
    private List<Contact> fillList(JSONArray array){
        List<Contact> temp = new ArrayList<>();
        try {
            for(int i=0;i<array.length();i++){
                Object obj = array.get(i);
                // Each entry is compared through its string form, so numbers must match the
                // normalised "0…" format exactly.
                String number = obj.toString();
                for(Contact contact1 : tempList){
                    if(contact1.getPhones().get(0).getNumber().equals(number)){
                        temp.add(contact1);
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Shows a modal indeterminate dialog that cannot be cancelled by back or an outside touch;
     * saveInvite's callbacks dismiss it.
     */
    public void showProgress(String msg){
        this.progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(msg);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();

    }
    /**
     * Posts the contact's name and first number to "invite/store". On "OK" the contact is added to
     * invited and the button of that row is disabled and relabelled.
     */
    public void saveInvite(final ItemViewHolder.ViewHolder viewHolder){
        showProgress(getResources().getString(R.string.inviting));
        String URL = this.host+"invite/store";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before the detached check, so the dialog is closed even when the
                // result is ignored.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject respuesta = new JSONObject(response);
                    Iterator<?> keys = respuesta.keys();
                    Map<String, String> rpse = new HashMap<>();    //convertir un json en un map de datos
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = respuesta.getString(key);
                        rpse.put(key, value);
                    }
                    if("OK".equals(rpse.get("status"))){
                        // Recording the contact lets bind keep the button disabled when the row is
                        // rebound after scrolling.
                        invited.add(viewHolder.contact);
                        viewHolder.invite_btn.setEnabled(false);
                        viewHolder.invite_btn.setText(getResources().getString(R.string.invited));
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(),rpse.get("error"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() { // Listener para errores del servidor
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first here too, so a failed request does not leave the non-cancellable
                // dialog on screen.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }) {     // Creando un mapa de parámetros para el pase al método HTTP Post
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("name",viewHolder.contact.getName());
                params.put("phone",viewHolder.contact.getPhones().get(0).getNumber());

                return params;
            }
        };
        // Zero retries and no backoff, so an invite is posted at most once per click.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        requestQueue.add(stringRequest);
    }
}
