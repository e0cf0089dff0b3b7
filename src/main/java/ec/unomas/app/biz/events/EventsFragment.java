/*
 * Shows the current business's events in a paged, pull-to-refresh list that is filled by POST
 * requests sending the token, limit, skip and search text. requestRefresh resets skip and replaces
 * the list, while requestMore appends to it. On success both advance skip by limit, and a page
 * shorter than limit ends the paging. Each card shows price, counts and photo; a photo created
 * under five seconds ago is polled with HEAD requests until it answers. A row menu opens the
 * assistants screen, and owners or holders of "events" access can also edit or delete; a delete
 * reloads the first page. The application object carries the selected business, the current event
 * and this fragment's registration.
 */
package ec.unomas.app.biz.events;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.BizPermission;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RecyclerFragment base class supplies the origin and header adapters, the refresh layout and
 * the request-state callbacks that this class drives with BizEvent items.
 */
public class EventsFragment extends RecyclerFragment<BizEvent> {


    /**
     * This same list instance is handed to the origin adapter in onViewCreated. The response
     * handlers clear and extend it in place and then notify, so it must never be reassigned.
     */
    private List<BizEvent> mItemList = new ArrayList<BizEvent>();
    private FragmentManager fm;
    private Handler mHandler;
    /**
     * The application object shared with other screens. myBiz is read for the business id and
     * permissions, and currentEvent is set before starting the assistants or edit activities.
     */
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Only the auth token is filled in, from the session in onCreate. It is sent as "token" with
     * every request.
     */
    private User usuario = new User();
    /**
     * Replaced by each showProgress call; the delete callbacks dismiss whichever dialog was
     * created last.
     */
    private ProgressDialog progressDialog;
    /**
     * API base URL. Paths such as "business/" are appended with no separator, so the resource
     * value has to end with one.
     */
    private String host;
    /**
     * Sent as "search" whenever getParams runs, so a change applies from the next request that is
     * sent.
     */
    public String _search = "";
    /**
     * Base for photo URLs, built as s3 + "/photos/" + file name.
     */
    private String s3 = "";

    /**
     * Page size, sent as "limit" and also compared with the returned count to decide whether more
     * pages exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page. Example: after a successful refresh it is 20, so requestMore sends
     * skip=20 and, on success, moves it to 40.
     */
    private int skip = 0;

