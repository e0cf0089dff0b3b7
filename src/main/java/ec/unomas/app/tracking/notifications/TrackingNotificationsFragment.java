/*
 * Shows the current vehicle's tracking notifications as a list that loads in pages, fetched by
 * POST from the API, and opens a map screen when an item is tapped. onCreate puts this instance on
 * the application object and reads the auth token and base URLs, and onViewCreated binds the
 * shared mItemList to the adapter. The interaction listener's requestRefresh sets skip back to 0
 * and replaces the list, while requestMore appends to it. Both advance skip by limit on success
 * and tell the base listener the data is complete once a page has fewer than limit items. fillList
 * turns each JSON object in the response into a TrackingNotification.
 */
package ec.unomas.app.tracking.notifications;

import android.content.Intent;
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
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.TrackingNotification;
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

public class TrackingNotificationsFragment extends RecyclerFragment<TrackingNotification> {
    private FragmentManager fm;
    private String host;
    private List<TrackingNotification> mItemList = new ArrayList<>();
    /**
     * Sent as the "search" form field on every page request. It starts empty and is public, so
     * callers outside the fragment can set it before a reload.
     */
    public String _search = "";
    private UNOMAS unomas;
    private String s3 = "";
    SessionManager session;
    /**
     * Page size. It is sent to the server and is also the threshold for deciding whether more
     * pages exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page to ask for. After a first refresh that returns 20 items, skip is 20,
     * so the next requestMore sends skip=20.
     */
    private int skip = 0;
    /**
     * Only its auth token is set here; getParams reads it back as the "token" field.
     */
    private User usuario = new User();

    public TrackingNotificationsFragment() {
    }

