/*
 * Shows one business's taxi drivers in a paged recycler list. onCreate reads the session auth
 * token and the s3 and api_url strings. requestRefresh and requestMore each POST token, biz_id,
 * limit and skip to host + "taxistas" and turn the JSON reply into Taxista objects with fillList.
 * A refresh replaces the contents of mItemList and requestMore appends to it; mItemList is the
 * list handed to the adapter in onViewCreated. The skip field is the shared paging cursor, and
 * tapping a row stores that taxista on the application object before opening ViewTaxistaActivity,
 * which reads it back.
 */
package ec.unomas.app.biz.taxistas;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Taxista;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxistasFragment extends RecyclerFragment<Taxista> {

    /**
     * List handed to the adapter in onViewCreated; only the network callbacks change it, a refresh
     * by clearing and refilling it and requestMore by appending.
     */
    private List<Taxista> mItemList = new ArrayList<>();
    /**
     * Application object, used to register this fragment, to read myBiz for every request and to
     * pass the tapped taxista to the detail screen.
     */
    private UNOMAS unomas;
    /**
     * Base address for avatar images, read in onCreate; bind appends "/avatars/" and the avatar
     * file name.
     */
    private String s3 = "";
    /**
     * API base read in onCreate; both requests go to host + "taxistas".
     */
    private String host;
    /**
     * Page size sent to the server and also the last-page test: a reply with fewer than 20 rows
     * ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page. Example: a refresh sends 0, and a full reply of 20 moves it to 20;
     * the next requestMore sends 20 and moves it to 40. A failed request leaves it unchanged, so a
     * retry asks for the same page.
     */
    private int skip = 0;
    /**
     * Holds only the auth token copied from the session in onCreate; getParams sends it as
     * "token".
     */
    private User usuario = new User();
    SessionManager session;

    public static TaxistasFragment newInstance() {
        return new TaxistasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance on the application object so code holding that reference can
        // call reload; onDestroy removes it.
        unomas.taxistasFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String,String> sessionUser = session.getUserDetails();
        // Only the "auth_token" entry of the session details is used.
        usuario.setAuthToken(sessionUser.get("auth_token"));
        // Both strings are read here, before any request or bind runs, because request URLs and
        // image URLs are built from them.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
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
        // Clears the shared reference only while it still points here, so a newer instance that
        // has already registered itself is left in place.
        if (unomas.taxistasFragment == this) {
            unomas.taxistasFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives mItemList to the adapter before any data arrives; later responses change this same
        // list and then call notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Each item of class Taxista gets an ItemViewHolder for its row.
                addViewType(Taxista.class, root -> new ItemViewHolder(root));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Public way to restart from the first page. skip is reset here and again inside
     * requestRefresh, and a new listener instance sends the request.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh always asks for the first page.
            skip = 0;

            // The app-wide request queue is shared by all calls.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"taxistas";
            Log.e("URL",url);
            StringRequest st = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(String response) {
                            // The response can arrive after the fragment has been detached.
                            // getActivity is then null, and Toast and getResources need an
                            // attached fragment, so the reply is dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                // Every top-level value is copied into a string map with
                                // getString, so "taxistas" arrives as JSON text and is parsed
                                // again into an array below.
                                JSONObject jData = new JSONObject(response);
                                Iterator<String> iter = jData.keys();
                                Map<String,String> result = new HashMap<String,String>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String data = jData.getString(key);
                                    result.put(key, data);
                                }
                                String   status    = result.get("status");
                                // A response without "status" is handled as an error.
                                if("OK".equals(status)){
                                    // Advances the offset by the page size, not by the number of
                                    // rows received.
                                    skip += limit;
                                    JSONArray 	jtaxistas	= new JSONArray(result.get("taxistas"));
                                    List<Taxista> mData = fillList(jtaxistas);
                                    // A refresh replaces the list instead of appending, so rows
                                    // from earlier pages are dropped.
                                    mItemList.clear();
                                    mItemList.addAll(mData);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // A short page ends paging; for example, 7 rows with limit 20
                                    // calls requestComplete, while exactly 20 leaves more to load.
                                    if(jtaxistas.length() < limit)
                                        requestComplete();
                                    else
                                        // base implementation only flags that more pages remain
                                        ItemInteractionListener.super.requestMore();
                                }else{
                                    requestFailure();
                                    // Uses the server's "error" value as the toast text.
                                    Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A malformed body fails the request and shows a toast, like the
                                // error listener below.
                                e.printStackTrace();
                                requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) {
                                return;
                            }
                            requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // unomas.myBiz must already be set when a request is sent.
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout with 0 retries: Volley sends the POST once and does not resend it
            // after a timeout.
            st.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(st);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"taxistas";
            StringRequest st = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject jData = new JSONObject(response);
                                Iterator<String> iter = jData.keys();
                                Map<String,String> result = new HashMap<String,String>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String data = jData.getString(key);
                                    result.put(key, data);
                                }
                                String   status    = result.get("status");
                                if("OK".equals(status)){
                                    skip += limit;
                                    JSONArray 	jtaxistas	= new JSONArray(result.get("taxistas"));
                                    List<Taxista> mData = fillList(jtaxistas);
                                    // New rows go after the existing ones; the page is not
                                    // de-duplicated against rows already shown.
                                    mItemList.addAll(mData);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    if(jtaxistas.length() < limit)
                                        requestComplete();
                                    else
                                        // base implementation only flags that more pages remain
                                        ItemInteractionListener.super.requestMore();
                                }else{
                                    requestFailure();
                                    Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) {
                                return;
                            }
                            requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Same single-attempt retry policy as requestRefresh.
            st.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(st);
        }
    }

    /**
     * Converts the raw array into Taxista objects. A row that throws a JSONException is skipped;
     * the rows after it are still returned.
     */
    private List<Taxista> fillList(JSONArray data){
        // Only rows that parse fully are added, so the result can be shorter than the array.
        List<Taxista> mData = new ArrayList<>();
        for(int i =0; i < data.length(); i++){
            try {
                JSONObject jItem= data.getJSONObject(i);
                // Each field is read with getString, so numbers arrive as text and "user" arrives
                // as JSON text.
                Iterator<String> iterator = jItem.keys();
                Map<String,String> item = new HashMap<>();
                while (iterator.hasNext()) {
                    String iItem = iterator.next();
                    String jkItem= jItem.getString(iItem);
                    item.put(iItem,jkItem );
                }
                Taxista taxista = new Taxista();
                taxista.setId(item.get("id"));
                taxista.setCode(item.get("code"));
                taxista.setPlaca(item.get("placa"));
                taxista.setMarca(item.get("marca"));
                taxista.setEstado(item.get("estado"));
                // A missing or non-numeric "rank" reads as 0.
                taxista.setRank( Utils.toDouble(item.get("rank") ) );

                // The nested user object is parsed again from its string form and split into a
                // User and its Profile.
                JSONObject jUser= new JSONObject(item.get("user"));
                Iterator<String> iterator2 = jUser.keys();
                Map<String,String> user = new HashMap<>();
                while (iterator2.hasNext()) {
                    String iItem2 = iterator2.next();
                    String jkItem2= jUser.getString(iItem2);
                    user.put(iItem2,jkItem2 );
                }
                User _user = new User();
                _user.setId(user.get("id"));
                _user.setFirstName(user.get("first_name"));
                _user.setLastName(user.get("last_name"));
                _user.setUsername(user.get("username"));
                _user.setEmail(user.get("email"));
                Profile _profile = new Profile();
                _profile.setAvatar(user.get("avatar"));
                _profile.setGender(user.get("gender"));
                _profile.setPhone(user.get("phone"));
                _profile.setDateOfBirth(user.get("date_of_birth"));
                _user.setProfile(_profile);
                taxista.setUser(_user);
                mData.add(taxista);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  mData;
    }
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Taxista> {
        /**
         * Views are looked up once in the constructor and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_taxistas, parent, false));
            holder.item = (RelativeLayout)itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name   = (TextView) itemView.findViewById(R.id.name);
            holder.code   = (TextView) itemView.findViewById(R.id.code);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
            holder.star1  = (ImageView) itemView.findViewById(R.id.star1);
            holder.star2  = (ImageView) itemView.findViewById(R.id.star2);
            holder.star3  = (ImageView) itemView.findViewById(R.id.star3);
            holder.star4  = (ImageView) itemView.findViewById(R.id.star4);
            holder.star5  = (ImageView) itemView.findViewById(R.id.star5);

        }

        @Override
        public void bind(final Taxista taxista, final int position) {
            holder.taxista = taxista;
            holder.name.setText(taxista.getUser().getFullname());
            // Shows the unit label from resources, then ": ", then the code, for example "<label>:
            // 12".
            holder.code.setText(getResources().getString(R.string.nro_unidad)+": "+taxista.getCode());
            holder.estado.setText(taxista.getEstado());
            Stars stars = new Stars();
            // Sets the five star images from the numeric rank.
            stars.fillRank(taxista.getRank(),holder.star1,holder.star2,holder.star3,holder.star4,holder.star5);
            // A non-empty avatar name loads s3 + "/avatars/" + name, with a placeholder while
            // loading and a person icon on error. RGB_565 uses two bytes per pixel, and fit with
            // centerCrop scales the image to the view.
            if(taxista.getUser().getProfile().getAvatar() != null && !taxista.getUser().getProfile().getAvatar().equals("")){
                Picasso.get().load(s3+"/avatars/"+taxista.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }else {
                // Without an avatar, gender "m" picks the male drawable and any other value picks
                // the female one.
                if (taxista.getUser().getProfile().getGender().equals("m"))
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                else
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }
            // Sets the label background by state for three known values; any other state leaves
            // the background as it was.
            if(taxista.getEstado().equals("ACTIVADO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else if(taxista.getEstado().equals("NUEVO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }else if(taxista.getEstado().equals("SUSPENDIDO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Must be set before startActivity: the detail screen gets no extras and reads
                    // currentTaxista in its onCreate.
                    unomas.currentTaxista = taxista;
                    startActivity(new Intent(getActivity().getApplicationContext(),ViewTaxistaActivity.class));
                }
            });
        }
        /**
         * Plain field holder filled in the constructor; taxista is replaced on each bind.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView code;
            TextView estado;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
            Taxista taxista;
        }
    }
}
