/*
 * Lists the user's support tickets in a paged, pull-to-refresh recycler and opens a chat when a
 * ticket is tapped. The RecyclerFragment base drives loading through ItemInteractionListener.
 * requestRefresh fetches the first page and replaces mItemList; requestMore appends the next page.
 * Each ends by telling the base class that the list is complete, that more pages may follow, or
 * that the request failed. Paging state is the shared skip counter, reset to 0 on refresh and
 * advanced by limit after each successful page. onCreate registers the instance on the application
 * object and reads the auth token, API host and image base URL that the requests and row binding
 * use.
 */
package ec.unomas.app.support;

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
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Support;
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

public class TicketsFragment extends RecyclerFragment<Support> {
    /**
     * Handed to the origin adapter in onViewCreated and then changed in place by both responses,
     * so the adapter sees every page without being given a new list.
     */
    private List<Support> mItemList = new ArrayList<>();
    private FragmentManager fm;
    private String host;
    SessionManager session;
    private User usuario = new User();
    private UNOMAS unomas;
    /**
     * Base URL for ticket images; rows load s3 + "/photos/" + attachment.
     */
    private String s3 = "";
    /**
     * Page size sent to the server and also the test for the last page: a page of 20 means more
     * may follow, while a page of 7 ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page, read by getParams when the request body is built.
     */
    private int skip = 0;
    public static TicketsFragment newInstance() {
        TicketsFragment fragment = new TicketsFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is available in onCreate because the fragment is already attached.
        unomas = (UNOMAS) getActivity().getApplication();
        // The application object keeps a reference to this fragment after its view is destroyed,
        // until another instance replaces it or the fragment is destroyed.
        unomas.ticketsFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }
    // Invoked when the fragment's view is being removed from the view hierarchy.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the field only if it still points to this instance, so a newer fragment that
        // replaced it stays registered.
        if (unomas.ticketsFragment == this) {
            unomas.ticketsFragment = null;
        }
        super.onDestroy();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Set Items
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Set SwipeRefreshLayout converter
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    @Override
    protected RecyclerFragment<Support>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous subclass whose instance initializer maps Support items to ItemViewHolder.
        return new RecyclerListAdapter() {{ addViewType(Support.class, parent -> new ItemViewHolder(parent)); }};
    }
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Support> {
        private final ViewHolder holder = new ViewHolder();
        ItemViewHolder(ViewGroup parent) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_support, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.attachment = itemView.findViewById(R.id.attachment);
            holder.subject = itemView.findViewById(R.id.subject);
            holder.message = itemView.findViewById(R.id.message);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.created = itemView.findViewById(R.id.created);
        }
        @Override
        public void bind(Support item, int position) {
            holder.support = item;
            holder.subject.setText(item.getSubject());
            holder.message.setText(item.getMessage());
            // The match is exact and case-sensitive, so "abierto" or "CERRADO" both get the closed
            // label.
            if (item.getEstado().equals("ABIERTO")) {
                holder.estado.setText(getResources().getString(R.string.abierto));
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                holder.estado.setText(getResources().getString(R.string.cerrado));
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            holder.created.setText(Utils.timeAgo(item.getCreatedAt()));
            // Shows the placeholder while loading and on error. RGB_565 uses two bytes per pixel,
            // and fit with centerCrop scales the image to the view's size.
            Picasso.get().load(s3 + "/photos/" + item.getAttachment())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.attachment);
            // Opens the chat with type "support", a fixed biz_id of "2", the ticket id as ref_id
            // and the ticket's employee id as usuario_id.
            holder.item.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                intent.putExtra("type", "support");
                intent.putExtra("biz_id", "2");
                intent.putExtra("ref_id", item.getId());
                intent.putExtra("usuario_id", item.getEmployeeId());
                startActivity(intent);
            });
        }
        class ViewHolder {
            RelativeLayout item;
            ImageView attachment;
            TextView subject, message, estado, created;
            Support support;
        }
    }
    /**
     * Runs the same first-page fetch as a pull-to-refresh, through a new listener instead of the
     * one createInteraction gave the base class.
     */
    public void reload() {
        // Reset variables
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }
    private class ItemInteractionListener extends RecyclerFragment<Support>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Resets the offset so the first page is requested: skip=0 with limit=20.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "support/tickets";
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    // Parsing JSON
                    JSONObject object = new JSONObject(response);
                    Iterator<?> keys = object.keys(); // JSONObject convertido a Iterator
                    Map<String, String> responseMap = new HashMap<>();
                    // Iterando sobre las claves
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        responseMap.put(key, object.getString(key));
                    }
                    if ("OK".equals(responseMap.get("status"))) {
                        // The offset moves forward before the page is used, so after a refresh
                        // skip is 20 and the next requestMore asks for items 20 to 39.
                        skip += limit;
                        JSONArray supports = new JSONArray(responseMap.get("supports"));
                        List<Support> Lst = fillList(supports);
                        // Refresh replaces the list, which drops any pages loaded earlier.
                        mItemList.clear();
                        mItemList.addAll(Lst);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Counts raw array elements, so elements that fillList skips still count
                        // toward the page size. super.requestMore here calls the base class
                        // method, not the override in this listener.
                        if (supports.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // A network error only reports failure to the base class and shows no Toast,
                // unlike a bad reply.
                super.requestFailure();
            }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default Volley timeout with zero retries, so each page request is sent once.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            queue.add(request);
        }
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "support/tickets";
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    // Parsing JSON
                    JSONObject object = new JSONObject(response);
                    Iterator<?> keys = object.keys(); // JSONObject convertido a Iterator
                    Map<String, String> responseMap = new HashMap<>();
                    // Iterando sobre las claves
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        responseMap.put(key, object.getString(key));
                    }
                    if ("OK".equals(responseMap.get("status"))) {
                        skip += limit;
                        JSONArray supports = new JSONArray(responseMap.get("supports"));
                        List<Support> Lst = fillList(supports);
                        // Set Items
                        mItemList.addAll(Lst);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (supports.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
            }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            queue.add(request);
        }
    }
    /**
     * Builds tickets from the array, keeping every field as a string. A malformed element is
     * skipped, and the tickets after it are still returned.
     */
    private List<Support> fillList(JSONArray jsonArray) {
        // Values are read with getString, so numeric fields such as ids arrive as text. A key
        // missing from an element passes null to its setter.
        List<Support> Lst = new ArrayList<>();
        // Set Items
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<?> keys2 = jsonObject.keys(); // JSONObject convertido a Iterator
                Map<String, String> map2 = new HashMap<String, String>();
                // Iterando sobre las claves
                while (keys2.hasNext()) {
                    String key2 = (String) keys2.next();
                    map2.put(key2, jsonObject.getString(key2));
                }
                Support ticket = new Support();
                ticket.setId(map2.get("id"));
                ticket.setUserId(map2.get("user_id"));
                ticket.setSupportDepartmentId(map2.get("support_department_id"));
                ticket.setSubject(map2.get("subject"));
                ticket.setMessage(map2.get("message"));
                ticket.setAttachment(map2.get("attachment"));
                ticket.setEstado(map2.get("estado"));
                ticket.setEmployeeId(map2.get("employee_id"));
                ticket.setCreatedAt(map2.get("created_at"));
                Lst.add(ticket);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Lst;
    }
}
