/*
 * Shows a paged vertical list of apps fetched from the backend. Each app is drawn as an image card
 * that opens its store page when the app is active, and stays greyscale and inert otherwise.
 * onCreate reads the auth token and base URLs, and onViewCreated hands the shared mItemList to the
 * adapter. ItemInteractionListener POSTs token, limit and skip to the "apps" endpoint:
 * requestRefresh starts at skip 0 and replaces the list, requestMore appends to it, and each OK
 * page advances skip by limit. fillList turns the returned JSON array into App objects, and a page
 * shorter than limit marks the list complete.
 */
package ec.unomas.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.App;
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

public class AppsFragment extends RecyclerFragment<App> {

    /**
     * Both response handlers change this object in place rather than assigning a new list, so the
     * reference given to setItemList in onViewCreated stays the one being filled.
     */
    private List<App> mItemList = new ArrayList<>();

    private UNOMAS unomas;

    /**
     * host is joined directly with "apps", so it must already end with the separator the endpoint
     * path needs. s3 is used as a prefix before "/images/apps/".
     */
    private String host, s3;

    private int limit = 20;

    /**
     * skip names the next offset to fetch. Only requestRefresh resets it to 0, and it grows by
     * limit after each OK response, e.g. 0, then 20, then 40.
     */
    private int skip = 0;

    SessionManager session;

    /**
     * Only the auth token is set on this User. It is read from the session once in onCreate and
     * sent as the "token" param of every page request.
     */
    private User usuario = new User();

    private FragmentManager fm;

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // Without this, onPrepareOptionsMenu would not run for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Hides the same set of host action items as the about screen. Each id must be present in the
     * menu, because findItem returns null for a missing one and setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem search = menu.findItem(R.id.action_search);
        final MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        final MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        final MenuItem edit = menu.findItem(R.id.action_edit_profile);
        final MenuItem suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        final MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        final MenuItem send = menu.findItem(R.id.action_send);
        final MenuItem scann = menu.findItem(R.id.action_scann);
        final MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        final MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        final MenuItem follow = menu.findItem(R.id.follow);
        final MenuItem add_client = menu.findItem(R.id.action_add_client);
        final MenuItem files = menu.findItem(R.id.files);
        final MenuItem listeners = menu.findItem(R.id.action_listeners);
        final MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        final MenuItem add_album = menu.findItem(R.id.action_add_album);

        final MenuItem near_me = menu.findItem(R.id.action_near_me);
        final MenuItem notifications = menu.findItem(R.id.action_notifications);
        final MenuItem chat = menu.findItem(R.id.action_chat);
        final MenuItem search_topic = menu.findItem(R.id.action_search_topic);
        final MenuItem filter = menu.findItem(R.id.action_filter);
        final MenuItem add_topic = menu.findItem(R.id.action_add_topic);
        final MenuItem advanced_search = menu.findItem(R.id.action_advanced_search);

        near_me.setVisible(false);
        notifications.setVisible(false);
        chat.setVisible(false);
        search_topic.setVisible(false);
        filter.setVisible(false);
        add_topic.setVisible(false);
        advanced_search.setVisible(false);
        add_album.setVisible(false);
        add_listening.setVisible(false);
        listeners.setVisible(false);
        files.setVisible(false);
        add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        suscribir_negocio.setVisible(false);
        datos_cliente.setVisible(false);
        search.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit.setVisible(false);

        final MenuItem edit_match = menu.findItem(R.id.action_edit_match);
        final MenuItem stop_match = menu.findItem(R.id.action_stop_match);
        final MenuItem add_match = menu.findItem(R.id.action_add_game);

        edit_match.setVisible(false);
        stop_match.setVisible(false);
        add_match.setVisible(false);

        final MenuItem config = menu.findItem(R.id.action_config);
        final MenuItem verify_account = menu.findItem(R.id.action_verify_account);
        final MenuItem view_my_profile = menu.findItem(R.id.action_view_my_profile);
        final MenuItem solicitudes = menu.findItem(R.id.action_solicitudes);
        final MenuItem facebook = menu.findItem(R.id.action_facebook);
        final MenuItem tron = menu.findItem(R.id.action_tron);
        final MenuItem search_image = menu.findItem(R.id.action_search_image);