    /**
     * Takes no arguments; all state comes from the application object, the session and resources
     * in onCreate.
     */
    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.unomas = ((UNOMAS) getActivity().getApplication());
        // Registers this instance so other components can reach it through the application;
        // onDestroy undoes this.
        this.unomas.eventsFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the "auth_token" entry of the session details is used.
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // Created in onCreate, so it posts to the main thread; the polling threads use it to get
        // back to the UI.
        mHandler = new Handler();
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
        // The reference is cleared only if it still points here, so a newer instance that
        // registered itself meanwhile stays registered.
        if (this.unomas.eventsFragment == this) {
            this.unomas.eventsFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Gives the adapter the shared list, so later in-place changes appear once an adapter is
        // notified.
        getOriginAdapter().setItemList(mItemList);
        // Refreshes the displayed rows from whatever mItemList already holds, for example after
        // the view is recreated.
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                addViewType(BizEvent.class, ItemViewHolder::new);
            }
        };

        return adapter;
    }


    /**
     * One instance per recycled card. Its fields outlive each bind, so bind must reset img_url and
     * cancel any polling left from the previous event.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<BizEvent> {
        /**
         * Caches the view lookups done once in the constructor.
         */
        private final ViewHolder holder = new ViewHolder();
        /**
         * Created in the constructor and used to schedule the polling Runnable.
         */
        private Handler handler;
        /**
         * The Runnable currently polling for this row's photo, or null. The polling code compares
         * its own Runnable with this field by identity to detect that the row has moved on.
         */
        private Runnable validatingURL;
        private String img_url;

        ItemViewHolder(ViewGroup parent) {
            // The card is inflated against the parent for layout params but not attached;
            // RecyclerView attaches it itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_event, parent, false));
            holder.menu_more = (ImageView) itemView.findViewById(R.id.menu_more);
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.title = (TextView) itemView.findViewById(R.id.title);
            holder.fecha = (TextView) itemView.findViewById(R.id.fecha);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.precio_entrada = (TextView) itemView.findViewById(R.id.precio_entrada);
            holder.location = (ImageView) itemView.findViewById(R.id.location);
            holder.views_count = (TextView) itemView.findViewById(R.id.views_count);
            holder.assistants = (ImageView) itemView.findViewById(R.id.assistants);
            holder.assistants_count = (TextView) itemView.findViewById(R.id.assistants_count);
            holder.loading = (ProgressBar) itemView.findViewById(R.id.loading_progress);
            handler = new Handler();
            validatingURL = null;
            img_url = "";
        }

        class ViewHolder {
            BizEvent evento;
            TextView title;
            TextView fecha;
            TextView precio_entrada;
            TextView description;
            ImageView image;
            ProgressBar loading;
            ImageView menu_more;
            ImageView location;
            ImageView assistants;
            TextView assistants_count;
            TextView views_count;
        }

        @Override
        public void bind(final BizEvent evento, int position) {

            holder.evento = evento;
            // Starts hidden; it becomes visible again only when polling begins below.
            holder.loading.setVisibility(View.GONE);
            // Cancels a scheduled probe from the previous bind. Setting the field to null also
            // makes an in-flight probe see that it is stale, so it neither reschedules nor loads.
            if (validatingURL != null) {
                handler.removeCallbacks(validatingURL);
                validatingURL = null;
            }
            holder.title.setText(evento.getTitle());
            holder.description.setText(evento.getDescription());
            // Appends a seconds field to fecha before handing it to Utils.timeAgo.
            holder.fecha.setText(Utils.timeAgo(evento.getFecha() + ":00"));
            // A positive price is shown with grouping and two decimals, so 1234.5 becomes "$
            // 1,234.50 USD" in an English locale. A zero or negative price shows the "free"
            // string.
            if(evento.getPrecioEntrada() > 0){
                holder.precio_entrada.setText("$ " + String.format("%,.2f", evento.getPrecioEntrada()) + " USD");
            }else{
                holder.precio_entrada.setText(getResources().getString(R.string.free));
            }

            // No extras are put on the intent; the event is handed over only through
            // unomas.currentEvent.
            holder.assistants.setOnClickListener(v -> {
                EventsFragment.this.unomas.currentEvent = evento;
                startActivity(new Intent(getActivity().getApplicationContext(), AssistantsActivity.class));
            });
            holder.views_count.setText(String.valueOf(evento.getViews()));
            holder.assistants_count.setText(String.valueOf(evento.getAssistants()));

            if (!evento.getPhoto().equals("")) {
                // img_url is a holder field rather than a local, so the image click listener and
                // the polling thread read the value from the most recent bind. A row with no photo
                // clears it.
                img_url = s3 + "/photos/" + evento.getPhoto();
                // Defaults to 5 so that an unparsable created_at takes the direct-load branch
                // instead of polling.
                long diffSeconds = 5;
                try {
                    // Parsed in the device's default time zone. A created_at 2 seconds old gives 2
                    // and polls, one 60 seconds old gives 60 and loads directly, and a future time
                    // gives a negative value and polls.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    Date date = dateFormat.parse(evento.getCreatedAt());
                    Date currentDate = new Date();
                    diffSeconds = (currentDate.getTime() - date.getTime())/1000;
                } catch (ParseException e) {
                }
                if (diffSeconds >= 5) {
                    Glide.with(getActivity())
                            .load(img_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .centerCrop()
                            .into(holder.image);
                }
                else{
                    // Recently uploaded photo: poll the URL until it is available, then load it
                    Glide.with(getContext())
                            .load(R.drawable.placeholder)
                            .centerCrop()
                            .into(holder.image);
                    // Rebuilds a HEAD-request probe on a new background thread each time it runs;
                    // a response of 400 or above, or any exception, re-posts this same Runnable
                    // one second later, so polling continues until the URL answers below 400 or the
                    // row is rebound or its view is gone, with no retry cap.
                    final Runnable[] self = new Runnable[1];
                    // A lambda cannot refer to itself, so the one-element array lets the thread
                    // compare its own Runnable with the row's current validatingURL. Each run only
                    // starts a new thread; the handler never does network work itself.
                    self[0] = validatingURL = () -> new Thread(() -> {
                        URL url = null;
                        try {
                            // Reads the img_url field at probe time; the identity checks below
                            // keep a rebound row from acting on this result.
                            url = new URL(img_url);
                            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                            // A HEAD request fetches only the status line and headers; only the
                            // response code is used.
                            huc.setRequestMethod("HEAD");
                            int responseCode = huc.getResponseCode();
                            if (responseCode >= 400) {
                                // Reschedules only while this Runnable is still the row's current
                                // one and the fragment still has a view.
                                if (self[0] == validatingURL && getView() != null) {
                                    handler.postDelayed(validatingURL, 1000);
                                }
                            } else {
                                // Glide and view changes must run on the main thread, so the
                                // successful load is posted to mHandler.
                                mHandler.post( () -> {
                                    // Checks again on the main thread, because the row may have
                                    // been rebound or the view destroyed while the post was
                                    // pending.
                                    if (self[0] != validatingURL || getView() == null) return;
                                    holder.loading.setVisibility(View.GONE);
                                    Glide.with(getActivity())
                                            .load(img_url)
                                            .placeholder(R.drawable.placeholder)
                                            .error(R.drawable.placeholder)
                                            .into(holder.image);
                                });
                            }
                        } catch (Exception e) {
                            if (self[0] == validatingURL && getView() != null) {
                                handler.postDelayed(validatingURL, 1000);
                            }
                        }
                    }).start();

                    // The spinner stays up until the probe succeeds; the next bind hides it again.
                    holder.loading.setVisibility(View.VISIBLE);
                    // Posts without delay so the first probe starts immediately; only retries wait
                    // one second.
                    handler.post(validatingURL);
                }
            } else {
                // Cleared so the image click below and any stale reader see no URL from the
                // previous event.
                img_url = "";
                Glide.with(getActivity())
                        .load(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            }

            // Reads img_url when clicked, not when bound, so the viewer opens the URL from this
            // row's latest bind, which is empty for a row with no photo.
            holder.image.setOnClickListener(v -> {
                String[] url = new String[] {img_url};
                new ImageViewer.Builder<>(getActivity(), url)
                    .setStartPosition(0)
                    .show();
            });
            // Passes the event's fields as extras. The image extra is empty when the photo is
            // either the empty string or the literal text "null".
            holder.location.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", "events");
                intent.putExtra("_title", getResources().getString(R.string.action_location));
                intent.putExtra("ref_id",           evento.getId());
                intent.putExtra("biz_id",            unomas.myBiz.getId());
                intent.putExtra("title",            evento.getTitle());
                intent.putExtra("description",      evento.getDescription());
                if(evento.getPhoto().equals("") || evento.getPhoto().equals("null")){
                    intent.putExtra("image", "");
                }else{
                    intent.putExtra("image", s3 + "/photos/" + evento.getPhoto());
                }
                intent.putExtra("lat",              evento.getLat());
                intent.putExtra("lng",              evento.getLng());
                startActivity(intent);
            });
            // The tag carries the event, so the menu acts on whatever event the view holds at
            // click time.
            holder.menu_more.setTag(evento);
            holder.menu_more.setOnClickListener(v -> {
                showEventMenuDialog((BizEvent) v.getTag());
            });
        }
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }


    /**
     * Both methods POST to the same endpoint with the same parameters. They differ only in that
     * requestRefresh resets skip and replaces the list, while requestMore appends.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {

            // Volley calls getParams when it builds the body, not when the request is created, so
            // skip must be 0 before the request is queued.
            skip = 0;
            // The app-wide RequestQueue is shared across calls.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"business/"+unomas.myBiz.getId()+"/events";
            Log.e("URL", url);
            StringRequest postRequest2 = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        // If the fragment is detached, the response is dropped without touching
                        // the list or skip and without calling any base callback.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // Flattens the top level into strings; getString turns every value
                            // into text, so the events array is parsed again from that text below.
                            JSONObject rootobj = new JSONObject(response);
                            Iterator<String> iterator = rootobj.keys();
                            Map<String, String> result = new HashMap<>();

                            while(iterator.hasNext()){
                                String key = iterator.next();
                                String value = rootobj.getString(key);
                                result.put(key,value);
                            }

                            // A missing "status" key is handled as an error.
                            if("OK".equals(result.get("status"))) {
                                // Advanced by limit, not by the number of events received; this
                                // only matters on the last page, which also ends the paging.
                                skip += limit;
                                JSONArray jsonlist = new JSONArray(result.get("events"));
                                List<BizEvent> lista = fillList(jsonlist);
                                // Replaced in place so the adapter keeps its reference to the same
                                // list.
                                mItemList.clear();
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();

                                // With limit 20, a page of 7 completes the list. A page of exactly
                                // 20 keeps loading open even if it happened to be the last, and
                                // skip is then 20.
                                if (jsonlist.length() < limit) {
                                    requestComplete();
                                } else {
                                    // Inside this lambda, super refers to the base
                                    // InteractionListener, so this calls the base class's
                                    // requestMore and not the override below.
                                    super.requestMore();
                                }
                            } else {
                                // A status other than OK marks the request failed and shows the
                                // server's "error" text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON, or an events value that is not an array, is reported
                            // as a connection error.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    },
                    error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        // Network or HTTP errors leave the list and skip unchanged.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("search",_search);

                    return params;
                }
            };
            // The default timeout and zero retries mean Volley makes exactly one attempt per
            // request; the list is never refetched automatically.
            postRequest2.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f
            ));
            queue.add(postRequest2);
        }

        @Override
        public void requestMore() {

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"business/"+unomas.myBiz.getId()+"/events";
            StringRequest postRequest2 = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject rootobj = new JSONObject(response);
                            Iterator<String> iterator = rootobj.keys();
                            Map<String, String> result = new HashMap<>();

                            while(iterator.hasNext()){
                                String key = iterator.next();
                                String value = rootobj.getString(key);
                                result.put(key,value);
                            }

                            if("OK".equals(result.get("status"))) {
                                skip += limit;
                                JSONArray jsonlist = new JSONArray(result.get("events"));
                                List<BizEvent> lista = fillList(jsonlist);
                                // Appends to the list; earlier pages stay in place.
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();

                                // The same short-page rule as in requestRefresh decides whether
                                // paging ends.
                                if (jsonlist.length() < limit) {
                                    requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    },
                    error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("search",_search);

                    return params;
                }
            };
            // The retry policy is the same as for the refresh request: one attempt, default
            // timeout.
            postRequest2.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f
            ));
            queue.add(postRequest2);
        }
    }

    /**
     * Uses a fresh listener rather than the one from createInteraction. Being an inner class, it
     * still works on this fragment's list, skip and adapters.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each event's fields are read as strings and parsed here. An event that throws a JSONException
     * is skipped; the events after it are still returned. A missing nested object is not caught
     * and propagates out of the caller's response handler.
     */
    private List<BizEvent> fillList(JSONArray jEvents) {
        List<BizEvent> lista = new ArrayList<BizEvent>();
        // Walks every element in order; each element must be an object, or getJSONObject throws
        // and that element is skipped.
        for (int allcountries=0; allcountries<jEvents.length(); allcountries++) {
            try {
                JSONObject jevent = jEvents.getJSONObject(allcountries);
                Iterator<String> iterator = jevent.keys();
                Map<String, String> event = new HashMap<>();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jevent.getString(key);
                    event.put(key,value);
                }
                BizEvent evento = new BizEvent();

                evento.setId(event.get("id"));
                // After flattening, country, province and city arrive as JSON text and are parsed
                // again. A key missing inside one of them passes null to its setter.
                JSONObject jCountry = new JSONObject(event.get("country"));
                iterator = jCountry.keys();
                Map<String, String> countryMap = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jCountry.getString(key);
                    countryMap.put(key,value);
                }
                Country country = new Country();
                country.setId(countryMap.get("id"));
                country.setName(countryMap.get("name"));
                country.setExt(countryMap.get("ext"));
                evento.setCountry(country);

                JSONObject jProv = new JSONObject(event.get("province"));
                iterator = jProv.keys();
                Map<String, String> provMap = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jProv.getString(key);
                    provMap.put(key,value);
                }
                Province province = new Province();
                province.setId(provMap.get("id"));
                province.setName(provMap.get("name"));
                evento.setProvince(province);

                JSONObject jCity = new JSONObject(event.get("city"));
                iterator = jCity.keys();
                Map<String, String> cityMap = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jCity.getString(key);
                    cityMap.put(key,value);
                }
                City city = new City();
                city.setId(cityMap.get("id"));
                city.setName(cityMap.get("name"));
                evento.setCity(city);

                evento.setTitle(event.get("title"));
                evento.setDescription(event.get("description"));
                // A missing or non-numeric precio_entrada, lat, lng, views or assistants reads as 0.
                evento.setPrecioEntrada(Utils.toDouble(event.get("precio_entrada")));
                // Stored as received; bind compares it with "" and the location click also
                // compares it with "null".
                evento.setPhoto(event.get("photo"));
                evento.setFecha(event.get("fecha"));
                evento.setLat(Utils.toDouble(event.get("lat")));
                evento.setLng(Utils.toDouble(event.get("lng")));
                // Fractions are truncated by the cast, so 12.9 views becomes 12.
                evento.setViews((int) Utils.toDouble(event.get("views")));
                evento.setAssistants((int) Utils.toDouble(event.get("assistants")));
                // Kept as text; bind parses it with the pattern "yyyy-MM-dd HH:mm:ss" to decide
                // whether to poll for the photo.
                evento.setCreatedAt(event.get("created_at"));
                lista.add(evento);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lista;
    }

    public void showProgress(String message){
        // Each call builds a new dialog and overwrites the field. It cannot be cancelled by the
        // user, so only the delete callbacks close it.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * "Assistants" is always offered. "Edit" and "Delete" are added when the business owner is
     * viewing or when any permission with code "events" grants access.
     */
    public void showEventMenuDialog(BizEvent event) {
        ArrayList<String> lista = new ArrayList<String>();
        lista.add(getResources().getString(R.string.assistants));

        boolean deleteOption = false;
        // Every permission is checked; one matching entry is enough, and later entries cannot
        // revoke it.
        for (BizPermission permission : unomas.myBiz.getPermission()) {
            if (permission.getCode().equals("events")) {
                if (permission.getAccess()) {
                    deleteOption = true;
                }
            }
        }
        if (unomas.myBiz.isBizOwner() || deleteOption) {
            lista.add(getResources().getString(R.string.edit));
            lista.add(getResources().getString(R.string.delete));
        }

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_an_option))
                .items(lista)
                .itemsCallback((dialog, itemView, which, text) -> {
                    // The choice is matched by comparing the clicked label with the localized
                    // strings, because the list's length depends on permissions.
                    if(text.equals(getResources().getString(R.string.edit))){
                        unomas.currentEvent = event;
                        startActivity(new Intent(getActivity().getApplicationContext(), EditEventActivity.class));
                    } else if(text.equals(getResources().getString(R.string.assistants))){
                        unomas.currentEvent = event;
                        startActivity(new Intent(getActivity().getApplicationContext(), AssistantsActivity.class));
                    } else if(text.equals(getResources().getString(R.string.delete))){
                        confirmDeleteEventDialog(event);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Nothing is deleted unless the positive button is pressed.
     */
    public void confirmDeleteEventDialog(BizEvent event){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_event)
                .content(R.string.confirm_delete_event)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteEvent(event))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shows the blocking progress dialog, then POSTs the token, biz_id and event_id.
     */
    public void deleteEvent(BizEvent event) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "business/events/destroy";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest postRequest2 = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    // Dismissed before the attachment check, so the dialog is closed even when the
                    // fragment has gone.
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject rootobj = new JSONObject(response);
                        Iterator<String> iterator = rootobj.keys();
                        Map<String, String> result = new HashMap<>();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            String value = rootobj.getString(key);
                            result.put(key,value);
                        }

                        if("OK".equals(result.get("status"))) {
                            // Reload resets skip and replaces the list with the first page, so the
                            // deleted event disappears.
                            EventsFragment.this.reload();
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("event_id", event.getId());
                return params;
            }
        };

        // Zero retries mean the delete is sent only once. Unlike the list requests, the timeout
        // value passed here is 0 rather than the default.
        postRequest2.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f
        ));
        queue.add(postRequest2);
    }
}