    public static TrackingNotificationsFragment newInstance() {
        TrackingNotificationsFragment fragment = new TrackingNotificationsFragment();

        return fragment;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Exposes this instance through the application object. onDestroy clears the reference
        // again.
        unomas.trackingNotificationsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is copied once at creation, so later requests use the value the session held
        // at that moment.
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
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance that has already replaced this one from being
        // cleared.
        if (unomas.trackingNotificationsFragment == this) unomas.trackingNotificationsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // The adapter keeps this same list instance. The listeners change it in place and then
        // call notifyDataSetChanged, so the list must never be reassigned.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

       // We can configure the distance which the Refresh Layout can be swiped down to.
       getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every TrackingNotification item in the adapter is drawn with ItemViewHolder.
                addViewType(TrackingNotification.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs the refresh logic on a new listener instead of the one from createInteraction. skip is
     * reset and mItemList is replaced as in a pull-to-refresh.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();

    }

    //========================================================================
    // ItemViewHolder
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TrackingNotification> {

        /**
         * Caches the row's views once per holder so bind does not look them up again.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_tracking_notifications, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.image = itemView.findViewById(R.id.image);
            holder.title = itemView.findViewById(R.id.title);
            holder.created = itemView.findViewById(R.id.created);

        }

        @Override
        public void bind(final TrackingNotification notification, int position) {

            holder.notification = notification;
            holder.title.setText(notification.getTitle());
            holder.created.setText(Utils.timeAgo(notification.getCreatedAt()));

            // Commands not matched below keep the car_ac_alarm icon. For example, "speed" gives
            // car_speed and an unlisted command gives car_ac_alarm.
            int s = R.drawable.car_ac_alarm;
            if (notification.getCommand().equals("panic"))
                s = R.drawable.car_panic;
            else if (notification.getCommand().equals("low_battery"))
                s = R.drawable.low_battery;
            else if (notification.getCommand().equals("move"))
                s = R.drawable.car_move;
            else if (notification.getCommand().equals("speed"))
                s = R.drawable.car_speed;
            else if (notification.getCommand().equals("stockade"))
                s = R.drawable.car_stockade;
            else if (notification.getCommand().equals("ac_alarm"))
                s = R.drawable.car_ac_alarm;
            else if (notification.getCommand().equals("door_alarm"))
                s = R.drawable.car_door;
            else if (notification.getCommand().equals("sensor_alarm"))
                s = R.drawable.car_sensor;
            else if (notification.getCommand().equals("acc_alarm"))
                s = R.drawable.car_engine;
            else if (notification.getCommand().equals("accident_alarm"))
                s = R.drawable.car_accident_alarm;
            else if (notification.getCommand().equals("bonnet_alarm"))
                s = R.drawable.car_bonnet;
            else if (notification.getCommand().equals("footbreak_alarm"))
                s = R.drawable.car_footbreak;
            else if (notification.getCommand().equals("temperature_alarm"))
                s = R.drawable.car_temperature;
            else if (notification.getCommand().equals("oil_leak_alarm"))
                s = R.drawable.car_leak;
            else if (notification.getCommand().equals("dtc"))
                s = R.drawable.car_dtc;
            else if (notification.getCommand().equals("service"))
                s = R.drawable.car_service;

            // Picasso loads a local drawable resource id here, not a URL.
            Picasso.get().load(s).into(holder.image);


            // Tapping a row opens DirectionsActivity at the notification's coordinates, with its
            // title and time.
            holder.item.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);

                intent.putExtra("type", "car");
                intent.putExtra("_title", getResources().getString(R.string.action_location));
                intent.putExtra("title", notification.getTitle());
                intent.putExtra("tracked_at", notification.getCreatedAt());

                // The photo comes from the current car, not from the notification. An empty photo
                // or the literal string "null" sends an empty image extra; otherwise the URL is s3
                // + "/photos/" + photo.
                if (!(unomas.currentCar.getPhoto().equals("")) && !(unomas.currentCar.getPhoto().equals("null")))
                    intent.putExtra("image", s3 + "/photos/" + unomas.currentCar.getPhoto());
                else
                    intent.putExtra("image", "");

                intent.putExtra("lat", notification.getLat());
                intent.putExtra("lng", notification.getLng());

                startActivity(intent);
            });

        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView title;
            TextView created;
            TrackingNotification notification;
        }

    }


    //========================================================================
    // ItemInteractionListener
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before queueing so the request asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "tracking/notifications";
            Log.e("URL",url);

            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                // The response can arrive after the fragment is detached; in that case it is
                // dropped and no UI is touched.
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    // Flattens the top-level object into strings. The notifications array is
                    // therefore kept as text and parsed again below.
                    Iterator<?> keys = json.keys();
                    Map<String, String> r = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        r.put(key, json.getString(key));
                    }
                    if ("OK".equals(r.get("status"))) {
                        // Moves the offset past the page just loaded, so a following requestMore
                        // asks for the next page.
                        skip = skip + limit;

                        JSONArray jsonArraySelecciones = new JSONArray(r.get("notifications"));
                        List<TrackingNotification> itemList = fillList(jsonArraySelecciones);

                        // Clear plus addAll keeps the list instance bound to the adapter while
                        // replacing its contents.
                        mItemList.clear();
                        mItemList.addAll(itemList);

                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page means the server has nothing further. For example, 12 items
                        // with limit 20 calls requestComplete, while exactly 20 calls the base
                        // listener's requestMore, not this class's override, to allow more
                        // loading.
                        if (itemList.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();

                    } else {
                        // The server reported a non-OK status. Its "error" field is shown as the
                        // toast text.
                        super.requestFailure();
                        Toast.makeText(getActivity(), r.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached on malformed JSON or a missing "notifications" key; the user sees
                    // the generic connection error.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                // Network or HTTP errors reach here and get the same detached check as the success
                // path.
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }

            };
            // Default timeout with zero retries and no backoff, so a timed-out POST is not sent
            // again.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(sr);
        }


        @Override
        public void requestMore() {
            // Same request as requestRefresh, but it keeps the current skip and appends the page
            // instead of replacing the list.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String url = host + "tracking/notifications";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<?> keys = json.keys();
                    Map<String, String> r = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        r.put(key, json.getString(key));
                    }
                    if ("OK".equals(r.get("status"))) {
                        // The offset advances only on an OK status, so a failed page is asked for
                        // again with the same skip.
                        skip = skip + limit;

                        JSONArray jsonArraySelecciones = new JSONArray(r.get("notifications"));
                        List<TrackingNotification> itemList = fillList(jsonArraySelecciones);
                        // Appends to the bound list. Rows already shown stay in place.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Same end-of-data rule as the refresh: fewer than limit items marks the
                        // list complete.
                        if (itemList.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), r.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }

            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(sr);
        }
    }

    /**
     * Builds the notification list from the JSON array returned by the API.
     */
    private List<TrackingNotification> fillList(JSONArray jsonArraySelecciones) {
        // Builds a new list on each call. The caller decides whether it replaces mItemList or is
        // added to it.
        List<TrackingNotification> itemList = new ArrayList<>();

        try {
            // A JSONException in any element ends the loop, and the items parsed before it are
            // still returned.
            for (int i = 0; i < jsonArraySelecciones.length(); i++) {
                JSONObject jsonSeleccion = jsonArraySelecciones.getJSONObject(i);
                Iterator<?> keys = jsonSeleccion.keys();
                Map<String, String> selMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // getString also turns numeric JSON values into text, so numeric lat and lng
                    // can go through Double.parseDouble below.
                    selMap.put(key, jsonSeleccion.getString(key));
                }

                TrackingNotification notification = new TrackingNotification();
                notification.setId(selMap.get("id"));
                notification.setCommand(selMap.get("command"));
                notification.setArgs(selMap.get("args"));
                // Coordinates are parsed from their string form; these are the values later passed
                // to DirectionsActivity.
                notification.setLat(Double.parseDouble(selMap.get("lat")));
                notification.setLng(Double.parseDouble(selMap.get("lng")));
                // created_at is kept as the raw string; bind formats it with Utils.timeAgo, and
                // the click handler passes it as tracked_at.
                notification.setCreatedAt(selMap.get("created_at"));
                itemList.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;
    }

}