        config.setVisible(false);
        verify_account.setVisible(false);
        view_my_profile.setVisible(false);
        solicitudes.setVisible(false);
        facebook.setVisible(false);
        tron.setVisible(false);
        search_image.setVisible(false);
    }

    @Nullable
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Calls super first so the base class's view setup is done before getOriginAdapter and
     * getRecyclerRefreshLayout are used. The list handed over stays empty until the first refresh
     * response fills it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        getOriginAdapter().setItemList(mItemList);
        // The header adapter is the one notified here and after each page, not the origin adapter
        // that was given the list.
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * An instance initializer in the anonymous adapter subclass maps the App class to
     * ItemViewHolder, so every App in the list is drawn with card_app.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(App.class, group -> new ItemViewHolder(group));
            }
        };
    }

    /**
     * Holds the image and description views of one card. bind runs again for each item the holder
     * is reused for.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<App> {

        private final ImageView _image;
        private final TextView  _description;


        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_app, parent, false));


            _image = itemView.findViewById(R.id.image);
            _description = itemView.findViewById(R.id.description);

        }

        /**
         * Both branches set a colour filter and a click listener, because a recycled holder would
         * otherwise keep the state of the app it showed before, e.g. an inactive app inheriting an
         * active one's store link.
         */
        @Override
        public void bind(final App app, final int index) {
            _description.setText(app.getDescription());

            // Picasso shows the placeholder while loading and default_image if the load fails,
            // such as when the file is missing.
            Picasso.get()
                    .load(s3+"/images/apps/"+app.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.mipmap.default_image)
                    .into(_image);

            if (app.isActive()) {
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 1 is the identity, restoring the full colour that an earlier inactive
                // bind on this holder may have removed.
                matrix.setSaturation(1);
                _image.setColorFilter(new ColorMatrixColorFilter(matrix));

                _image.setOnClickListener(view -> {
                    // The store address is built from the app's package name.
                    String url = "https://play.google.com/store/apps/details?id="+app.getPackageName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // Restricting the intent to the Play Store package means that if the Play
                    // Store is missing, a toast says no app was found.
                    i.setPackage("com.android.vending");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // Inactive apps are shown in greyscale and do nothing on tap
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                _image.setColorFilter(new ColorMatrixColorFilter(matrix));

                // An empty listener, rather than none, replaces any store listener left from a
                // previous bind.
                _image.setOnClickListener(view -> {});
            }
        }
    }

    /**
     * Returns a new ItemInteractionListener, whose requestRefresh and requestMore issue the page
     * requests.
     */
    @Override
    protected RecyclerFragment<App>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a refresh from outside by building a separate listener and calling its
     * requestRefresh, which resets skip to 0 and replaces the list contents on success.
     */
    public void reload() {
        new AppsFragment.ItemInteractionListener().requestRefresh();
    }

    /**
     * As an inner class, both requests read and write the fragment's skip, limit and mItemList.
     * Inside the response lambdas, super refers to the base InteractionListener, so
     * super.requestMore reports to the base class instead of calling this class's override, which
     * would send another request at once.
     */
    private class ItemInteractionListener extends RecyclerFragment<App>.InteractionListener {


        @Override
        public void requestRefresh() {

            // Reset before the request is queued, so getParams, which Volley calls when it builds
            // the body, sends 0.
            skip = 0;

            String url = host+"apps";
            Log.e("URL",url);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The fragment may have been detached while the request was in flight.
                        // Returning here avoids getResources and toasts that need an activity, and
                        // it leaves the base class without a complete or failure call.
                        if (getActivity() == null) return;

                        try {
                            JSONObject json = new JSONObject(response);

                            // Every top-level value is flattened to text with getString, which is
                            // why the apps array is parsed again from a string below.
                            Iterator<String> iter = json.keys();
                            Map<String, String> params = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                params.put(key, json.getString(key));
                            }

                            // A response with no "status" key is handled as a failure.
                            if("OK".equals(params.get("status"))){

                                // skip moves on by limit after an OK response, whatever the item
                                // count. A refresh sends 0 and leaves skip at 20, so the next
                                // load-more asks for items from 20 onward.
                                skip = skip + limit;

                                JSONArray array = new JSONArray(params.get("apps"));

                                List<App> list = fillList(array);

                                // Refresh replaces rather than appends, so the first page is never
                                // shown twice after a pull-to-refresh.
                                mItemList.clear();
                                mItemList.addAll(list);

                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page means there is no more. For example, 7 items with
                                // limit 20 completes the list, while exactly 20 keeps paging, and
                                // the empty page that follows then completes it.
                                if(array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                super.requestFailure();
                                // The toast text is the server's "error" value.
                                Toast.makeText(getActivity(),params.get("error"),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            super.requestFailure();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                // Volley calls this when it builds the POST body, so token, limit and skip are
                // read at send time and sent as form fields.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };

            // The default timeout with no retries sends each page request exactly once, so a slow
            // or failed call ends in requestFailure and is not repeated.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(postRequest);

        }

        @Override
        public void requestMore() {

            String url = host+"apps";
            Log.e("URL",url);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) return;

                        try {
                            JSONObject json = new JSONObject(response);

                            Iterator<String> iter = json.keys();
                            Map<String, String> params = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                params.put(key, json.getString(key));
                            }

                            if("OK".equals(params.get("status"))){

                                skip = skip + limit;

                                JSONArray array = new JSONArray(params.get("apps"));

                                List<App> list = fillList(array);

                                // Appends to the current list, so the entries from earlier pages
                                // stay and the new page follows them.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if(array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(),params.get("error"),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // As in requestRefresh, a parse error ends the load-more as failed.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();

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

    /**
     * Converts each array element to an App. A JSONException on one element, such as an element
     * that is not an object, is logged and skips only that element. The end-of-paging test uses
     * array.length(), so a dropped element does not end paging early.
     */
    private List<App> fillList(JSONArray array){

        List<App> list = new ArrayList<>();

        for(int i = 0; i < array.length();i++) {
            try {

                final JSONObject json = array.getJSONObject(i);
                Iterator<String> iter = json.keys();
                Map<String, String> params = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString coerces numbers and booleans to text, so every field arrives as a
                    // string.
                    params.put(key, json.getString(key));
                }

                App app = new App();
                app.setId(params.get("id"));
                app.setName(params.get("name"));
                app.setDescription(params.get("description"));
                app.setImage(params.get("image"));
                app.setPackageName(params.get("package_name"));
                app.setLink(params.get("link"));
                // Only the exact text "1" counts as active; "0", "true" or any other value gives
                // an inactive card. Each element must carry is_active, since its value is
                // dereferenced here.
                app.setActive(params.get("is_active").equals("1"));

                list.add(app);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

}
