/*
 * Shows the signed-in user's investment list in a paged RecyclerView and opens the matching
 * investment screen when a card image is tapped. onCreate reads the auth token and base URLs, and
 * onViewCreated hands the shared mItemList to the adapter. ItemInteractionListener fills that list
 * by POSTing token, limit and skip to the "inversiones" endpoint and parsing the reply with
 * fillList. requestRefresh resets skip and replaces the list, while requestMore appends the next
 * page; both move skip forward by limit after each OK reply and tell the base listener whether
 * more pages remain. ItemViewHolder renders each Investment and routes clicks by name, active flag
 * and acquired amount.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.investments.InvestActivity;
import ec.unomas.app.investments.InvestmentActivity;
import ec.unomas.app.investments.UmcInvestmentActivity;
import ec.unomas.app.models.Investment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging state lives in the fragment rather than in the listener, so any listener instance,
 * including the one reload creates, reads and moves the same skip and mItemList.
 */
public class MyInvestmentsFragment extends RecyclerFragment<Investment> {
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * The same instance is given to the adapter in onViewCreated; it is only cleared and refilled
     * in place, never reassigned, so the adapter keeps seeing every update.
     */
    private List<Investment> mItemList = new ArrayList<>();
    private User usuario = new User();
    private String host;
    private String s3;
    /**
     * Sent to the server as the page size and also used as the last-page threshold: a reply with
     * fewer than 20 items ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page to fetch; requestRefresh resets it to 0 and every OK reply raises it
     * by limit, e.g. 0, then 20, then 40.
     */
    private int skip = 0;
    SessionManager session;

    /**
     * Takes no arguments; all setup happens in onCreate from the session and resources.
     */
    public static MyInvestmentsFragment newInstance() {
        MyInvestmentsFragment fragment = new MyInvestmentsFragment();
        return fragment;
    }

