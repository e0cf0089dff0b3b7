/*
 * Shows the current business's events as a paged, pull-to-refresh list and gives each card actions
 * for details, photo, map, comments and sharing. Data comes in through ItemInteractionListener:
 * requestRefresh and requestMore POST the auth token with limit and skip to the business's events
 * endpoint. They parse the reply into a Business and, through fillList, into BizEvent objects, and
 * put those into mItemList, which the adapter draws with ItemViewHolder.bind. Refresh resets skip
 * to 0 and replaces the list, while requestMore appends to it. Both read unomas, host and usuario,
 * so onCreate must have run before any request.
 */
package ec.unomas.app.profiles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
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

/**
 * The base RecyclerFragment supplies the adapters, refresh layout and InteractionListener; this
 * subclass fills in the layout manager, view type, data loading and card binding.
 */
public class ListEventsFragment extends RecyclerFragment<BizEvent> {
    /**
     * Set in onViewCreated and used by the title click to show the event popup, so no popup can
     * open before the view exists.
     */
    private FragmentManager fm;
    /**
     * The one list shown on screen: onViewCreated hands it to the adapter, a refresh clears and
     * refills it, and requestMore appends to it.
     */
    private List<BizEvent> mItemList = new ArrayList<>();
    /**
     * s3 is the base that photo file names are appended to (s3 + "/photos/" + name), and host is
     * the API base that the events endpoint path is appended to.
     */
    private String s3 = "", host;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * limit is the page size sent with every request, and skip is the offset shared by refresh and
     * load-more. It grows by limit only after a reply with status OK, so a failed page is asked
     * for again with the same offset.
     */
    private int limit = 20, skip = 0;
    /**
     * Only the auth token is filled in, from the saved session in onCreate; it goes out as the
     * "token" parameter of every request.
     */
    private User usuario = new User();

    private ProfileUtil util;

    public static ListEventsFragment newInstance() {
        return new ListEventsFragment();
    }

    @Override public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds currentBiz, whose id is read again at each request and each
        // title click rather than stored here.
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        // If the session has no "auth_token" entry, the token set on the user is whatever the map
        // returns for that key.
        HashMap<String,String> details = session.getUserDetails();
        usuario.setAuthToken(details.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        util = new ProfileUtil(getActivity());
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets mItemList here, and the network callbacks later change that list and
        // call notifyDataSetChanged on the header adapter to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Sets how finger drag is converted into pull distance for the refresh gesture.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous adapter subclass whose instance initializer registers ItemViewHolder's
        // constructor as the view factory for BizEvent items.
        return new RecyclerListAdapter() {{
            addViewType(BizEvent.class, ItemViewHolder::new);
        }};
    }

