/*
 * Shows the current business's taxi requests as a paged list that the user can pull to refresh and
 * scroll to load more. Both paths POST the session token, the page size and an offset to the
 * business's taxi-request endpoint, then rebuild TaxiRequest models from the JSON with fillList.
 * The fragment and its listener share one mutable list and the skip offset: a refresh clears the
 * list and restarts at offset zero, while loading more appends. Tapping a row opens
 * ViewTaxiRequestActivity with that request's details passed as intent extras.
 */
package ec.unomas.app.biz.taxi_requests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Driver;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.TaxiRequest;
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

public class TaxiRequestsFragment extends RecyclerFragment<TaxiRequest>
{

    /**
     * The same list object is handed to the origin adapter in onViewCreated, so the network
     * callbacks only change its contents and notify the adapter; they never replace it.
     */
    private List<TaxiRequest> mItemList = new ArrayList<>();
    private FragmentManager fm;

    /**
     * API base URL from resources; request paths are appended directly to it, so it is expected to
     * end with a slash.
     */
    private String host;
    /**
     * Base URL for stored files; avatar paths are built as s3 + "/avatars/" + file name.
     */
    private String s3 = "";
    /**
     * Page size, sent as "limit"; a page shorter than this is taken to mean there is nothing left
     * to load.
     */
    private int limit = 20;
    /**
     * Offset of the next page, sent as "skip". It is reset to 0 on refresh and grows by limit
     * after each successful page, for example 0, then 20, then 40.
     */
    private int skip = 0;
    SessionManager session;
    /**
     * Only the auth token is filled in, in onCreate; it is sent as "token" with every request.
     */
    private User usuario = new User();
    private UNOMAS unomas;

