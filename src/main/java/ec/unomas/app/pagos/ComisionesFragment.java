/*
 * Shows a paged list of commissions, each tied to the sponsored user it came from, fetched from
 * the server with Volley. The paging state lives in fragment fields that every listener instance
 * shares: the page size, the offset and the list handed to the adapter. A refresh resets the
 * offset and replaces the list, a load-more appends the next page, and each successful page moves
 * the offset by the page size. fillList turns each JSON item into a Comision with a nested User,
 * Profile, Network and Rango, which the view holder shows as avatar, name, age and amount. Tapping
 * a row stores that user on the application object and opens a networker dialog.
 */
package ec.unomas.app.pagos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewNetworkerFragment;
import ec.unomas.app.models.Comision;
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Rango;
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

public class ComisionesFragment extends RecyclerFragment<Comision> {

    private FragmentActivity activity;
    private FragmentManager fm;

    /**
     * Base address for avatar images; bind appends /avatars/ and the avatar name to it.
     */
    private String s3;
    private String host;
    /**
     * Rows shown by the list. It is passed to the adapter in onViewCreated, replaced on refresh
     * and appended to on load-more, and the header adapter is notified after each change.
     */
    private List<Comision> mItemList = new ArrayList<>();
    /**
     * Page size. It is sent as limit and compared with the raw array length to decide whether more
     * pages may exist.
     */
    private int limit = 20;
    /**
     * Offset sent as skip. requestRefresh resets it and every successful page raises it by limit,
     * giving 0, 20, 40 with the default size.
     */
    private int skip = 0;
    /**
     * Carries only the auth token read from the session, which every request sends as the token
     * parameter.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    SessionManager session;

    public static ComisionesFragment newInstance() {
        return new ComisionesFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the row click handler, which stores the tapped user on it.
        unomas = (UNOMAS) getActivity().getApplication();
        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host     = getString(R.string.api_url);
        s3       = getString(R.string.s3);
    }
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        // Answers still on their way would reach a detached fragment.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Row clicks use fm to show the networker dialog, so it is set here, before any row can
        // exist to be tapped.
        fm = activity.getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Comision items to ItemViewHolder, so every row is inflated from
                // list_comisiones.
                addViewType(Comision.class, (viewGroup) -> new ItemViewHolder(viewGroup));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Refreshes through a fresh listener. skip and mItemList belong to the fragment, so this
     * resets the same data the list's own listener uses.
     */
    public void reload() {new ItemInteractionListener().requestRefresh();}

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before queuing. getParams reads skip when Volley builds the body, so this
            // request asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String QUERY_URL = host + "network/pagos/comisiones";
            StringRequest request = new StringRequest(
                Request.Method.POST,
                QUERY_URL,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonRootObject;
                        try {
                            // Top-level values are copied as strings, so the comisiones array
                            // arrives as JSON text and is parsed a second time below.
                            jsonRootObject = new JSONObject(response);
                            Iterator<String> keys = jsonRootObject.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                data.put(key, jsonRootObject.getString(key));
                            }
                            // A response with no "status" key is handled as a failure.
                            if ("OK".equals(data.get("status"))) {
                                skip = skip + limit;
                                JSONArray jsonArray = null;
                                jsonArray = new JSONArray(data.get("comisiones"));
                                List<Comision> comisiones = fillList(jsonArray);

                                // A refresh drops earlier pages before adding the first one.
                                mItemList.clear();
                                mItemList.addAll(comisiones);
                                getHeaderAdapter().notifyDataSetChanged();

                                // The test uses the server's array length, not the size of the
                                // built list, so items skipped by fillList do not end paging
                                // early. For example, 20 elements with one bad item add 19 rows
                                // and still count as a full page, while 12 elements call
                                // requestComplete.
                                if (jsonArray.length() < limit) {
                                    requestComplete();
                                } else {
                                    // Runs the base InteractionListener.requestMore, not this
                                    // class's override, so no request is sent from this line.
                                    ItemInteractionListener.super.requestMore();
                                }
                            } else {
                                requestFailure();
                                // For a non-OK status the load is marked failed and the server's
                                // error text is shown.
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailure();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // No retries and no backoff: a timed-out POST is reported once through the error
            // listener rather than sent again.
            request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
            // Tagged with the fragment, the same object onDestroy passes to cancelAll.
            request.setTag(ComisionesFragment.this);
            queue.add(request);
        }
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String QUERY_URL = host + "network/pagos/comisiones";
            StringRequest request = new StringRequest(
                Request.Method.POST,
                QUERY_URL,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonRootObject;
                        try {
                            jsonRootObject = new JSONObject(response);
                            Iterator<String> keys = jsonRootObject.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while(keys.hasNext()) {
                              String key = keys.next();
                              data.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(data.get("status"))) {
                                // Moves the offset one page on, e.g. from 20 to 40, before the
                                // rows are added.
                                skip = skip + limit;
                                JSONArray jsonArray = null;
                                jsonArray = new JSONArray(data.get("comisiones"));
                                List<Comision> comisiones = fillList(jsonArray);

                                // Appends, so after pages of 20 and 20 the list holds 40 rows,
                                // unless fillList skipped some.
                                mItemList.addAll(comisiones);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (jsonArray.length() < limit) {
                                   requestComplete();
                                } else {
                                    ItemInteractionListener.super.requestMore();
                                }
                            } else {
                                requestFailure();
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailure();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                    }
                })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
            request.setTag(ComisionesFragment.this);
            queue.add(request);
        }
    }

    /**
     * Builds each Comision together with its sponsored user, profile, network and rank. An item
     * that raises a JSONException is skipped. Missing or non-numeric "puntos_left" or
     * "puntos_right" values throw exceptions that are not caught here.
     */
    private List<Comision> fillList(JSONArray jsonArray) {
        List<Comision> comisiones = new ArrayList<>();
        for (int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> data = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, jsonObject.getString(key));
                }
                Comision comision = new Comision();
                comision.setId(data.get("id"));
                // amount goes through Double.parseDouble, so a missing or non-numeric value throws
                // an unchecked exception that the JSONException catch below does not stop.
                comision.setAmount(Double.parseDouble(data.get("amount")));
                comision.setCreated(data.get("created"));

                // The patrocinado value was copied as JSON text, so it is parsed again into its
                // own object. If that text is not a JSON object, the JSONException skips this
                // item.
                JSONObject jsonChild = new JSONObject(data.get("patrocinado"));
                Iterator<String> kChilds = jsonChild.keys();
                Map<String, String> jChild = new HashMap<String, String>();
                while(kChilds.hasNext()) {
                    String key = kChilds.next();
                    jChild.put(key, jsonChild.getString(key));
                }

                // The sponsored user's identity fields; any absent key hands null to its setter.
                User user = new User();
                user.setId(jChild.get("id"));
                user.setFirstName(jChild.get("first_name"));
                user.setLastName(jChild.get("last_name"));
                user.setUsername(jChild.get("username"));
                user.setEmail(jChild.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(jChild.get("avatar"));
                profile.setGender(jChild.get("gender"));
                profile.setPhone(jChild.get("phone"));
                // "rank" is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(jChild.get("rank")));
                user.setProfile(profile);

                Network network = new Network();
                network.setCode(jChild.get("code"));
                network.setNivel(jChild.get("nivel"));
                network.setPuntosLeft(Double.parseDouble(jChild.get("puntos_left")));
                network.setPuntosRight(Double.parseDouble(jChild.get("puntos_right")));

                // Only the rank name comes from this response; it is wrapped in a Rango attached
                // to the Network.
                Rango rango = new Rango();
                rango.setName(jChild.get("rango"));
                network.setRango(rango);
                user.setNetwork(network);
                comision.setPatrocinado(user);
                comisiones.add(comision);
            } catch (JSONException e) {
                // Only the failing item is lost; the loop carries on with the next element.
                e.printStackTrace();
            }
        }
        return comisiones;
    }
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Comision> {
        /**
         * View references are looked up once in the constructor so bind only fills them.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView created;
            TextView amount;
        }
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated from list_comisiones with getActivity(); the false argument leaves
            // attaching the row to the RecyclerView.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_comisiones, parent, false));
            holder.item     = (RelativeLayout) itemView.findViewById(R.id.item);
            // The view is cast to RoundedImageView but kept through its ImageView type, which is
            // all Picasso's into needs.
            holder.avatar   = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name     = (TextView) itemView.findViewById(R.id.name);
            holder.created  = (TextView) itemView.findViewById(R.id.created);
            holder.amount   = (TextView) itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final Comision comision, int position) {
            String avatar = comision.getPatrocinado().getProfile().getAvatar();
            // An empty avatar name falls back to a bundled image chosen by gender. Only "m"
            // selects the male image; any other value selects the female one. A null avatar counts
            // as empty; a null gender throws here.
            if (avatar != null && !avatar.equals("")) {
                // Loads the avatar from the s3 base plus /avatars/ and its name, showing a
                // placeholder while loading and a person icon on failure. It decodes as RGB_565,
                // which uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha, and
                // scales to the view with a center crop.
                Picasso.get().load(s3 + "/avatars/" + comision.getPatrocinado().getProfile().getAvatar())
                  .placeholder(R.drawable.ic_timelapse_white_48dp)
                  .error(R.drawable.ic_person_white_48dp)
                  .config(Bitmap.Config.RGB_565)
                  .fit()
                  .centerCrop()
                  .into(holder.avatar);
            } else {
                String gender = comision.getPatrocinado().getProfile().getGender();
                if (gender.equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);                    
                }
            }
            holder.name.setText(comision.getPatrocinado().getFullname());
            holder.created.setText(Utils.timeAgo(comision.getCreated()));
            // Two decimals with grouping in the default locale, e.g. 1500 becomes 1,500.00 USD in
            // an English locale.
            holder.amount.setText(String.format("%,.2f", comision.getAmount())+ " USD");
            // The tapped user is handed over through the application's currentUser field, set
            // before show is called. The ViewNetworkerFragment itself is created with no
            // arguments.
            holder.item.setOnClickListener(view -> {
                unomas.currentUser = comision.getPatrocinado();
                new ViewNetworkerFragment().show(fm, "view_networker");
            });
        }
    }
}
