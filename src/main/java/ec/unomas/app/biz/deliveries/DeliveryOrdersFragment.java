/*
 * Shows a paged list of the current business's delivery orders, fetched by POST from the API and
 * parsed into Pedido objects. onCreate reads the auth token, the avatar storage base and the API
 * host, and onViewCreated hands mItemList to the adapter. The interaction listener's
 * requestRefresh resets the offset and replaces the rows, while requestMore appends the next page.
 * Both advance skip by limit and close paging when a page comes back short. fillList turns the
 * JSON orders into models, and ItemViewHolder draws each one and opens either the client sheet or
 * the order screen on tap.
 */
package ec.unomas.app.biz.deliveries;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewClientFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOrdersFragment extends RecyclerFragment<Pedido> {
    /**
     * Backing list shared with the adapter in onViewCreated. Refresh clears and refills it, paging
     * appends to it, and each change is followed by a notify on the header adapter.
     */
    private List<Pedido> mItemList = new ArrayList<>();
    SessionManager session;
    private FragmentManager fm;
    private UNOMAS unomas;

    /**
     * Base address for avatar images, read from resources in onCreate; each avatar loads from this
     * value plus '/avatars/' plus the file name.
     */
    private String s3 = "";
    /**
     * API base, also read from resources. The orders endpoint is this value followed by
     * 'business/<id>/deliveries', using the id of the application's current business.
     */
    private String host;

    /**
     * Paging window sent with each request: limit is the page size and skip the offset. skip is
     * reset to 0 on refresh and raised by limit after each successful page, so the first three
     * pages ask for offsets 0, 20 and 40.
     */
    private int limit = 20;
    private int skip = 0;

    private User usuario = new User();

    public static DeliveryOrdersFragment newInstance() {
        DeliveryOrdersFragment fragment = new DeliveryOrdersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds the current business, whose id builds the URL, and the
        // field where a tapped order is stored.
        unomas = (UNOMAS)getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the session; it is sent as the 'token' parameter of
        // every orders request.
        usuario.setAuthToken(user.get("auth_token"));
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so list rows can show the client sheet.
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets this same list instance, so later changes to mItemList show up after a
        // notify without handing the list over again.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        RecyclerListAdapter adapter = new RecyclerListAdapter() {{
            // Every Pedido item is drawn by ItemViewHolder.
            addViewType(Pedido.class, group -> new ItemViewHolder(group));
        }};
        return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because getParams reads skip only when the
            // request is sent, so a refresh always asks for the first page.
            skip = 0;
            RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
            Log.e("URL", host + "business/" + unomas.myBiz.getId() + "/deliveries");
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, host + "business/" + unomas.myBiz.getId() + "/deliveries", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response can arrive after the fragment has left its activity; returning
                    // here avoids the toast and resource calls that need one.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> iterator =  obj.keys();
                        Map<String, String> objM = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Each value is stored as text. getString turns a nested array or
                            // object into its JSON string, which is why 'orders' is parsed again
                            // below.
                            objM.put(key, obj.getString(key));
                        }
                        // A response without a status key is handled as an error.
                        if("OK".equals(objM.get("status"))) {
                            // Advances the offset for the next requestMore; after a refresh with
                            // limit 20 it becomes 20.
                            skip = skip + limit;
                            JSONArray jsonArray = new JSONArray(objM.get("orders"));
                            List<Pedido> p = fillList(jsonArray);
                            // Refresh replaces the rows instead of appending to them, unlike
                            // requestMore.
                            mItemList.clear();
                            mItemList.addAll(p);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A short page means the server has no more rows. For example, 13
                            // orders with limit 20 completes paging, while exactly 20 keeps it
                            // open, and the next call may then return 0 and complete. These super
                            // calls go to the base InteractionListener methods rather than this
                            // class's overrides, so no new request starts here.
                            if(p.size() < limit) {
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }
                        } else {
                            ItemInteractionListener.super.requestFailure();
                            // For a non-OK status, shows the server's 'error' text.
                            Toast.makeText(getActivity(), objM.get("error"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response reports a failure and shows a toast.
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP errors only report failure and show no toast.
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Sent as form parameters. skip is read at the moment this runs, so it carries
                    // the offset current when the request goes out.
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout and no retries mean Volley does not resend the POST on its own.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            MyRequestQueue.add(MyStringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
            // Same endpoint and parameters as requestRefresh. skip keeps the offset reached by the
            // last successful page, so this asks for the next one.
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, host + "business/" + unomas.myBiz.getId() + "/deliveries", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> iterator =  obj.keys();
                        Map<String, String> objM = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            objM.put(key, obj.getString(key));
                        }
                        if("OK".equals(objM.get("status"))) {
                            skip = skip + limit;
                            JSONArray jsonArray = new JSONArray(objM.get("orders"));
                            List<Pedido> p = fillList(jsonArray);
                            // Appends the next page to the rows already shown.
                            mItemList.addAll(p);
                            getHeaderAdapter().notifyDataSetChanged();

                            if(p.size() < limit) {
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }
                        } else {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), objM.get("error"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            MyRequestQueue.add(MyStringRequest);
        }
    }

    public void reload() {
        // Starts the refresh request from outside the list, resetting skip to 0 and replacing the
        // rows.
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {
        /**
         * One holder object per row view keeps the child views looked up once and the order bound
         * last.
         */
        private final ViewHolder holder = new ViewHolder();
        class ViewHolder {
            Pedido pedido;
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView code;
            TextView created;
            TextView precio_total;
            TextView estado;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_pedidos_biz, parent, false));
            holder.item = (RelativeLayout)itemView.findViewById(R.id.item);
            // The avatar is a rounded image view in the layout, stored as a plain ImageView.
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.code = (TextView) itemView.findViewById(R.id.code);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.precio_total = (TextView) itemView.findViewById(R.id.precio_total);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
        }

        @Override
        public void bind(Pedido pedido, int position) {
            // The click listeners below read holder.pedido when tapped, so a reused row acts on
            // the order bound last, not on the one bound when the listener was set.
            holder.pedido = pedido;
            holder.name.setText(holder.pedido.getUser().getFullname());
            holder.code.setText(holder.pedido.getCode());
            holder.created.setText(Utils.timeAgo(holder.pedido.getCreated()));
            if(holder.pedido.getImporteTotal() > 0) {
                // Holders are reused, so a positive total shows the view again.
                holder.precio_total.setVisibility(View.VISIBLE);
                // BigDecimal.valueOf uses the double's decimal text, and rounding applies to that.
                // For example, 12.345 with moneda 'USD' shows '12.35 USD', and 7.5 shows '7.50
                // USD'.
                holder.precio_total.setText(BigDecimal.valueOf(holder.pedido.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + holder.pedido.getMoneda());
            } else {
                holder.precio_total.setVisibility(View.GONE);
            }
            // The text starts as the delivery status; a cancelled order replaces it with its
            // estado.
            holder.estado.setText(pedido.getDeliveryStatus());
            // ANULADO wins over any delivery status and gets the danger label. Otherwise
            // PENDIENTE, ENVIADO and ENTREGADO get the warning, primary and success labels, and
            // any other status falls to info.
            if(holder.pedido.getEstado().equals("ANULADO")) {
                holder.estado.setText(holder.pedido.getEstado());
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }else {
                if(holder.pedido.getDeliveryStatus().equals("PENDIENTE")) {
                    holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
                } else if(holder.pedido.getDeliveryStatus().equals("ENVIADO")) {
                    holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
                } else if(holder.pedido.getDeliveryStatus().equals("ENTREGADO")) {
                    holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
                } else {
                    holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
                }
            }
            // A non-empty avatar name loads from storage, with a placeholder while loading and a
            // person icon if loading fails. RGB_565 uses half the memory per pixel of ARGB_8888.
            if(holder.pedido.getUser().getProfile().getAvatar() != null && !holder.pedido.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3 + "/avatars/" + holder.pedido.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Without an avatar, gender 'm' gets the male default and every other value gets
                // the female one.
                if(holder.pedido.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            holder.avatar.setOnClickListener(v -> {
                // The tapped order is stored on the application object before the client sheet is
                // shown.
                unomas.currentOrder = holder.pedido;
                ViewClientFragment bottomSheetDialogFragment = new ViewClientFragment();
                bottomSheetDialogFragment.show(fm, "view_client");
            });
            holder.item.setOnClickListener(v -> {
                Intent go = new Intent(getActivity().getApplicationContext(), DeliveryOrderActivity.class);
                // Only the order id goes to the order screen, under the key 'order_id'.
                go.putExtra("order_id", holder.pedido.getId());
                startActivity(go);
            });
        }
    }

    /**
     * Builds orders from the 'orders' array. Each object is flattened to a map of strings, and the
     * nested employee, user, profile and city objects are parsed again from that text. Any
     * JSONException stops the loop and returns the orders built before it, so one bad entry drops
     * itself and every entry after it.
     */
    private List<Pedido> fillList(JSONArray jsonArray) {
        List<Pedido> out = new ArrayList<Pedido>();
        try {
            for(int i = 0; i<jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator<String> iterator =  obj.keys();
                Map<String, String> objM = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    objM.put(key, obj.getString(key));
                }
                Pedido p = new Pedido();
                p.setId(objM.get("id"));
                p.setCode(objM.get("code"));
                p.setImage(objM.get("image"));
                p.setDescription(objM.get("description"));
                p.setObservacion(objM.get("observacion"));
                p.setFecha(objM.get("fecha"));
                p.setDelivery(objM.get("delivery"));
                p.setDeliveryStatus(objM.get("delivery_status"));
                p.setEstado(objM.get("estado"));
                p.setPayment(objM.get("payment"));
                p.setShippedBy(objM.get("shipped_by"));
                // importeTotal arrives as text and must parse as a number.
                p.setImporteTotal(Double.parseDouble(objM.get("importeTotal")));
                p.setMoneda(objM.get("moneda"));
                p.setCreated(objM.get("created"));
                // location holds longitude first and latitude second, so '[-78.5, -0.2]' gives lat
                // -0.2 and lng -78.5.
                JSONArray l = new JSONArray(objM.get("location"));
                // Both entries are read as doubles, so integer coordinates are accepted too.
                double lat = l.getDouble(1);
                double lng = l.getDouble(0);
                p.setLat(lat);
                p.setLng(lng);
                // Employee is optional: missing or JSON null means not assigned. The user, profile
                // and city objects are required, and a missing one throws.
                if(!obj.isNull("employee")) {
                    JSONObject uo = new JSONObject(objM.get("employee"));
                    Iterator<String> ui =  uo.keys();
                    Map<String, String> uoM = new HashMap<String, String>();
                    while (ui.hasNext()) {
                        String uk = ui.next();
                        uoM.put(uk, uo.getString(uk));
                    }
                    User employee = new User();
                    employee.setId(uoM.get("id"));
                    employee.setFirstName(uoM.get("first_name"));
                    employee.setLastName(uoM.get("last_name"));
                    p.setEmployee(employee);
                }
                // Only the business id is kept on the order.
                Business biz = new Business();
                biz.setId(objM.get("biz_id"));
                p.setBusiness(biz);
                JSONObject u = new JSONObject(objM.get("user"));
                Iterator<String> ui_ =  u.keys();
                Map<String, String> uM = new HashMap<String, String>();
                while (ui_.hasNext()) {
                    String ui = ui_.next();
                    uM.put(ui, u.getString(ui));
                }
                User user = new User();
                user.setId(uM.get("id"));
                user.setFirstName(uM.get("first_name"));
                user.setLastName(uM.get("last_name"));
                user.setEmail(uM.get("email"));
                // Profile, and city inside it, are read with the same flatten-then-reparse step,
                // two and three levels down.
                JSONObject uP = new JSONObject(uM.get("profile"));
                Iterator<String> ui3_ =  uP.keys();
                Map<String, String> uP_ = new HashMap<String, String>();
                while (ui3_.hasNext()) {
                    String ui = ui3_.next();
                    uP_.put(ui, uP.getString(ui));
                }
                Profile profile = new Profile();
                profile.setAvatar(uP_.get("avatar"));
                profile.setGender(uP_.get("gender"));
                profile.setPhone(uP_.get("phone"));
                profile.setAddress(uP_.get("address"));
                JSONObject uPc = new JSONObject(uP_.get("city"));
                Iterator<String> ui4_ =  uPc.keys();
                Map<String, String> uPc_ = new HashMap<String, String>();
                while (ui4_.hasNext()) {
                    String ui = ui4_.next();
                    uPc_.put(ui, uPc.getString(ui));
                }
                City c = new City();
                c.setId(uPc_.get("id"));
                c.setName(uPc_.get("name"));
                profile.setCity(c);
                user.setProfile(profile);
                p.setUser(user);

                // Added only after every required part has parsed, so a partly read order is never
                // returned.
                out.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