    /**
     * Reads the auth token from the session once, so the token in use is the one present when the
     * fragment was created; host and s3 prefix every request and image URL, and setHasOptionsMenu
     * makes the host call onPrepareOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        setHasOptionsMenu(true);
    }

    /**
     * Hides every item it looks up, so this screen shows none of those actions; each id must exist
     * in the host menu because the findItem results are used without a null check.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuItem mSearch = menu.findItem(R.id.action_search);
        MenuItem mAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem mSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mSend = menu.findItem(R.id.action_send);
        MenuItem mScann = menu.findItem(R.id.action_scann);
        MenuItem mBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem mShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem mFollow = menu.findItem(R.id.follow);
        MenuItem mAddClient= menu.findItem(R.id.action_add_client);
        MenuItem mFiles= menu.findItem(R.id.files);
        MenuItem mListeners= menu.findItem(R.id.action_listeners);
        MenuItem mAddListening= menu.findItem(R.id.action_add_listening);
        MenuItem mAddAlbum= menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);


        mAddAlbum.setVisible(false);
        mAddListening.setVisible(false);
        mListeners.setVisible(false);
        mFiles.setVisible(false);
        mAddClient.setVisible(false);
        mFollow.setVisible(false);
        mShippingAddresses.setVisible(false);
        mBankAccounts.setVisible(false);
        mScann.setVisible(false);
        mSend.setVisible(false);
        mSuscribirNegocio.setVisible(false);
        mDatosCliente.setVisible(false);
        mSearch.setVisible(false);
        mAddPublication.setVisible(false);
        mAddFriend.setVisible(false);
        mEditProfile.setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }

    /**
     * Cards are stacked in a single vertical list.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
            return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binding mItemList here, before any request completes, lets later in-place changes to it
     * appear once notifyDataSetChanged is called on the header adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * The anonymous subclass uses its instance initializer to register that Investment items are
     * drawn by ItemViewHolder.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Investment.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    /**
     * The base class drives loading through this listener's requestRefresh and requestMore.
     */
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Binds one Investment to a card_investment view: image, availability footer, grayscale for
     * inactive items and click routing.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Investment> {
        private final ImageView _image;
        private final TextView _disponibles;
        private final RelativeLayout _footer;

        ItemViewHolder(ViewGroup parent) {
            // Inflated against parent to get layout params but not attached, because the
            // RecyclerView attaches the view itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_investment, parent, false));
            _image = (ImageView) itemView.findViewById(R.id.image);
            _disponibles = (TextView) itemView.findViewById(R.id.disponibles);
            _footer = (RelativeLayout) itemView.findViewById(R.id.footer);
        }

        @Override
        public void bind(final Investment item, final int index) {

            // The image name is appended to the s3 base under /servicios/; the placeholder shows
            // while loading, and default_image shows if the load fails.
            Picasso.get().load(s3 + "/servicios/" + item.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.mipmap.default_image)
                    .into(_image);
            // The footer is hidden when total is 0 and shown otherwise; views are recycled, so
            // both branches must set visibility explicitly.
            if (item.getTotal() == 0) {
                _footer.setVisibility(View.GONE);
            } else {
                _footer.setVisibility(View.VISIBLE);
            }
            // Joins disponible and total with the localized R.string.of text between them, e.g. 5
            // and 20 become 5, that text, then 20.
            _disponibles.setText(item.getDisponible() + " " + getResources().getString(R.string.of) + " " + item.getTotal());

            // Saturation 1 leaves colours unchanged and saturation 0 renders the image in
            // grayscale; a filter is set in both branches so that a recycled view never keeps the
            // previous item's look.
            if (item.is_active()) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation( 1 );
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter( matrix );
                _image.setColorFilter(filter);
            } else {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation( 0 );
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter( matrix );
                _image.setColorFilter(filter);
            }

            _image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A name of exactly "UMC" always opens UmcInvestmentActivity, even when the
                    // item is inactive; every other item is checked against its active flag below.
                    if (item.getName().equals("UMC")) {
                        Intent mI = new Intent(getContext(), UmcInvestmentActivity.class);
                        mI.putExtra("inversion_id", item.getId());
                        mI.putExtra("name", item.getName());
                        startActivity(mI);
                    } else {
                        if (item.is_active()) {
                            // For an active item, a positive adquirido opens InvestmentActivity
                            // with only id, name and adquirido, while zero or less opens
                            // InvestActivity with every field copied into extras.
                            if (item.getAdquirido() > 0) {
                                Intent mI = new Intent(getContext(), InvestmentActivity.class);
                                mI.putExtra("inversion_id", item.getId());
                                mI.putExtra("name", item.getName());
                                mI.putExtra("adquirido", item.getAdquirido());
                                startActivity(mI);
                            } else {
                                // This screen receives the id under the key "id", unlike the
                                // "inversion_id" key the other two screens read.
                                Intent mI = new Intent(getContext(), InvestActivity.class);
                                mI.putExtra("id", item.getId());
                                mI.putExtra("name", item.getName());
                                mI.putExtra("description", item.getDescription());
                                mI.putExtra("image", item.getImage());
                                mI.putExtra("video", item.getVideo());
                                mI.putExtra("total", item.getTotal());
                                mI.putExtra("disponible", item.getDisponible());
                                mI.putExtra("adquirido", item.getAdquirido());
                                mI.putExtra("estado", item.getEstado());
                                mI.putExtra("token_link", item.getTokenLink());
                                mI.putExtra("token_simbol", item.getTokenSimbol());
                                mI.putExtra("is_active", item.is_active());
                                startActivity(mI);
                            }
                        } else {
                            // An inactive item that is not "UMC" opens nothing and only shows this
                            // message.
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.investment_not_yeat_enable), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns the JSON array into Investment objects. Every value is read as a string first, so
     * numeric fields are parsed with Integer.parseInt. A missing or non-numeric "total",
     * "disponible" or "adquirido" throws an unchecked exception that is not caught here. A missing
     * "is_active" gives a null pointer. A JSONException skips only the item that throws it.
     */
    private List<Investment> fillList(JSONArray jInversiones) {
        List<Investment> mInversiones = new ArrayList<>();
        Map<String,String> jMapaInversiones;
        // Each element is flattened into a string map first, and the fields are then read from
        // that map.
        for(int i = 0; i < jInversiones.length(); i++){
            try {
                JSONObject jInversion = jInversiones.getJSONObject(i);
                Iterator<String> gKeysInversion = jInversion.keys();
                jMapaInversiones = new HashMap< >();
                while(gKeysInversion.hasNext()){
                    String key = gKeysInversion.next();
                    // getString turns numbers into their text, so "total": 20 becomes "20" before
                    // Integer.parseInt reads it back.
                    String value = jInversion.getString(key);
                    jMapaInversiones.put(key, value);
                }
                Investment inversion = new Investment();
                inversion.setId(jMapaInversiones.get("id"));
                inversion.setName(jMapaInversiones.get("name"));
                inversion.setDescription(jMapaInversiones.get("description"));
                inversion.setImage(jMapaInversiones.get("image"));
                inversion.setVideo(jMapaInversiones.get("video"));
                inversion.setTotal(Integer.parseInt(jMapaInversiones.get("total")));
                inversion.setDisponible(Integer.parseInt(jMapaInversiones.get("disponible")));
                inversion.setAdquirido(Integer.parseInt(jMapaInversiones.get("adquirido")));
                inversion.setEstado(jMapaInversiones.get("estado"));
                inversion.setTokenLink(jMapaInversiones.get("token_link"));
                inversion.setTokenSimbol(jMapaInversiones.get("token_simbol"));
                // Only the exact text "1" counts as active; "true" or "0" both give false.
                inversion.setIsActive(jMapaInversiones.get("is_active").equals("1"));
                mInversiones.add(inversion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mInversiones;
    }


    /**
     * Both requests post the same three params to the same endpoint; they differ only in resetting
     * skip and in replacing versus appending the list.
     */
    private class ItemInteractionListener extends RecyclerFragment<Investment>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting skip before the request is queued makes getParams send 0, because Volley
            // reads the params only when it builds the request body.
            skip = 0;
            String url_investments = host + "inversiones";
            // The app-wide request queue is shared by every call.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest getReg = new StringRequest(Request.Method.POST, url_investments,
                    response -> {
                        // A reply that arrives after the fragment is detached is dropped, because
                        // the UI calls below need an activity.
                        if (getActivity() == null) return;
                        try {
                            Map<String,String> jMapa;
                            JSONObject jObj = new JSONObject(response);

                            // Parse json object to map
                            Iterator<String> gKeys = jObj.keys();
                            jMapa = new HashMap< >();
                            while(gKeys.hasNext()){
                                String key = gKeys.next();
                                String value = jObj.getString(key);
                                jMapa.put(key, value);
                            }

                            // Check response status
                            String status = jMapa.get("status");
                            // A reply without "status" is handled as a failure.
                            if ("OK".equals(status)) {
                                // Advanced before the items are parsed, so the next requestMore
                                // asks for the following page, e.g. skip 0 becomes 20.
                                skip = skip + limit;
                                JSONArray jInversiones = new JSONArray(jMapa.get("inversiones"));
                                List<Investment> mInversiones = fillList(jInversiones);
                                // Clearing and refilling the same list keeps the adapter's
                                // reference valid; a refresh replaces whatever pages were loaded
                                // before.
                                mItemList.clear();
                                mItemList.addAll(mInversiones);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page ends paging: 7 items with limit 20 call
                                // requestComplete, while exactly 20 call the base class's
                                // requestMore rather than the override in this class. The check
                                // counts the raw array length, so items that fillList skipped
                                // still count toward a full page.
                                if (jInversiones.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                String error = jMapa.get("error");
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout with 0 retries and a multiplier of 0 means a single attempt with no retry.
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            getReg.setRetryPolicy(policy);
            queue.add(getReg);
        }

        @Override
        public void requestMore() {
            // Same endpoint and params as requestRefresh; skip holds whatever the last OK reply
            // left it at, so the offset continues from there.
            String url_users = host + "inversiones";
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest getReg = new StringRequest(Request.Method.POST, url_users,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            Map<String,String> jMapa;
                            JSONObject jObj = new JSONObject(response);

                            // Parse json object to map
                            Iterator<String> gKeys = jObj.keys();
                            jMapa = new HashMap< >();
                            while(gKeys.hasNext()){
                                String key = gKeys.next();
                                String value = jObj.getString(key);
                                jMapa.put(key, value);
                            }

                            // Check response status
                            String status = jMapa.get("status");
                            if ("OK".equals(status)) {
                                // Moving skip on each OK reply, e.g. from 20 to 40, keeps
                                // consecutive calls from fetching the same page twice.
                                skip = skip + limit;
                                JSONArray jInversiones = new JSONArray(jMapa.get("inversiones"));
                                List<Investment> mInversiones = fillList(jInversiones);
                                // Appended rather than replaced, so loaded pages accumulate.
                                mItemList.addAll(mInversiones);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Same end-of-list rule as in requestRefresh.
                                if (jInversiones.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                super.requestFailure();
                                String error = jMapa.get("error");
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // As in requestRefresh, a parse error tells the listener the load failed.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Single attempt with no retry, as in the refresh request.
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            getReg.setRetryPolicy(policy);
            queue.add(getReg);
        }
    }

    /**
     * A fresh listener still works on this fragment's skip and mItemList, so this restarts from
     * the first page and replaces the list once the reply arrives.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }
}
