/*
 * Loads a paged list of deleted point entries from the API and shows them in a recycler list, each
 * row with a colour-coded type label. onCreate reads the auth token from the session and the base
 * URLs from string resources. onViewCreated hands mItemList to the adapter. The interaction
 * listener then POSTs token, limit and skip to the same endpoint, parses the "puntos" array
 * through fillList and mutates mItemList. The fields skip and mItemList are shared by the refresh
 * and load-more paths: a refresh restarts at offset 0 and replaces the rows, while a page load
 * appends them, and each OK response advances skip by limit.
 */
package ec.unomas.app.network;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Cierre;
import ec.unomas.app.models.PuntosEliminados;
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
 * Typed on PuntosEliminados, so the base recycler fragment works with the adapter and the listener
 * created below.
 */
public class DeletedPointsFragment extends RecyclerFragment<PuntosEliminados> {
    private UNOMAS unomas;
    private FragmentManager fm;
    /**
     * Backing list for the adapter; the response handlers clear or extend this same list and then
     * notify the header adapter instead of passing a new list.
     */
    private List<PuntosEliminados> mItemList = new ArrayList<>();
    private String _lado = "";

    // Datos para la peticion
    private String s3 = "";
    /**
     * Offset sent as "skip"; it is reset to 0 on refresh and grows by limit after each successful
     * page.
     */
    private int skip;
    /**
     * Page size sent as "limit". A reply with fewer rows than this is taken as the last page.
     */
    private int limit;
    SessionManager session;
    private String host;
    private User usuario;

