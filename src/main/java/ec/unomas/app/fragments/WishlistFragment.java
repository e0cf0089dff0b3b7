/*
 * Shows the signed-in user's wishlist as a paged list of publications and business items. Pages
 * are fetched by POSTing the session token, limit and skip to the API's wishlist endpoint. A
 * refresh resets the offset and replaces the rows, while loading more appends to the same list the
 * adapter received in onViewCreated. fillList turns each JSON page into Wishlist models. Each row
 * binds either a publication or an item and opens the matching popup when tapped. The fragment
 * keeps itself on the application object from onCreate until onDestroy.
 */
package ec.unomas.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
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
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Wishlist;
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

public class WishlistFragment extends RecyclerFragment<Wishlist> {

    /**
     * The adapter is given this same list instance in onViewCreated. Pages are therefore written
     * into it with clear and addAll and it is never reassigned; the adapter only shows changes
     * after notifyDataSetChanged.
     */
    private List<Wishlist> mItemList = new ArrayList<>();
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Only the auth token is set on it, in onCreate. getParams sends it as the token field of both
     * requests.
     */
    private User usuario = new User();
    SessionManager session;
    /**
     * Base for image URLs: bind appends /images/ or /photos/ and the first file name.
     */
    private String s3 = "";
    /**
     * API base read in onCreate. "wishlist" is appended directly, so any separating slash has to
     * be part of this string.
     */
    private String host;
    /**
     * Page size: sent as limit, and compared with each page's row count to decide whether more
     * pages may follow.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 by a refresh and raised by limit after each OK
     * response, so pages are asked for at 0, 20, 40 and so on. getParams reads it when Volley
     * builds the request body.
     */
    private int skip = 0;