    public static TaxiRequestsFragment newInstance()
    {
        return new TaxiRequestsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object holds myBiz, whose id forms the request URL and which every
        // parsed request is linked to as its business.
        unomas = (UNOMAS) getActivity().getApplication();
        //user session manager class
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user_info = session.getUserDetails();
        usuario.setAuthToken(user_info.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager()
    {
        return new LinearLayoutManager(getActivity());
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // The list is bound here, before any request finishes, so a later refresh that fills
        // mItemList shows up once the adapter is notified.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter()
    {
        // Every row in the list is a TaxiRequest, so only one view type is registered and it
        // builds an ItemViewHolder.
        return new RecyclerListAdapter()
        {
            {
                addViewType(TaxiRequest.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected RecyclerFragment<TaxiRequest>.InteractionListener createInteraction()
    {
        return new ItemInteractionListener();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TaxiRequest>
    {

        /**
         * Child views are looked up once in the constructor and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_taxi_request, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);
            holder.created = itemView.findViewById(R.id.created);
            holder.estado = itemView.findViewById(R.id.estado);
        }

        @Override
        public void bind(final TaxiRequest model, int pos)
        {
            // The name column shows the passenger and the description column shows the assigned
            // driver.
            holder.name.setText(model.getUser().getFullname());
            holder.description.setText(model.getDriver().getUser().getFullname());
            holder.created.setText(Utils.timeAgo(model.getCreatedAt()));
            holder.estado.setText(model.getEstado());

            // The state label gets a colour from its text: NUEVO uses the warning style, ATENDIDO
            // primary, PAGADO success, and any other value info.
            if(model.getEstado().equals("NUEVO"))
            {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(model.getEstado().equals("ATENDIDO"))
            {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(model.getEstado().equals("PAGADO"))
            {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else
            {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            }


            // A non-empty avatar name is loaded from remote storage, with a placeholder while
            // loading and a person icon on error. RGB_565 is used to reduce the bitmap's memory
            // use.
            if(model.getUser().getProfile().getAvatar() != null && !model.getUser().getProfile().getAvatar().equals(""))
            {
                Picasso.get().load(s3 + "/avatars/" + model.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }
            else
            {
                // Without an avatar, a bundled image is picked by gender: "m" gets the male image
                // and any other value the female one.
                if(model.getUser().getProfile().getGender().equals("m"))
                {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                }
                else
                {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            // The extras carry what the detail screen needs without a second lookup: ids, the
            // names, the phone, the avatar and the coordinates.
            holder.item.setOnClickListener(view -> {
                Intent ta = new Intent(getActivity(), ViewTaxiRequestActivity.class);
                ta.putExtra("taxi_request_id", model.getId());
                ta.putExtra("biz_id", model.getBusiness().getId());
                ta.putExtra("title", model.getUser().getFullname());
                ta.putExtra("description", model.getDriver().getUser().getFullname());
                ta.putExtra("phone", model.getUser().getProfile().getPhone());
                ta.putExtra("avatar", model.getUser().getProfile().getAvatar());
                ta.putExtra("lat", model.getLat());
                ta.putExtra("lng", model.getLng());
                startActivity(ta);
            });
        }

        class ViewHolder
        {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView description;
            TextView created;
            TextView estado;
        }
    }

    private class ItemInteractionListener extends RecyclerFragment<TaxiRequest>.InteractionListener
    {
        @Override
        public void requestRefresh()
        {
            // Resetting the offset before the request is queued means getParams, which runs when
            // the request is sent, sends skip=0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // Refresh and load-more share this endpoint and differ only in the skip they send and
            // in whether the list is replaced or appended to.
            String url = host + "taxistas/" + unomas.myBiz.getId() + "/requests";
            Log.e("URL", url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                // The response can arrive after the fragment has been detached; without an
                // activity there is no context for toasts or resources, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                try
                {
                    JSONObject json = new JSONObject(response);
                    // Each top-level value is copied as a string, so nested objects and arrays
                    // become their JSON text and are parsed again where they are needed, as with
                    // taxi_requests below.
                    Iterator<String> ii = json.keys();
                    Map<String,String> map = new HashMap<>();
                    while (ii.hasNext())
                    {
                        String key = ii.next();
                        map.put(key, json.getString(key));
                    }

                    // A response without a "status" key is handled as an error.
                    if("OK".equals(map.get("status")))
                    {
                        // The offset moves forward before the items are checked, so a page that
                        // fails to parse still moves skip.
                        skip += limit;
                        JSONArray ja = new JSONArray(map.get("taxi_requests"));
                        List<TaxiRequest> l = fillList(ja);
                        if(l == null)
                        {
                            throw new JSONException("taxi_requests");
                        }
                        // Refresh replaces the whole list, while requestMore only appends.
                        mItemList.clear();
                        mItemList.addAll(l);
                        getHeaderAdapter().notifyDataSetChanged();
                        // With limit 20, a page of 7 marks the list complete; a full page of 20
                        // leaves more to load.
                        if(l.size() < limit)
                        {
                            super.requestComplete();
                        }
                        else
                        {
                            // This calls the base listener's requestMore, not the override in this
                            // class.
                            super.requestMore();
                        }
                    }
                    else
                    {
                        // Any status other than OK is shown to the user using the response's
                        // "error" text.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), TaxiRequestsFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                if (getActivity() == null) {
                    return;
                }
                super.requestFailure();
                Toast.makeText(getActivity(), TaxiRequestsFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }){
                // Volley builds the POST form body from this map when it sends the request, so the
                // current token, limit and skip are read at that moment.
                @Override
                protected Map<String,String> getParams(){

                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // the token is left out of the log
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);


                    return params;
                }
            };
            // The default timeout with no retries means each POST is sent once and never re-sent on
            // failure.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

        @Override
        public void requestMore()
        {
            // Continues from the current skip without resetting it, so each call asks for the page
            // after the last one that loaded.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "taxistas/" + unomas.myBiz.getId() + "/requests";
            
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) {
                    return;
                }
                try
                {
                    JSONObject json = new JSONObject(response);
                    Iterator<String> ii = json.keys();
                    Map<String,String> map = new HashMap<>();
                    while (ii.hasNext())
                    {
                        String key = ii.next();
                        map.put(key, json.getString(key));
                    }

                    if("OK".equals(map.get("status")))
                    {
                        skip += limit;
                        JSONArray ja = new JSONArray(map.get("taxi_requests"));
                        List<TaxiRequest> l = fillList(ja);
                        if(l == null)
                        {
                            throw new JSONException("taxi_requests");
                        }
                        // Appends the new page after the rows already shown, keeping earlier pages
                        // in place.
                        mItemList.addAll(l);
                        getHeaderAdapter().notifyDataSetChanged();
                        if(l.size() < limit)
                        {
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
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), TaxiRequestsFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                if (getActivity() == null) {
                    return;
                }
                super.requestFailure();
                Toast.makeText(getActivity(), TaxiRequestsFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }){
                @Override
                protected Map<String,String> getParams(){

                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

    }

    /**
     * Starts a refresh from outside the list's own pull gesture, using a new listener that shares
     * this fragment's list and offset.
     */
    public void reload()
    {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns each element of the taxi_requests array into a TaxiRequest with its passenger, the
     * passenger's profile and its driver. If any element fails to parse, it returns null and no
     * partial list, and both callers treat that as a failure.
     */
    private List<TaxiRequest> fillList(JSONArray ja)
    {
        List<TaxiRequest> tr = new ArrayList<>();
        try
        {
            for(int i = 0; i<ja.length(); i++)
            {
                // Each level (request, user, profile, driver) is first copied into a string map;
                // the nested objects arrive as JSON text and are parsed again.
                JSONObject tmp = ja.getJSONObject(i);
                Iterator<String> ii = tmp.keys();
                Map<String,String> map = new HashMap<>();
                while (ii.hasNext())
                {
                    String key = ii.next();
                    map.put(key, tmp.getString(key));
                }
                TaxiRequest c = new TaxiRequest();
                c.setId(map.get("id"));
                c.setEstado(map.get("estado"));
                c.setCreatedAt(map.get("created"));
                // Each request is linked to the business currently held by the application, not to
                // a value from the response.
                c.setBusiness(unomas.myBiz);

                JSONObject usr = new JSONObject(map.get("user"));
                ii = usr.keys();
                Map<String,String> myUser = new HashMap<>();
                while (ii.hasNext())
                {
                    String key = ii.next();
                    myUser.put(key, usr.getString(key));
                }
                User u = new User();
                u.setId(myUser.get("id"));
                u.setFirstName(myUser.get("first_name"));
                u.setLastName(myUser.get("last_name"));
                // The profile supplies the avatar file name, the gender and the phone that bind
                // and the detail screen read.
                JSONObject prf = new JSONObject(myUser.get("profile"));
                ii = prf.keys();
                Map<String,String> profile = new HashMap<>();
                while (ii.hasNext())
                {
                    String key = ii.next();
                    profile.put(key, prf.getString(key));
                }
                Profile p = new Profile();
                p.setAvatar(profile.get("avatar"));
                p.setGender(profile.get("gender"));
                p.setPhone(profile.get("phone"));
                u.setProfile(p);
                c.setUser(u);

                JSONObject drv = new JSONObject(map.get("driver"));
                ii = drv.keys();
                Map<String,String> myDrv = new HashMap<>();
                while (ii.hasNext())
                {
                    String key = ii.next();
                    myDrv.put(key, drv.getString(key));
                }
                User dr = new User();
                // The driver's User gets its id from "user_id" and its name from fields on the
                // driver object itself.
                dr.setId(myDrv.get("user_id"));
                dr.setFirstName(myDrv.get("first_name"));
                dr.setLastName(myDrv.get("last_name"));
                Driver d = new Driver();
                d.setUser(dr);
                c.setDriver(d);

                tr.add(c);
            }
        }
        catch (JSONException e)
        {
            // Logs the error and returns null so the caller can raise its own JSONException and go
            // to its failure path.
            e.printStackTrace();
            return null;
        }

        return tr;
    }

}