    public DeletedPointsFragment(){
    }
    public static PuntosFragment newInstance() {
        return new PuntosFragment();
    }
    /**
     * Runs before the view exists and needs an attached activity, because it reads the
     * application, the session and the launching intent.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skip = 0;
        limit = 20;
        usuario  = new User();
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3=  getString(R.string.s3);
        host = getString(R.string.api_url);
        _lado = getActivity().getIntent().getStringExtra("lado");
    }
    @Override protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
    }
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Binds the shared list once; later updates only mutate it and call notifyDataSetChanged.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers the single row type, so every PuntosEliminados item is drawn by
                // ItemViewHolder.
                addViewType( PuntosEliminados.class, parent -> new ItemViewHolder(parent));
            }
        };
    }
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }
    /**
     * Starts a refresh from offset 0 on a new listener instance rather than the one returned by
     * createInteraction.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }
    /**
     * Turns each JSON row into a PuntosEliminados with its id, type, value and a Cierre carrying
     * only the "cierre" name. The try wraps the whole loop, so a bad row stops parsing and returns
     * the rows built so far. For example, if the second of three rows is not an object, the list
     * holds one item.
     */
    private List<PuntosEliminados> fillList(JSONArray data){
        List<PuntosEliminados> mPuntos = new ArrayList<>();
        try {
            for(int i = 0; i < data.length(); i++){
                JSONObject row = data.getJSONObject(i);
                Iterator<?> keys = row.keys();
                Map<String,String> json = new HashMap<>();
                while(keys.hasNext() ) {
                    String key = (String) keys.next();
                    // getString stores every field as text, so numeric ids or values arrive in
                    // their string form.
                    String value = row.getString(key);
                    json.put(key,value);
                }
                PuntosEliminados punto = new PuntosEliminados();
                punto.setId(json.get("id"));

                Cierre cierre = new Cierre();
                cierre.setName(json.get("cierre"));

                punto.setCierre(cierre);

                punto.setType(json.get("type"));
                punto.setValue(json.get("value"));

                mPuntos.add(punto);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return mPuntos;
    }

    /**
     * Inflates list_puntos_eliminados once and keeps the looked-up views in a small holder, so
     * bind only sets text and backgrounds.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<PuntosEliminados> {
        private final ViewHolder holder;
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_puntos_eliminados, parent, false));
            holder = new ViewHolder();
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.type = itemView.findViewById(R.id.type);
            holder.value = itemView.findViewById(R.id.value);
        }
        @Override
        public void bind(PuntosEliminados puntos, int position) {
            holder.name.setText(puntos.getCierre().getName());
            holder.type.setText(puntos.getType());
            holder.value.setText(puntos.getValue() + " PTS");

            if(puntos.getType().equals("ACTIVACIÓN")){
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else if(puntos.getType().equals("RENOVACIÓN")){
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else{
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }

        }

        class ViewHolder{
            RelativeLayout item;
            TextView type, name, value;
        }
    }
    /**
     * Runs both the refresh and the load-more requests. Inside the response lambdas,
     * super.requestComplete, super.requestMore and super.requestFailure call the base
     * InteractionListener versions, not the overrides here.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Resetting before the request is built makes the first page ask for offset 0 even
            // after earlier page loads.
            skip = 0;
            // The queue is reached through the current context, so the fragment must be attached
            // when a refresh or a page load starts.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/puntos/eliminados";
            Log.e("URL", url);
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                // A reply that lands after the fragment is detached is dropped, so no toast or
                // resource lookup runs without an activity.
                if (getActivity() == null) return;
                try {
                    JSONObject jsonOBJ = new JSONObject(response);
                    Iterator<?> keys = jsonOBJ.keys();
                    Map<String,String> json = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        String value = jsonOBJ.getString(key);
                        json.put(key,value);
                    }
                    // Any "status" other than "OK", or none, is treated as a failure, and
                    // "error" is shown as the toast text.
                    if("OK".equals(json.get("status"))){
                        // Worked example with limit 20: a refresh sends skip 0, and the OK reply
                        // moves skip to 20, which the next page load then sends.
                        skip=skip+limit;
                        JSONArray jsonArr  = new JSONArray(json.get("puntos"));
                        List<PuntosEliminados> mPuntos  = fillList(jsonArr);
                        // A refresh replaces the rows rather than appending, so reloading never
                        // duplicates entries.
                        mItemList.clear();
                        mItemList.addAll(mPuntos);
                        getHeaderAdapter().notifyDataSetChanged();
                        // With limit 20, a reply of 7 rows marks the list complete, while exactly
                        // 20 rows lets the base class offer another page.
                        if(mPuntos.size() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        // The toast shows the server's "error" field as the message.
                        Toast toast= Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT);
                        toast.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    // Malformed JSON, including a "puntos" value that is not an array, ends here
                    // with the generic connection-error text.
                    Toast toast= Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }, error -> super.requestFailure()) {
                // Volley asks for these form fields when it builds the request body, so skip is
                // read at that moment, not when the lambda is created.
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Zero retries mean a failed or timed-out call goes straight to the error listener and
            // requestFailure. Volley's default timeout lets a stalled call fail.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }
        /**
         * Loads the next page from the current skip. Unlike requestRefresh, it does not reset the
         * offset.
         */
        @Override public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/puntos/eliminados";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject jsonOBJ = new JSONObject(response);
                    Iterator<?> keys = jsonOBJ.keys();
                    Map<String,String> json = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        String value = jsonOBJ.getString(key);
                        json.put(key,value);
                    }
                    if("OK".equals(json.get("status"))){
                        // The offset advances only on an OK reply, so after a failure the next
                        // attempt asks for the same page again.
                        skip=skip+limit;
                        JSONArray jsonArr  = new JSONArray(json.get("puntos"));
                        List<PuntosEliminados> mPuntos  = fillList(jsonArr);
                        // Appends the page to the rows already shown, then redraws.
                        mItemList.addAll(mPuntos);
                        getHeaderAdapter().notifyDataSetChanged();
                        if(mPuntos.size() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast toast= Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT);
                        toast.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast toast= Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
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
            // Same policy as the refresh: a single attempt with the default timeout and no
            // backoff.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }
    }
}