    @NonNull @Override protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load through a new listener instance; like any refresh, it resets skip
     * to 0 and replaces the current items.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns each array element into a BizEvent that refers to the given business. Each value is
     * read with getString, so numbers come out as their text, and a key that is absent comes back
     * null from the map. A JSONException ends the loop and returns the events parsed before it, so
     * a bad element truncates the page instead of emptying it.
     */
    private List<BizEvent> fillList(JSONArray jsonArray, Business biz){
        List<BizEvent> publicaciones = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Iterator<String> iter = json.keys();
                Map<String,String> list = new HashMap<>();
                while(iter.hasNext()){
                    String key = iter.next();
                    String value = json.getString(key);
                    list.put(key,value);
                }
                BizEvent event = new BizEvent();
                event.setId(list.get("id"));
                event.setTitle(list.get("title"));
                event.setDescription(list.get("description"));
                event.setPhoto(list.get("photo"));
                event.setFecha(list.get("fecha"));
                // A missing or non-numeric "lat" or "lng" is read as 0.
                event.setLat(Utils.toDouble(list.get("lat")));
                event.setLng(Utils.toDouble(list.get("lng")));
                event.setBusiness(biz);
                publicaciones.add(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return publicaciones;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<BizEvent> {
        /**
         * Caches the card's child views once, in the constructor, so bind only sets text, images
         * and listeners on views already found.
         */
        private final ViewHolder holder = new ViewHolder();
        class ViewHolder{
            TextView name, description, fecha;
            ImageView share, whatsapp, location, comments, image;
            BizEvent item;
        }

        ItemViewHolder(final @NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_event_view, parent, false));
            holder.name = itemView.findViewById(R.id.name);
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            // The event date is shown in the layout's view whose id is price.
            holder.fecha = itemView.findViewById(R.id.price);
            holder.location = itemView.findViewById(R.id.location);
            holder.comments = itemView.findViewById(R.id.comments);
            holder.share = itemView.findViewById(R.id.share);
            holder.whatsapp = itemView.findViewById(R.id.whatsapp);
        }

        /**
         * Called for each row shown, including recycled rows. Every listener and tag is set again
         * here, so a reused card acts on the event it now shows and not on the one it showed
         * before.
         */
        @Override
        public void bind(@NonNull BizEvent item, final int i) {
            holder.item = item;
            holder.name.setText(item.getTitle());
            // The comments, share and WhatsApp listeners read their event from the clicked view's
            // tag, while this one uses the item captured by bind; bind sets both to the same
            // event.
            holder.name.setTag(item);
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventPopupFragment fn = new EventPopupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", item.getId());
                    // The business id passed to the popup comes from the application's current
                    // business, not from the event's own Business.
                    bundle.putString("biz_id", unomas.currentBiz.getId());
                    bundle.putBoolean("show_loc", true);
                    fn.setArguments(bundle);
                    fn.show(fm, "event_popup");
                }
            });
            holder.description.setText(item.getDescription());
            holder.fecha.setText(item.getFecha());

            // A non-empty photo name is loaded from s3 + "/photos/" + name, showing a placeholder
            // while it loads and the placeholder drawable if loading fails; an empty name shows
            // the placeholder straight away.
            if (!item.getPhoto().equals("")) {
                String url = s3 + "/photos/" + item.getPhoto();
                Glide.with(getActivity())
                        .load(url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.with(getActivity()).load(R.drawable.placeholder).into(holder.image);
            }

            holder.image.setOnClickListener(v -> {
                // The full-screen viewer gets a one-element array built the same way as the card's
                // image URL, and starts on that image.
                String[] img = {s3 + "/photos/" + item.getPhoto()};
                new ImageViewer.Builder<>(getActivity(), img).setStartPosition(0).show();
            });

            holder.location.setOnClickListener(view -> {
                // Passes DirectionsActivity the event's title, text, photo URL (an empty string
                // when there is no photo) and coordinates; events without coordinates send 0 for
                // both.
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", "events");
                intent.putExtra("_title", getResources().getString(R.string.event_location));
                intent.putExtra("title", item.getTitle());
                intent.putExtra("description", item.getDescription());
                if (!item.getPhoto().equals("")){
                    intent.putExtra("image", s3 + "/photos/" + item.getPhoto());
                } else {
                    intent.putExtra("image", "");
                }
                intent.putExtra("lat", item.getLat());
                intent.putExtra("lng", item.getLng());
                startActivity(intent);
            });

            holder.comments.setTag(item);
            holder.comments.setOnClickListener(view -> {
                BizEvent e = (BizEvent) view.getTag();
                // Passes the event's business id, the event id and the type "events" to the
                // ProfileUtil made in onCreate.
                util.loadEmployee(e.getBusiness().getId(), e.getId(), "events");
            });

            holder.share.setTag(item);
            holder.share.setOnClickListener(view -> {
                BizEvent f = (BizEvent)view.getTag();
                // The share link uses the business account in lower case as the subdomain and the
                // event id as the last path segment, and the chooser lets the user pick any app
                // that takes plain text.
                String url_share = "https://" + f.getBusiness().getAccount().toLowerCase() + ".eventhub.example/events/" + f.getId();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, f.getTitle());
                share.putExtra(Intent.EXTRA_TEXT, url_share);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
            });

            holder.whatsapp.setTag(item);
            holder.whatsapp.setOnClickListener(view -> {
                BizEvent f = (BizEvent)view.getTag();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                // The shared text is the event title, a newline and a maps link whose saddr is
                // "lat,lng"; events without coordinates give "0.0,0.0".
                String url_share = "http://maps.google.com/maps?saddr=" + f.getLat() + "," + f.getLng();
                Intent sendIntent = new Intent();
                // The intent is limited to the WhatsApp package; without that app installed a
                // message says so.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setAction(Intent.ACTION_SEND);
                String text = f.getTitle()+ "\n" + url_share;
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles the two load requests that the base fragment's refresh and load-more trigger. Each
     * success ends by calling requestComplete or requestMore on the base, and each failure by
     * calling requestFailure.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override public void requestRefresh() {
            // Resetting skip before the request is queued makes the POST body carry skip=0,
            // because Volley calls getParams when it builds the body.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "business/" + unomas.currentBiz.getId() + "/events";
            Log.e("URL",URL);
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply that arrives after the fragment has left its activity is
                            // dropped, because the toasts and getResources below need an attached
                            // fragment.
                            if (getActivity() == null) return;
                            try {
                                JSONObject json = new JSONObject(response);
                                Iterator<String> iter = json.keys();
                                Map<String,String> map = new HashMap<>();
                                while(iter.hasNext()){
                                    String key = iter.next();
                                    String value = json.getString(key);
                                    map.put(key,value);
                                }
                                // Every top-level value is read as a string, so "biz" and "events"
                                // arrive as JSON text and are parsed again below. A reply without
                                // a "status" key is handled as a failure.
                                if ("OK".equals(map.get("status"))){
                                    // skip grows as soon as the status is OK, before the body is
                                    // parsed, so a JSONException later in this branch still leaves
                                    // the offset moved on by one page.
                                    skip = skip + limit;
                                    JSONObject bizJsons = new JSONObject(map.get("biz"));
                                    Iterator<String> iter2 = bizJsons.keys();
                                    Map<String,String> biz = new HashMap<>();
                                    while(iter2.hasNext()){
                                        String key = iter2.next();
                                        String value = bizJsons.getString(key);
                                        biz.put(key,value);
                                    }
                                    Business biz_json = new Business();
                                    biz_json.setId(biz.get("id"));
                                    biz_json.setLogo(biz.get("logo"));
                                    biz_json.setName(biz.get("name"));
                                    biz_json.setAccount(biz.get("account"));
                                    // The events value is parsed again as an array, and every
                                    // event in the page gets the same Business built from "biz".
                                    JSONArray jsonListJsons = new JSONArray(map.get("events"));
                                    List<BizEvent> publicaciones = fillList(jsonListJsons, biz_json);
                                    // Clearing before adding means a refresh shows only the first
                                    // page, whatever was loaded before.
                                    mItemList.clear();
                                    mItemList.addAll(publicaciones);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // A page shorter than limit ends paging: with limit 20, a page
                                    // of 13 calls requestComplete. A full page of 20 calls
                                    // requestMore, even when the next page turns out to be empty,
                                    // and that empty page is then less than limit and completes.
                                    if (publicaciones.size()<limit){
                                        ItemInteractionListener.super.requestComplete();
                                    } else{
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    // A status other than OK shows the reply's "error" text as the
                                    // toast.
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not valid JSON, or whose "biz" or "events" value
                                // does not parse, counts as a failure and shows the generic
                                // connection error.
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport errors, including timeouts and HTTP error codes, come here
                            // and are reported with the same connection message as a parse error.
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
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
            // Zero retries turn off Volley's own retry, so a slow POST is not sent twice with the
            // same skip value; the default timeout lets a stalled POST fail.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(postRequest);
        }

        /**
         * Loads the next page at the current skip offset. It does not reset skip, and it appends
         * to mItemList instead of clearing it.
         */
        @Override public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // Uses the same endpoint and parameters as the refresh; only the skip value held at
            // send time tells the two pages apart.
            String URL = host + "business/" + unomas.currentBiz.getId() + "/events";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;
                            try {
                                JSONObject json = new JSONObject(response);
                                Iterator<String> iter = json.keys();
                                Map<String,String> map = new HashMap<>();
                                while(iter.hasNext()){
                                    String key = iter.next();
                                    String value = json.getString(key);
                                    map.put(key,value);
                                }
                                if ("OK".equals(map.get("status"))){
                                    // On OK the offset moves by limit: after a refresh skip is 20,
                                    // this request sends 20, and then skip is 40 for the next one.
                                    skip = skip + limit;
                                    JSONObject bizJsons = new JSONObject(map.get("biz"));
                                    Iterator<String> iter2 = bizJsons.keys();
                                    Map<String,String> biz = new HashMap<>();
                                    while(iter2.hasNext()){
                                        String key = iter2.next();
                                        String value = bizJsons.getString(key);
                                        biz.put(key,value);
                                    }
                                    Business biz_json = new Business();
                                    biz_json.setId(biz.get("id"));
                                    biz_json.setLogo(biz.get("logo"));
                                    biz_json.setName(biz.get("name"));
                                    biz_json.setAccount(biz.get("account"));
                                    JSONArray jsonListJsons = new JSONArray(map.get("events"));
                                    List<BizEvent> publicaciones = fillList(jsonListJsons, biz_json);
                                    // Appending keeps earlier pages on screen. Nothing here drops
                                    // events that appear again if the server's list moved between
                                    // requests.
                                    mItemList.addAll(publicaciones);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // The same rule as in refresh: fewer than limit events tells
                                    // the base that paging is done, and a full page allows another
                                    // load-more.
                                    if (publicaciones.size()<limit){
                                        ItemInteractionListener.super.requestComplete();
                                    } else{
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    // A failed load-more leaves the items already shown and skip
                                    // unchanged, so trying again asks for the same page.
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            // A transport error while loading more shows the connection message
                            // and leaves both the list and skip unchanged.
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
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
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(postRequest);
        }
    }
}