    public static WishlistFragment newInstance() {
        WishlistFragment fragment = new WishlistFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's application must be a UNOMAS instance or this cast throws. The fragment
        // stays registered there until onDestroy.
        this.unomas = (UNOMAS) getActivity().getApplication();
        this.unomas.wishlistFragment = this;

        // Session class instance
        this.session = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        HashMap<String, String> user = this.session.getUserDetails();
        // If the session map has no auth_token entry, the token is null and is sent that way.
        this.usuario.setAuthToken(user.get("auth_token"));

        // Both strings are read before any view exists, so bind and the first request can use
        // them.
        this.s3 = this.getString(R.string.s3);
        this.host = this.getString(R.string.api_url);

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
        // The registration is cleared only if it still points here, so a newer instance that
        // registered later is left in place.
        if (this.unomas.wishlistFragment == this) {
            this.unomas.wishlistFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // Row click handlers show their popups on the activity's fragment manager captured here,
        // not a child manager.
        this.fm = getActivity().getSupportFragmentManager();
        // Set a item list to adapter
        getOriginAdapter().setItemList(mItemList);
        // Notify header view update if need
        getHeaderAdapter().notifyDataSetChanged();

        // The pull-to-refresh drag distance comes from DragDistanceConverterEg instead of the
        // layout's default.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg()); // use custom drag distance
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Wishlist row, publication or item, uses the one ItemViewHolder type; bind
                // chooses which fields to show.
                addViewType(Wishlist.class, viewGroup -> new ItemViewHolder(viewGroup));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // Supplies the listener the base fragment drives for refresh and paging.
        return new ItemInteractionListener();
    }

    public void reload() {
        // Loads the first page only while attached, because requestRefresh uses requireActivity,
        // which throws when detached. A new listener instance is made for each call.
        if (getActivity() != null) {
            new ItemInteractionListener().requestRefresh();
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Wishlist> {

        private final RelativeLayout _item;
        private final TextView _title;
        private final TextView _description;
        private final TextView _price;
        private final ImageView _image;

        ItemViewHolder(ViewGroup parent) {
            // Rows are inflated from list_fabs without attaching them to the parent, as
            // RecyclerView requires.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_fabs, parent, false));

            this._item = (RelativeLayout) this.itemView.findViewById(R.id.item);
            this._title = (TextView) this.itemView.findViewById(R.id.name);
            this._description = (TextView) this.itemView.findViewById(R.id.description);
            this._price = (TextView) this.itemView.findViewById(R.id.price);
            this._image = (ImageView) this.itemView.findViewById(R.id.avatar);
        }

        @Override
        public void bind(Wishlist wishlist, int pos) {
            // Only the type "pub" selects the publication fields. Any other type is treated as a
            // business item and read through getItem.
            if (wishlist.getType().equals("pub")) {
                this._title.setText(wishlist.getPub().getTitle());
                this._description.setText(wishlist.getPub().getDescription());
                // A value of zero or less hides the price. Otherwise it is formatted with grouping
                // and two decimals in the default locale, e.g. 1234.5 becomes 1,234.50 USD in an
                // English locale.
                if (wishlist.getPub().getValue() > 0) {
                    this._price.setVisibility(View.VISIBLE);
                    this._price.setText(String.format("%,.2f", wishlist.getPub().getValue()) + " USD");
                    this._price.setTextColor(Color.parseColor("#3A6CA9"));
                } else {
                    this._price.setVisibility(View.GONE);
                }
                // Only the first image is shown, cropped to 48 by 48. Publication images come from
                // s3/images/, item images below from s3/photos/, and a failed load falls back to
                // the placeholder.
                if (wishlist.getPub().getImages().size() > 0) {
                    Picasso.get().load(s3+"/images/"+wishlist.getPub().getImages().get(0).getFilename()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).resize(48,48).centerCrop().into(this._image);
                } else {
                    // With no images, the placeholder is still loaded through Picasso. This
                    // replaces whatever image a recycled view held.
                    Picasso.get().load(R.drawable.placeholder).resize(48,48).centerCrop().into(this._image);
                }
            } else {
                this._title.setText(wishlist.getItem().getName());
                this._description.setText(wishlist.getItem().getDescription());
                if (wishlist.getItem().getPrecioVenta() > 0) {
                    this._price.setVisibility(View.VISIBLE);
                    this._price.setText(String.format("%,.2f", wishlist.getItem().getPrecioVenta()) + " USD");
                    this._price.setTextColor(Color.parseColor("#3A6CA9"));
                } else {
                    this._price.setVisibility(View.GONE);
                }
                if (wishlist.getItem().getImages().size() > 0) {
                    Picasso.get().load(s3+"/photos/"+wishlist.getItem().getImages().get(0).getFilename()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).resize(48,48).centerCrop().into(this._image);
                } else {
                    Picasso.get().load(R.drawable.placeholder).resize(48,48).centerCrop().into(this._image);
                }
            }

            // The row's model is stored as the view's tag and read back on click, so a recycled
            // view opens the row it was last bound to.
            this._item.setTag(wishlist);
            this._item.setOnClickListener(item -> {
                Wishlist wlst = (Wishlist) item.getTag();
                if (wlst.getType().equals("pub")) {
                    PubPopupFragment popup = new PubPopupFragment();
                    Bundle data = new Bundle();
                    // Publication popups get only the id and show_loc.
                    data.putString("id", wlst.getPub().getId());
                    data.putBoolean("show_loc", true);
                    popup.setArguments(data);
                    popup.show(fm, "publication_popup");
                } else {
                    // Item popups also get the business id that fillList copied from the wishlist
                    // entry's biz_id.
                    ItemPopupFragment popup = new ItemPopupFragment();
                    Bundle data = new Bundle();
                    data.putString("id", wlst.getItem().getId());
                    data.putString("biz_id", wlst.getItem().getBusiness().getId());
                    data.putBoolean("show_loc", true);
                    popup.setArguments(data);
                    popup.show(fm, "item_popup");
                }
            });
        }
    }

    /**
     * Converts the "wishlist" JSON array into models. Every field is first read as a string, and
     * nested objects and arrays are parsed again from those strings. A JSONException skips only the
     * row that throws it. A missing numeric field throws an unchecked
     * exception from parseDouble or parseInt, which is not caught here.
     */
    private List<Wishlist> fillList(JSONArray result) {
        List<Wishlist> list = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            try {
                JSONObject json = result.getJSONObject(i);

                // Every value, including nested objects and arrays, is flattened to its JSON text
                // so fields can be read from one string map. The nested parts are parsed again
                // below.
                Iterator<String> keys = json.keys();
                Map<String, String> temp = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    temp.put(key, value);
                }

                Wishlist wishlist =  new Wishlist();
                // Keys missing from the row become null here rather than throwing.
                wishlist.setId(temp.get("_id"));
                wishlist.setUser_id(temp.get("user_id"));
                wishlist.setRef_id(temp.get("ref_id"));
                wishlist.setType(temp.get("type"));
                // The type must be present. A null here throws NullPointerException, which the
                // JSONException handler below does not catch.
                if (wishlist.getType().equals("pub")) {
                    // Text that is not a JSON object makes this throw JSONException, and then the
                    // whole row is skipped.
                    JSONObject pub = new JSONObject(temp.get("publication"));

                    Iterator<String> keysPub = pub.keys();
                    Map<String, String> tempPub = new HashMap<>();
                    while (keysPub.hasNext()) {
                        String key = keysPub.next();
                        String value = pub.getString(key);
                        tempPub.put(key, value);
                    }

                    Publication publicacion = new Publication();
                    publicacion.setId(tempPub.get("_id"));
                    publicacion.setUserId(tempPub.get("user_id"));
                    publicacion.setCountryId(tempPub.get("country_id"));
                    publicacion.setCityId(tempPub.get("city_id"));
                    publicacion.setType(tempPub.get("type"));
                    publicacion.setTitle(tempPub.get("title"));
                    publicacion.setSlug(tempPub.get("slug"));
                    publicacion.setDescription(tempPub.get("description"));
                    // Numbers arrive as their string forms, e.g. "12.5" or "3", and are parsed
                    // back here.
                    publicacion.setValue(Double.parseDouble(tempPub.get("value")));
                    publicacion.setPdf(tempPub.get("pdf"));
                    publicacion.setViews(Integer.parseInt(tempPub.get("views")));
                    publicacion.setDownloads(Integer.parseInt(tempPub.get("downloads")));
                    publicacion.setUsers(Integer.parseInt(tempPub.get("users")));
                    publicacion.setFabs(Integer.parseInt(tempPub.get("fabs")));
                    publicacion.setCreated(tempPub.get("created"));
                    // parseBoolean gives true only for "true", ignoring case. Anything else,
                    // including a missing key, gives false.
                    publicacion.setIsActive(Boolean.parseBoolean(tempPub.get("is_active")));

                    // The location array is read as [lng, lat], index 0 being longitude. Both
                    // coordinates stay 0 unless the two values differ.
                    JSONArray location = new JSONArray(tempPub.get("location"));
                    // For [-78.5, -0.2] this gives lat -0.2 and lng -78.5; [0, 0] leaves both at
                    // 0.
                    double lat = 0.00;
                    double lng = 0.00;
                    if (location.getDouble(1) != location.getDouble(0)) {
                        // getDouble also reads an integer coordinate.
                        lat = location.getDouble(1);
                        lng = location.getDouble(0);
                    }
                    publicacion.setLat(lat);
                    publicacion.setLng(lng);

                    JSONArray tags = new JSONArray(tempPub.get("tags"));
                    List<Tag> tag = new ArrayList<>();
                    // Tags keep their array order through setIndex, counting from 0.
                    for (int j = 0; j < tags.length(); j++) {
                        Tag etiqueta = new Tag();
                        // The tag's owner is set from the publication's _id, like the images
                        // below.
                        etiqueta.setPub_id(tempPub.get("_id"));
                        etiqueta.setValue(tags.getString(j));
                        etiqueta.setIndex(j);
                        tag.add(etiqueta);
                    }
                    publicacion.setTags(tag);


                    // Image entries are plain file names; bind adds the s3 base path.
                    JSONArray images = new JSONArray(tempPub.get("images"));
                    List<Image> imgs = new ArrayList<>();
                    for (int j = 0; j < images.length(); j++) {
                        Image imagen = new Image();
                        imagen.setPub_id(tempPub.get("_id"));
                        imagen.setFilename(images.getString(j));
                        imgs.add(imagen);
                    }
                    publicacion.setImages(imgs);
                    wishlist.setPub(publicacion);
                } else {
                    // The row's biz_id is kept on the entry and again as the id of a Business that
                    // holds nothing else.
                    wishlist.setBiz_id(temp.get("biz_id"));

                    JSONObject itemData = new JSONObject(temp.get("item"));

                    Iterator<String> keysItem = itemData.keys();
                    Map<String, String> tempItem = new HashMap<>();
                    while (keysItem.hasNext()) {
                        String key = keysItem.next();
                        String value = itemData.getString(key);
                        tempItem.put(key, value);
                    }

                    Item item = new Item();
                    // Items are keyed by "id", not the "_id" used for publications and wishlist
                    // rows.
                    item.setId(tempItem.get("id"));
                    item.setName(tempItem.get("name"));
                    item.setDescription(tempItem.get("description"));
                    item.setPrecioVenta(Double.parseDouble(tempItem.get("precio_venta")));

                    JSONArray images = new JSONArray(tempItem.get("images"));
                    List<Image> imgs = new ArrayList<>();
                    for (int j = 0; j < images.length(); j++) {
                        Image img = new Image();
                        // Item images reuse the pub_id field to hold the item's id.
                        img.setPub_id(tempItem.get("id"));
                        img.setFilename(images.getString(j));
                        imgs.add(img);
                    }
                    item.setImages(imgs);

                    Business business = new Business();
                    business.setId(temp.get("biz_id"));
                    item.setBusiness(business);

                    wishlist.setItem(item);
                }
                // created is read for both types. A row only reaches the list if every step above
                // succeeded.
                wishlist.setCreated(temp.get("created"));
                list.add(wishlist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Drives both requests. Volley runs the callbacks on the main thread, and they call the base
     * InteractionListener methods through super, not this class's overrides.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued, so getParams sends skip 0.
            skip = 0;
            // requireActivity throws when detached; reload checks for that before calling here.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(requireActivity());
            // A pending next page belongs to the list being replaced, so it is dropped.
            requestQueue.cancelAll(WishlistFragment.this);
            String url = host+"wishlist";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A response that arrives after the fragment is detached is dropped
                        // without any listener callback, since the toast and resources need a
                        // context.
                        if (getActivity() == null) return;
                        try {
                            // response
                            JSONObject result = new JSONObject(response);

                            Iterator<String> keys= result.keys();
                            Map<String, String> temp = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = keys.next();
                                String value = result.getString(key);
                                temp.put(key, value);
                            }

                            // A missing "status" key is handled as a failure.
                            if ("OK".equals(temp.get("status"))) {

                                // After the first page, skip is 20, so the next requestMore asks
                                // for rows from offset 20.
                                skip = skip + limit;
                                JSONArray array = new JSONArray(temp.get("wishlist"));
                                List<Wishlist> list = fillList(array);
                                // Refilling the adapter's own list replaces old rows in place. The
                                // clear happens only on success, so a failed refresh keeps the
                                // current rows.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                getHeaderAdapter().notifyDataSetChanged();

                                // The check uses the raw array length, not the parsed list, so
                                // rows skipped by fillList do not end paging early. For example,
                                // 20 rows means more may follow and 7 means the end.
                                if (array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    // This is the base class's requestMore, not the override
                                    // below, so no request is posted from here.
                                    super.requestMore();
                                }
                            } else {
                                // A non-OK status fails here without a toast, while a failed
                                // load-more also shows the server's error text.
                                super.requestFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            // Only malformed JSON shows the connection-error toast; a Volley error
                            // goes straight to requestFailure.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    // All three values go as form fields; limit and skip are read when the body is
                    // built.
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout and zero retries: a failed POST is reported through requestFailure
            // rather than sent again.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(postRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(requireActivity());
            String url = host+"wishlist";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // As in refresh, a late response after detaching is ignored.
                        if (getActivity() == null) return;
                        try {
                            // response
                            JSONObject result = new JSONObject(response);

                            Iterator<String> keys= result.keys();
                            Map<String, String> temp = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = keys.next();
                                String value = result.getString(key);
                                temp.put(key, value);
                            }

                            if ("OK".equals(temp.get("status"))) {

                                // skip moves forward only on success, so a failed page is asked
                                // for again at the same offset.
                                skip = skip + limit;
                                JSONArray array = new JSONArray(temp.get("wishlist"));
                                List<Wishlist> list = fillList(array);
                                // Rows are appended to the shared list; a refresh drops a page
                                // still pending.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Same end-of-list rule as refresh, using the raw row count
                                // against limit.
                                if (array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // Shows the response's error field as the toast text.
                                Toast.makeText(getActivity(), temp.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Same single-attempt policy as the refresh request.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            // The tag lets requestRefresh cancel this page with cancelAll. The refresh request has
            // no tag, so that call does not cancel it.
            postRequest.setTag(WishlistFragment.this);
            requestQueue.add(postRequest);
        }
    }
}
