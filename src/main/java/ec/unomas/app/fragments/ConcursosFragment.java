/*
 * Shows a paged list of contests fetched from the server in a pull-to-refresh recycler list, one
 * card per contest. onCreate reads the session user's id and auth token and the API and image base
 * URLs, and stores the fragment on the application object; onDestroy clears that reference.
 * ItemInteractionListener posts token, limit and skip to the contests endpoint: requestRefresh
 * resets skip and replaces mItemList, requestMore appends to it, and both advance skip by limit
 * and tell the base class whether more pages remain. fillList turns the JSON array into Concurso
 * models, and ItemViewHolder binds each to a card whose taps open the contest, the business or a
 * share chooser.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.games.RetosFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Concurso;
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

public class ConcursosFragment extends RecyclerFragment<Concurso> {

    /**
     * host is the API base that "concursos" is appended to; s3 is the base that "/companies/" logo
     * paths and "/photos/" cover paths are appended to.
     */
    private String host, s3;
    private ProgressDialog progressDialog;
    private HelperUtil util;
    private FragmentManager fm;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * The same list object is handed to the adapter in onViewCreated and is then only mutated in
     * place: refresh clears and refills it, paging appends to it.
     */
    private List<Concurso> mItemList = new ArrayList<>();
    /**
     * limit is the page size sent with every request; skip is the offset of the next page, reset
     * to 0 by requestRefresh and raised by limit after each OK response, e.g. 0 for the refresh,
     * 20 for the first requestMore, 40 for the second.
     */
    private int limit = 20, skip = 0;
    /**
     * Only the id and auth token are filled in from the session; the token goes into every
     * request's params.
     */
    private User usuario = new User();

    public static RetosFragment newInstance() {
        return new RetosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The cast requires the hosting activity's application class to be UNOMAS, or this throws
        // ClassCastException.
        unomas = (UNOMAS)getActivity().getApplication();
        unomas.concursosFragment = this;

        // Session Manager
        this.session = new SessionManager(getContext());
        // The session map is read with the keys "_id" and "auth_token"; a missing key leaves that
        // field null.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        util = new HelperUtil(getActivity());

        setHasOptionsMenu(true);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Each findItem result is used without a null check, so the host's menu must contain every
        // id looked up here; the method only hides items and shows none.
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mensaje_privado = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_clients = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem _listeners = menu.findItem(R.id.action_listeners);
        MenuItem _add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem _add_album = menu.findItem(R.id.action_add_album);


        // All listed entries are hidden so none of the host's actions appear while the contest
        // list is showing.
        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);


        _add_album.setVisible(false);
        _add_listening.setVisible(false);
        _listeners.setVisible(false);
        files.setVisible(false);
        add_clients.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        mensaje_privado.setVisible(false);
        suscribir_negocio.setVisible(false);
        datos_cliente.setVisible(false);
        search.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit_profile.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);

        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);

        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);

        menu.findItem(R.id.action_search_image).setVisible(false);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Cards are laid out in a single vertical list.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application reference is cleared only if it still points to this instance, so a
        // newer ConcursosFragment that registered itself later is not unset.
        if (unomas.concursosFragment == this) unomas.concursosFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // The origin adapter gets mItemList itself, so later in-place changes need only a
        // notifyDataSetChanged on the header adapter to show.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers ItemViewHolder as the view holder for
                // Concurso items as soon as the anonymous adapter is built.
                addViewType(Concurso.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {

        return new ItemInteractionListener();
    }

    public void reload() {
        // A fresh listener is built and its requestRefresh runs: skip goes back to 0 and the list
        // is replaced by the first page, as on a pull-to-refresh.
        new  ConcursosFragment.ItemInteractionListener().requestRefresh();
    }

    /**
     * Card for one contest, inflated from card_games; bind fills every view and sets the click
     * listeners again each time, because holders are reused for other positions.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Concurso> {
        private final CircularImageView _picture;
        private final TextView _name;
        private final TextView _created;
        private final TextView _title;
        private final TextView _description;
        private final TextView _expire;
        private final TextView _price;
        private final ImageView _image;
        private final TextView _players_txt;
        private final ImageView _share;
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.card_games, parent, false));
            _picture = itemView.findViewById(R.id.picture);
            _name = itemView.findViewById(R.id.name);
            _created = itemView.findViewById(R.id.created);
            _title = itemView.findViewById(R.id.header_text);
            _description = itemView.findViewById(R.id.description);
            _expire = itemView.findViewById(R.id.expire);
            _price = itemView.findViewById(R.id.price);
            _image = itemView.findViewById(R.id.image);
            _players_txt = itemView.findViewById(R.id.players_txt);
            _share = itemView.findViewById(R.id.share);
        }
        @Override
        public void bind(Concurso concurso, int position) {
            // The business logo comes from s3 + "/companies/" + logo, with a timelapse icon while
            // loading and an account icon if loading fails.
            Picasso.get().load(s3 + "/companies/" + concurso.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_account_circle_black_36dp)
                    .into(_picture);
            // Tapping the logo hands the business id to util.loadBusiness.
            _picture.setOnClickListener(v -> util.loadBusiness(concurso.getBusiness().getId()));
            _name.setText(concurso.getBusiness().getName());
            _created.setText(Utils.timeAgo(concurso.getCreatedAt()));
            _title.setText(concurso.getName());
            _title.setOnClickListener(v -> {
                // The tapped contest is stored on the application object before ContestActivity
                // starts, and its id also goes in the "concurso_id" extra.
                unomas.concurso = concurso;
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        ContestActivity.class);
                intent.putExtra("concurso_id", concurso.getId());
                startActivity(intent);

            });
            String description = concurso.getDescription();
            // Descriptions over 240 characters are cut to the first 240 plus "...", so a
            // 300-character text shows as 243 characters; shorter ones pass unchanged.
            if(description.length() > 240) {
                description = description.substring(0, 240) + "...";
            }
            _description.setText(description);
            String expire_on = getResources().getString(R.string.expires_on);
            // Only the state "INICIADO" shows the expiry time; any other state shows the ended
            // message instead.
            if(concurso.getEstado().equals("INICIADO")) {
                _expire.setText(expire_on + ": " + Utils.timeAgo(concurso.getExpireAt()));
            } else {
                _expire.setText(getResources().getString(R.string.concurso_ended));
            }

            String prize = getResources().getString(R.string.premio);
            // The prize uses the default locale with grouping and two decimals, e.g. 1234.5
            // becomes "$ 1,234.50 USD" after the prize label in an English locale.
            _price.setText(prize + ": $ " + String.format("%,.2f", concurso.getPrice()) + " USD");
            _price.setBackgroundColor(Color.parseColor("#3A6CA9"));

            // Set images
            if(!concurso.getPortada().equals("")) {
                // A non-empty cover name loads s3 + "/photos/" + name, center-cropped, falling
                // back to the placeholder on error; an empty name loads the placeholder drawable
                // directly.
                Glide.with(getContext())
                        .load(s3 + "/photos/" + concurso.getPortada())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(_image);
            } else {
                Glide.with(getContext())
                        .load(R.drawable.placeholder)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .into(_image);
            }

            // Tapping the image opens the contest the same way as tapping the title.
            _image.setOnClickListener(v -> {
                unomas.concurso = concurso;
                Intent intent = new Intent(getActivity().getApplicationContext(), ContestActivity.class);
                intent.putExtra("concurso_id", concurso.getId());
                startActivity(intent);
            });

            // The player count is already a string in the model and is shown as is.
            _players_txt.setText(concurso.getPlayers());

            _share.setOnClickListener(v -> {
                // The shared text is a link ending in the contest id, with the contest name as
                // subject, offered through the system chooser.
                String url = "https://contests.example/" + concurso.getId();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, concurso.getName());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string
                        .share_via)));
            });

        }
    }

    /**
     * Both request methods post to host + "concursos" with the same params and parsing; they
     * differ only in whether skip is reset and whether mItemList is cleared first.
     */
    private class ItemInteractionListener extends RecyclerFragment<Concurso>.InteractionListener {

        @Override
        public void requestRefresh() {

            // skip is reset before the request is queued; getParams reads it when Volley builds
            // the body, so the first page is always asked for with skip=0.
            skip = 0;

            String URL = host + "concursos";
            Log.e("URL", URL);

            // All calls share the app-wide Volley queue.
            RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                // Responses that arrive after the fragment has left its activity are dropped,
                // since the Toast and resources below need the activity.
                if (getActivity() == null) return;

                try {
                    JSONObject _response = new JSONObject(response);

                    // Every top-level value is flattened to a string, so the "concursos" array
                    // arrives as JSON text and is parsed again below.
                    Iterator<String> _iterator = _response.keys();
                    Map<String, String> _data = new HashMap<String, String>();

                    while(_iterator.hasNext()){

                        String key = _iterator.next();
                        _data.put(key, _response.getString(key));
                    }
                    // A response with no "status" key is handled as a failure.
                    if("OK".equals(_data.get("status"))) {
                        // The offset grows by the full limit, not by the number of items returned.
                        skip = skip + limit;
                        JSONArray concursos = new JSONArray(_data.get("concursos"));
                        List<Concurso> concursoList = fillList(concursos);
                        // Clearing before adding makes a refresh replace the whole list rather
                        // than append to it.
                        mItemList.clear();
                        mItemList.addAll(concursoList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Fewer than limit items marks the last page and the base class's
                        // requestComplete is called; a full page calls its requestMore, e.g. 20
                        // items with limit 20 means more may follow, 7 means the end.
                        if(concursos.length() < limit) {

                            super.requestComplete();
                        }
                        else
                        {
                            super.requestMore();
                        }
                    }
                    else
                    {
                        // A status other than "OK" reports failure and shows the server's "error"
                        // text as a Toast.
                        super.requestFailure();
                        Toast.makeText(getActivity(), _data.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException _e) {
                    // A body that is not valid JSON, or a "concursos" value that is not an array,
                    // reports failure with the generic connection error message.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }

            }, onFail -> {

                // A Volley network or HTTP error only reports failure to the base class, with no
                // Toast.
                super.requestFailure();
            }){
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    // The auth token is left out of the log
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };
            // The timeout is Volley's default with no retries, so the request is sent only once.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            MyRequestQueue.add(MyStringRequest);
        }

        @Override
        public void requestMore() {

            // Paging uses the current skip unchanged; it was already advanced by the previous OK
            // response.
            String URL = host + "concursos";
            Log.e("URL", URL);

            RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                if (getActivity() == null) return;

                try {
                    JSONObject _response = new JSONObject(response);

                    Iterator<String> _iterator = _response.keys();
                    Map<String, String> _data = new HashMap<String, String>();

                    while(_iterator.hasNext()){

                        String key = _iterator.next();
                        _data.put(key, _response.getString(key));
                    }
                    if("OK".equals(_data.get("status"))) {

                        // The offset advances before the items are appended, so the next
                        // requestMore asks for the following page.
                        skip = skip + limit;

                        JSONArray concursos = new JSONArray(_data.get("concursos"));
                        List<Concurso> concursoList = fillList(concursos);
                        // Items are appended to the existing list, keeping earlier pages in place.
                        mItemList.addAll(concursoList);
                        getHeaderAdapter().notifyDataSetChanged();
                        if(concursos.length() < limit) {

                            super.requestComplete();
                        }
                        else
                        {
                            super.requestMore();
                        }
                    }
                    else
                    {
                        super.requestFailure();
                        Toast.makeText(getActivity(), _data.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException _e) {
                    _e.printStackTrace();
                    // Invalid JSON reports failure, so the base class can offer another attempt at
                    // the same skip, which was not advanced.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }

            }, onFail -> {

                // Network errors leave skip unchanged, so a later call repeats the same page.
                super.requestFailure();
            }){
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            MyRequestQueue.add(MyStringRequest);
        }

    }

    public void showProgress(String _progressText) {

        // A new dialog is built on every call and kept in progressDialog; it cannot be dismissed
        // by back or by touching outside, and its window background is made transparent.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(_progressText);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * An array of contest objects is turned into models. An item that throws a JSONException is
     * skipped, and the items after it are still returned.
     */
    private List<Concurso> fillList(JSONArray _data) {

        List<Concurso> concursos = new ArrayList<>();

        for (int i = 0; i < _data.length(); i++) {
            try{
                JSONObject _object = _data.getJSONObject(i);

                // The item's values are flattened to strings, so the nested "biz" object arrives
                // as JSON text and is parsed again below.
                Iterator<String> _iterator = _object.keys();
                Map<String, String> _entityData = new HashMap<String, String>();
                while(_iterator.hasNext()){
                    String key = _iterator.next();
                    _entityData.put(key, _object.getString(key));
                }
                Concurso concurso = new Concurso();

                concurso.setId(_entityData.get("id"));


                Business _business = new Business();
                // A "biz" value that is not valid JSON throws JSONException and the whole item is
                // skipped.
                JSONObject _biz = new JSONObject(_entityData.get("biz"));
                Iterator<String> iterator = _biz.keys();
                Map<String, String> business = new HashMap<String, String>();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    business.put(key, _biz.getString(key));
                }

                // Only the business id, logo and name are kept; they feed the logo, the name text
                // and the logo click in bind.
                _business.setId(business.get("id"));
                _business.setLogo(business.get("logo"));
                _business.setName(business.get("name"));
                concurso.setBusiness(_business);



                concurso.setType(_entityData.get("type"));
                concurso.setPortada(_entityData.get("portada"));
                concurso.setName(_entityData.get("name"));
                concurso.setDescription(_entityData.get("description"));
                concurso.setEstado(_entityData.get("estado"));
                concurso.setNota(_entityData.get("nota"));
                // The price must be a number string. A missing or non-numeric value throws, and
                // the catch below treats it as a malformed item.
                concurso.setPrice(Double.parseDouble(_entityData.get("price")));
                concurso.setHash(_entityData.get("hash"));
                // Expiry and creation times stay as the raw strings from the server; bind passes
                // them to Utils.timeAgo.
                concurso.setExpireAt(_entityData.get("expire"));
                concurso.setCreatedAt(_entityData.get("created"));
                concurso.setPlayers(_entityData.get("players"));


                // Only items that parsed through every field are added, in the order the server
                // sent them.
                concursos.add(concurso);
            }catch (final JSONException | NumberFormatException | NullPointerException e){
                e.printStackTrace();
            }
        }
        return concursos;
    }

}
