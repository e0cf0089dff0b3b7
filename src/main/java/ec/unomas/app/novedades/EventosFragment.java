/*
 * Shows a scrolling, paged list of business events near the user's province, fetched by POST from
 * the API's "search" endpoint. onCreate rebuilds the user from the session, and getParams later
 * sends that user's token, country, province and coordinates with every request. requestRefresh
 * resets the skip offset and replaces the contents of mItemList, while requestMore appends to it.
 * Both parse results through fillList and advance skip by limit on each "OK" response. mItemList
 * is handed to the adapter once, so it is only ever cleared and refilled in place. ItemViewHolder
 * binds each BizEvent into a card whose clicks open a popup, directions, comments, sharing or a
 * WhatsApp message.
 */
package ec.unomas.app.novedades;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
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
 * The paging state lives in the fragment's fields rather than in the listener, so every
 * ItemInteractionListener instance reads and advances the same skip and the same mItemList.
 */
public class EventosFragment extends RecyclerFragment<BizEvent> {
    private String host, s3;
    private FragmentManager fm;
    private HelperUtil util;
    /**
     * This same list instance is given to the adapter in onViewCreated, so the response handlers
     * change it with clear and addAll and never reassign it.
     */
    private List<BizEvent> mItemList = new ArrayList<>();
    /**
     * Page size, sent as the "limit" parameter and also used to decide whether another page may
     * exist.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is reset to 0 on refresh and grows by limit after each OK
     * response: with limit 20 it is 20 after a refresh and 40 after one more page.
     */
    private int skip = 0;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Filled only in onCreate from the session. getParams reads it on every request, so it must be
     * set up before any load starts.
     */
    private User usuario = new User();
    private ProgressDialog progressDialog;

    /**
     * Returns a new fragment with no arguments; all its setup comes from the session in onCreate.
     */
    public static EventosFragment newInstance() {
        return new EventosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast needs the application class to be UNOMAS, or it throws ClassCastException.
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getContext());
        // Every value comes from the session map. A missing "lat" or "lng" makes Float.parseFloat
        // throw NullPointerException, and non-numeric text makes it throw NumberFormatException.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        Profile profile = new Profile();
        profile.setLat(Float.parseFloat(user.get("lat")));
        profile.setLng(Float.parseFloat(user.get("lng")));
        usuario.setProfile(profile);
        Country c = new Country();
        c.setId(user.get("country_id"));
        c.setName(user.get("country_name"));
        usuario.getProfile().setCountry(c);
        Province p = new Province();
        p.setId(user.get("province_id"));
        p.setName(user.get("province_name"));
        usuario.getProfile().setProvince(p);

        // Request URLs are built by appending "search" directly to this string, so it must already
        // end with a path separator.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        // util is used later by the click handlers that open a business or its comments.
        util = new HelperUtil(getActivity());
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Lays the event cards out in a single vertical list.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fm is captured here for the event popups opened from bind, so it must be set before any
        // card can be clicked.
        fm = getActivity().getSupportFragmentManager();
        // The adapter keeps a reference to mItemList itself, which is why the loaders change the
        // list in place and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers BizEvent items with a factory.
                // ItemViewHolder::new fits because its constructor takes the parent ViewGroup.
                addViewType(BizEvent.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected RecyclerFragment<BizEvent>.InteractionListener createInteraction() {
        // Supplies the listener whose requestRefresh and requestMore perform the network loads.
        return new ItemInteractionListener();
    }

    public void reload() {
        // Calls requestRefresh on a new listener instance. Because skip and mItemList are fragment
        // fields, the reload still resets and refills the same list.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String msg) {
        // Each call creates and shows a new dialog and overwrites the stored reference. The
        // transparent window background leaves only the styled indeterminate spinner visible.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        // With both cancel options off, neither the back key nor a touch outside can dismiss the
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Flattens each search hit and its "_source" object into string maps, then builds a BizEvent
     * with its Business. A JSONException skips only the bad entry, and parsing goes on with the
     * next one.
     */
    private List<BizEvent> fillList(JSONArray array) {
        // The result can be shorter than the input array, because entries that fail to parse are
        // left out.
        List<BizEvent> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                Map<String, String> mapObj = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString returns nested objects and arrays as JSON text, which is why
                    // "_source" and "location" are parsed again below.
                    mapObj.put(key, obj.getString(key));
                }
                BizEvent event = new BizEvent();
                // "_id" is expected in the form "account@id". For "acme@42", index 1 gives the
                // event id "42", and index 0 gives the account "acme" used below.
                event.setId(mapObj.get("_id").split("@")[1]);
                JSONObject source = new JSONObject(mapObj.get("_source"));
                Iterator<String> keysSource = source.keys();
                Map<String, String> mapObjSource = new HashMap<>();
                while (keysSource.hasNext()) {
                    String key = keysSource.next();
                    mapObjSource.put(key, source.getString(key));
                }
                event.setTitle(mapObjSource.get("title"));
                event.setDescription(mapObjSource.get("description"));
                event.setPhoto(mapObjSource.get("photo"));
                event.setFecha(mapObjSource.get("fecha"));
                // "price" must be numeric text. A value of 0 is later shown as free, because bind
                // only formats prices above 0.
                event.setPrecioEntrada(Double.parseDouble(mapObjSource.get("price")));
                JSONArray loc = new JSONArray(mapObjSource.get("location"));
                // "location" is read as [lng, lat], so index 1 is the latitude and index 0 the
                // longitude. getDouble also reads an integer coordinate such as 0.
                event.setLat(loc.getDouble(1));
                event.setLng(loc.getDouble(0));
                // The business is built from the same _source fields as the event, so each event
                // carries its own Business object.
                Business business = new Business();
                business.setId(mapObjSource.get("biz_id"));
                business.setName(mapObjSource.get("name"));
                business.setLogo(mapObjSource.get("image"));
                // The account part before "@" is later lowercased to build the share link.
                business.setAccount(mapObj.get("_id").split("@")[0]);
                BusinessType businessType = new BusinessType();
                businessType.setCode(mapObjSource.get("tipo"));
                business.setBusinessType(businessType);

                event.setBusiness(business);
                events.add(event);
            }catch (JSONException e) {
                // Only this entry is logged and dropped; the loop moves on to the next index.
                e.printStackTrace();
            }
        }
        return events;
    }

    private class ItemInteractionListener extends RecyclerFragment<BizEvent>.InteractionListener {

        @Override
        public void requestRefresh() {
            // getParams runs only when Volley sends the request, so resetting skip here makes this
            // request ask for the first page.
            skip = 0;
            final String URL = host + "search";
            Log.e("URL",URL);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // A response that arrives after the fragment has been detached is ignored,
                        // so no list or Toast is touched.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // Every top-level value is flattened to a string for the status check,
                            // and "results" is then read again from obj and parsed as an array.
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> keys = obj.keys();
                            Map<String, String> mapObj = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                mapObj.put(key, obj.getString(key));
                            }
                            // Only an exact "OK" status counts as success. Any other value, or a
                            // missing status, signals failure and shows the server's "error" text.
                            if ("OK".equals(mapObj.get("status"))) {
                                // skip is advanced before parsing. With limit 20, a refresh leaves
                                // skip at 20, so the next requestMore asks for items 20 to 39.
                                skip += limit;
                                JSONArray data = new JSONArray(obj.getString("results"));
                                List<BizEvent> newItemList = fillList(data);
                                // Clearing and refilling keeps the adapter's reference to
                                // mItemList valid while it drops the old pages.
                                mItemList.clear();
                                mItemList.addAll(newItemList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A page shorter than limit is treated as the end of the list. A
                                // full page triggers another load at once. Entries that fillList
                                // skips after a parse error still count toward the page size.
                                if (data.length() < limit) {
                                    // These super calls run the base InteractionListener's
                                    // methods, not this class's overrides, so no new request is
                                    // sent from here directly.
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), mapObj.get("error"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            // Reached when the body is not valid JSON or has no "results" array.
                            // It is reported with the generic connection error message.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // A network or HTTP error is marked as a failure first. Then getResources,
                        // which throws IllegalStateException once the fragment is detached, is
                        // kept inside the try so the empty catch absorbs that case.
                        super.requestFailure();
                        try {
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                        }
                    }) {
                // Volley sends these as form fields. Several filters are sent as empty strings or
                // "all", so the search is narrowed only by type, province proximity and the user's
                // location.
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "events");
                    params.put("tipo","all");
                    params.put("category","all");
                    params.put("proximity","province");
                    // The country and province ids come from the session values read in onCreate.
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", usuario.getProfile().getProvince().getId());
                    params.put("city","");
                    // The float coordinates are sent in Java's default float-to-text form, for
                    // example "-0.18".
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS",logged.toString());
                    return params;
                }
            };
            // Default timeout and zero retries: Volley makes a single attempt, which fails if the
            // server stalls. This avoids a retried POST delivering a duplicate page and advancing
            // skip twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            // Volley delivers the response and error callbacks on the main thread, so they can
            // update the adapter and show Toasts directly.
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, skip is not reset, so this request continues from the offset
            // left by the last OK response.
            final String URL = host + "search";
            Log.e("URL", URL);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // A late response for a detached fragment is dropped without signalling
                        // success or failure.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> keys = obj.keys();
                            Map<String, String> mapObj = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                mapObj.put(key, obj.getString(key));
                            }
                            if ("OK".equals(mapObj.get("status"))) {
                                // Each appended page moves the offset by one page size: with limit
                                // 20, the third page leaves skip at 60.
                                skip += limit;
                                JSONArray data = new JSONArray(obj.getString("results"));
                                List<BizEvent> newItemList = fillList(data);
                                // New results are appended after the existing items rather than
                                // replacing them.
                                mItemList.addAll(newItemList);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (data.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), mapObj.get("error"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // The parse failure is logged before it is reported as a connection
                            // error.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Unlike the refresh error path, a detached fragment returns here before
                        // requestFailure is called.
                        if (getActivity() == null) {
                            return;
                        }
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams(){
                    // The body matches the refresh request. skip is the only field that changes
                    // from one page to the next.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "events");
                    params.put("tipo","all");
                    params.put("category","all");
                    params.put("proximity","province");
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", usuario.getProfile().getProvince().getId());
                    params.put("city","");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS",logged.toString());
                    return params;
                }
            };
            // Sets the same single-attempt policy as requestRefresh, so a page request is never
            // sent twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(stringRequest);
        }
    }


    /**
     * As an inner class it reads the fragment's s3, util and fm and calls getActivity and
     * getResources while binding.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<BizEvent> {

        /**
         * Holds the view references looked up once per card, so bind does not need findViewById
         * calls.
         */
        class ViewHolder {
            BizEvent evento;
            CircularImageView logo;
            TextView name;
            TextView precio_entrada;
            ImageView image;
            TextView title;
            TextView fecha;
            TextView description;
            ImageView location;
            ImageView comments;
            ImageView share;
            ImageView whatsapp;
        }

        /**
         * One holder per item view. Only its evento field and the listeners change when the view
         * is rebound.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup group) {
            // The card is inflated without attaching it, because the RecyclerView adds the item
            // view itself.
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.card_biz_event, group, false));
            // Every id must exist in card_biz_event; a missing one leaves a null field that bind
            // then dereferences.
            holder.logo = itemView.findViewById(R.id.logo);
            holder.name = itemView.findViewById(R.id.name);
            holder.precio_entrada = itemView.findViewById(R.id.precio_entrada);
            holder.image = itemView.findViewById(R.id.image);
            holder.title = itemView.findViewById(R.id.title);
            holder.fecha = itemView.findViewById(R.id.fecha);
            holder.description = itemView.findViewById(R.id.description);
            holder.location = itemView.findViewById(R.id.location);
            holder.comments = itemView.findViewById(R.id.comments);
            holder.share = itemView.findViewById(R.id.share);
            holder.whatsapp = itemView.findViewById(R.id.whatsapp);
        }

        @Override
        public void bind(BizEvent evento, int position) {
            holder.evento = evento;

            // getLogo() must not be null; an empty string means no logo. When empty, any pending
            // load is cancelled and the logo is cleared, so a recycled view drops the previous one.
            if(!evento.getBusiness().getLogo().equals("")) {
                // RGB_565 uses two bytes per pixel instead of ARGB_8888's four. fit() waits until
                // the logo view has been measured before resizing.
                Picasso.get()
                    .load(s3 + "/companies/" + evento.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.logo);
            } else {
                Picasso.get().cancelRequest(holder.logo);
                holder.logo.setImageDrawable(null);
            }
            // The click handler reads the event from the view's tag, so it always acts on the item
            // most recently bound to this card.
            holder.logo.setTag(evento);
            holder.logo.setOnClickListener(view -> {
                BizEvent data = (BizEvent)view.getTag();
                // Opens the business by the id stored on the tagged event.
                util.loadBusiness(data.getBusiness().getId());
            });

            holder.name.setText(evento.getBusiness().getName());
            // Displays the event date as relative text produced by Utils.timeAgo.
            holder.fecha.setText(Utils.timeAgo(evento.getFecha()));
            if(evento.getPrecioEntrada() > 0) {
                // The format uses grouping and two decimals in the device's default locale: 1234.5
                // becomes "$ 1,234.50 USD" in an English locale.
                holder.precio_entrada.setText("$ " + String.format("%,.2f", evento.getPrecioEntrada()) + " USD");
            } else {
                // A price of 0 or below shows the localized free label instead of an amount.
                holder.precio_entrada.setText(getResources().getString(R.string.free));
            }

            holder.title.setText(evento.getTitle());
            holder.title.setOnClickListener(view -> {
                // Each click builds a new popup with the event and business ids. show_loc is set
                // to true.
                EventPopupFragment eventPopupFragment = new EventPopupFragment();
                Bundle args = new Bundle();
                args.putString("id",evento.getId());
                args.putString("biz_id",evento.getBusiness().getId());
                args.putBoolean("show_loc",true);
                eventPopupFragment.setArguments(args);
                // The popup is shown through the activity's fragment manager captured in
                // onViewCreated.
                eventPopupFragment.show(fm, "event_popup");
            });
            holder.description.setText(evento.getDescription());
            // getPhoto must not be null. Both branches load into holder.image, so a recycled card
            // never keeps the previous event's photo.
            if(!evento.getPhoto().equals("")) {
                Glide.with(getActivity().getApplicationContext())
                        .load(s3 + "/photos/" + evento.getPhoto())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .centerCrop()
                        .into(holder.image);
            }else {
                // An event without a photo shows the bundled placeholder drawable.
                Glide.with(getContext())
                        .load(R.drawable.placeholder)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .into(holder.image); // Default
            }
            // Opens the same popup as the title click, so tapping either the photo or the title
            // leads to the same detail view.
            holder.image.setOnClickListener(view -> {
                EventPopupFragment eventPopupFragment = new EventPopupFragment();
                Bundle args = new Bundle();
                args.putString("id",evento.getId());
                args.putString("biz_id",evento.getBusiness().getId());
                args.putBoolean("show_loc",true);
                eventPopupFragment.setArguments(args);
                eventPopupFragment.show(fm, "event_popup");
            });

            holder.location.setOnClickListener(view -> {
                // DirectionsActivity gets the event's text, ids, image URL and coordinates. The
                // image is an empty string when the event has no photo.
                Intent i = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                i.putExtra("type", "events");
                i.putExtra("_title", getResources().getString(R.string.event_location));
                i.putExtra("title", evento.getTitle());
                i.putExtra("description", evento.getDescription());
                i.putExtra("biz_id", evento.getBusiness().getId());
                i.putExtra("ref_id", evento.getId());
                if(!evento.getPhoto().equals("")) {
                    i.putExtra("image", s3 + "/photos/" + evento.getPhoto());
                }else{
                    i.putExtra("image","");
                }
                // The coordinates are put as doubles, in the lat and lng order that fillList read
                // from the location array.
                i.putExtra("lat", evento.getLat());
                i.putExtra("lng", evento.getLng());
                startActivity(i);
            });

            holder.comments.setTag(evento);
            // Reads the event from the tag and passes its business id, event id and the "events"
            // type.
            holder.comments.setOnClickListener(view -> {
                BizEvent data = (BizEvent)view.getTag();
                util.loadEmployee(data.getBusiness().getId(), data.getId(), "events");
            });

            holder.share.setTag(evento);
            holder.share.setOnClickListener(view -> {
                BizEvent data = (BizEvent)view.getTag();
                // The link is built from the lowercased account part of "_id" and the event id, so
                // mixed-case accounts give the same host.
                String url = "https://" + data.getBusiness().getAccount().toLowerCase() + ".eventsite.example/events/" + data.getId();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The chooser lets the user pick any app that accepts plain-text sends.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            });

            holder.whatsapp.setTag(evento);
            holder.whatsapp.setOnClickListener(view -> {
                BizEvent data = (BizEvent)view.getTag();
                // The wait Toast appears before the send is attempted, so it shows even if the app
                // turns out to be missing.
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                // The message carries the event title and a maps link whose start address is the
                // event's latitude and longitude.
                String maps = "http://maps.google.com/maps?saddr=" + data.getLat() + "," + data.getLng();
                Intent sendIntent = new Intent();
                // The intent targets the WhatsApp package directly; without that app installed a
                // message says so.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, data.getTitle()+"\n"+maps);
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

}
