/*
 * Shows one user's publications as a paged list. onCreate reads the session token and the profile
 * user_id from the launching intent, and createAdapter binds each Publication to an
 * ItemViewHolder. The interaction listener POSTs to the profile's anuncios endpoint, parses the
 * reply with fillList and fills mItemList. Paging rests on the shared skip and limit fields: a
 * refresh resets skip to 0 and replaces the list, a load-more appends, and each successful page
 * advances skip by limit. Image taps open a publication popup through the fragment manager
 * captured in onViewCreated.
 */
package ec.unomas.app.profiles.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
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

public class PubsFragment extends RecyclerFragment<Publication> {

    public String _search = "";
    /**
     * Application object; this fragment registers itself in its pubsFragment field while alive.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    SessionManager session;

    private FragmentManager fm ;
    /**
     * host prefixes the API path, s3 prefixes image URLs and user_id names the profile whose
     * publications are listed; all three are set in onCreate.
     */
    private String s3, host,  user_id;
    /**
     * Holds only the logged-in id and auth token from the session; the token is sent with every
     * page request.
     */
    private User usuario = new User();
    /**
     * Backing list handed to the adapter in onViewCreated; refresh and load-more change this same
     * object rather than replacing it.
     */
    private List<Publication> mItemList = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * limit is the page size and skip the offset sent with the next request, e.g. after two
     * successful pages of 20, skip is 40.
     */
    private int limit = 20, skip = 0;

    public static PubsFragment newInstance() {
        return new PubsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = this.getActivity();
        unomas = (UNOMAS) activity.getApplication();
        // Publishes this instance on the application object so other code can reach it, e.g. to
        // call reload; onDestroy takes it back.
        unomas.pubsFragment = this;

        session = new SessionManager(getContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        Intent intent = activity.getIntent();
        // The hosting activity must be started with a user_id extra, since the value forms part of
        // every request path.
        user_id = intent.getStringExtra("user_id");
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
        // Clears the shared reference only if it still points here, so a newer instance that
        // registered in its own onCreate is not unset.
        if (unomas.pubsFragment == this) unomas.pubsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured here for the image popups opened from each row.
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets the fragment's own list, so later page loads only need to mutate it and
        // notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                // ItemViewHolder::new works as a factory because the holder is an inner class tied
                // to this fragment.
                addViewType(Publication.class, ItemViewHolder::new);
            }
        };
        return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
        // Gives the base fragment the listener whose requestRefresh and requestMore perform the
        // paged POSTs.
        return new ItemInteractionListener();
    }

    public void reload(){
        // Uses a new listener instance, but because paging state lives in the fragment's fields it
        // still resets skip and replaces mItemList.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String text){
        // Each call builds a new dialog and overwrites the field; being indeterminate and not
        // cancelable by back or outside taps, it stays up until dismissed in code.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the server's publication array into model objects, reading every field as a string
     * first and parsing numbers from it. A JSONException skips only the item that throws it; a
     * missing numeric field makes parseDouble or parseInt throw an unchecked exception that
     * escapes.
     */
    private List<Publication> fillList(JSONArray publications) {
        List<Publication> items = new ArrayList<>();

        for (int i = 0; i < publications.length(); i++) {
            try {
                JSONObject publication = publications.getJSONObject(i);
                Iterator<String> iterator = publication.keys();
                Map<String, String> m_publication = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString flattens every value, nested objects and arrays included, to text,
                    // which is why user, location, tags and images are parsed again below.
                    String value = publication.getString(key);
                    m_publication.put(key, value);
                }

                Publication pub = new Publication();
                pub.setId(m_publication.get("_id"));

                // user was stored as JSON text, so it is parsed again and flattened the same way.
                JSONObject user = new JSONObject(m_publication.get("user"));
                Iterator<String> iteratorUser = user.keys();
                Map<String, String> m_user = new HashMap<>();
                while (iteratorUser.hasNext()) {
                    String key = iteratorUser.next();
                    String value = user.getString(key);
                    m_user.put(key, value);
                }

                // This local usuario is the publication's author and shadows the fragment's
                // logged-in usuario field.
                User usuario = new User();
                usuario.setFirstName(m_user.get("first_name"));
                usuario.setLastName(m_user.get("last_name"));
                usuario.getProfile().setAvatar(m_user.get("avatar"));
                usuario.setEmail(m_user.get("email"));
                usuario.getProfile().setPhone(m_user.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                usuario.getProfile().setRank(Utils.toDouble(m_user.get("rank")));
                pub.setUser(usuario);
                pub.setUserId(m_publication.get("user_id"));

                pub.setCountryId(m_publication.get("country_id"));

                pub.setCityId(m_publication.get("city_id"));
                pub.setCityName(m_publication.get("city_name"));

                pub.setType(m_publication.get("type"));

                Category category = new Category();
                category.setId(m_publication.get("category_id"));
                // The category reuses the publication's type code.
                category.setType(m_publication.get("type"));
                category.setName(m_publication.get("category_name"));
                category.setSlug(m_publication.get("category_slug"));
                pub.setCategory(category);

                pub.setTitle(m_publication.get("title"));
                pub.setSlug(m_publication.get("slug"));
                pub.setDescription(m_publication.get("description"));
                pub.setValue(Double.parseDouble(m_publication.get("value")));
                pub.setMoneda(m_publication.get("moneda"));
                pub.setPdf(m_publication.get("pdf"));

                // The four counters must be integer text; a value such as "3.0" also makes
                // parseInt throw.
                pub.setViews(Integer.parseInt(m_publication.get("views")));
                pub.setDownloads(Integer.parseInt(m_publication.get("downloads")));
                pub.setUsers(Integer.parseInt(m_publication.get("users")));
                pub.setFabs(Integer.parseInt(m_publication.get("fabs")));

                pub.setCreated(m_publication.get("created"));
                // parseBoolean gives true only for "true" in any letter case; anything else,
                // including a missing key, gives false.
                pub.setIsActive(Boolean.parseBoolean(m_publication.get("is_active")));

                // location is stored as [lng, lat]
                JSONArray location = new JSONArray(m_publication.get("location"));
                Double lng = 0.0, lat = 0.0;
                // When the two values are equal (e.g. [0, 0]) both coordinates stay 0.0.
                if (location.getDouble(1) != location.getDouble(0)) {
                    // getDouble also reads an integer value such as 0.
                    lat = location.getDouble(1);
                    lng = location.getDouble(0);
                }
                pub.setLat(lat);
                pub.setLng(lng);

                // Tag order is kept: t records each tag's position, e.g. ["a","b"] gives indexes 0
                // and 1, both marked with the publication's _id.
                JSONArray tags = new JSONArray(m_publication.get("tags"));
                List<Tag> publication_tags = new ArrayList<>();
                for (int t = 0; t < tags.length(); t++) {
                    Tag tag = new Tag();
                    tag.setPub_id(m_publication.get("_id"));
                    tag.setValue(tags.getString(t));
                    tag.setIndex(t);
                    publication_tags.add(tag);
                }
                pub.setTags(publication_tags);

                // Images keep the server's order; bind shows only the first filename.
                JSONArray images = new JSONArray(m_publication.get("images"));
                List<Image> publication_images = new ArrayList<>();
                for (int im = 0; im < images.length(); im++) {
                    Image image = new Image();
                    image.setPub_id(m_publication.get("_id"));
                    image.setFilename(images.getString(im));
                    publication_images.add(image);
                }
                pub.setImages(publication_images);

                items.add(pub);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Row view for one publication, inflated from R.layout.items_module; as an inner class it
     * reads s3, activity and fm from the fragment.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {

        private final ImageView image;
        private final TextView category, name, city, puntos, old_price, price;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.items_module, parent, false));
            image = itemView.findViewById(R.id.image);
            category = itemView.findViewById(R.id.category);
            name = itemView.findViewById(R.id.name);
            city = itemView.findViewById(R.id.city);
            puntos = itemView.findViewById(R.id.puntos);
            old_price = itemView.findViewById(R.id.old_price);
            price = itemView.findViewById(R.id.price);
        }

        @Override
        public void bind(final Publication item, final int position) {

            if(item.getImages().size() > 0) {
                // Example: a first filename p1.jpg loads from s3 + "/images/p1.jpg"; the timelapse
                // icon shows while loading and the default image if the load fails.
                String picture = s3 + "/images/" + item.getImages().get(0).getFilename();
                Glide.with(activity)
                        .load(picture)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.default_image)
                        .centerCrop()
                        .into(image);
            } else {
                // Without images the default image is loaded directly, replacing whatever a
                // recycled row showed before.
                Glide.with(activity)
                        .load(R.mipmap.default_image)
                        .into(image);
            }

            image.setOnClickListener(v -> {
                // The popup receives only the publication id and the show_loc flag, not the
                // Publication object, and is shown with the manager captured in onViewCreated.
                PubPopupFragment pp = new PubPopupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", item.getId());
                bundle.putBoolean("show_loc", true);
                pp.setArguments(bundle);
                pp.show(fm, "publication_popup");
            });

            String category_str = item.getType();
            // Type codes V, A, N and O are replaced with localized labels; any other code is shown
            // unchanged.
            if(category_str.equals("V")) category_str = getResources().getString(R.string.anuncio);
            else if(category_str.equals("A")) category_str = getResources().getString(R.string.arriendo);
            else if(category_str.equals("N")) category_str = getResources().getString(R.string.clasificado);
            else if(category_str.equals("O")) category_str = getResources().getString(R.string.servicio);
            category.setText(category_str);

            name.setText(item.getTitle());
            city.setText(item.getCity_name());

            // The points label and the old price are hidden on every row, whatever the item holds.
            puntos.setVisibility(View.GONE);

            // A value of zero or less hides the price. For a positive one, e.g. 12.345 becomes
            // "12.35 USD" after HALF_UP rounding to two decimals; the BigDecimal is built from the
            // double's decimal text.
            if(item.getValue() > 0) {
                price.setVisibility(View.VISIBLE);
                price.setText(BigDecimal.valueOf(item.getValue()).setScale(2, RoundingMode.HALF_UP).toString()+" "+item.getMoneda());
            } else {
                price.setVisibility(View.GONE);
            }
            old_price.setVisibility(View.GONE);
        }
    }

    /**
     * Both methods POST the same endpoint with token, limit and skip; they differ only in that
     * requestRefresh resets skip first and clears mItemList before adding results.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued; getParams reads skip when Volley builds the
            // body, so the first page goes out with skip=0.
            skip = 0;
            String url = host + "profile/"+user_id +"/anuncios";
            Log.e("URL", url);
            RequestQueue rq = HelperUtil.getRequestQueue(getContext());
            StringRequest submitRequest = new StringRequest(Request.Method.POST, url, response -> {
                // A response that arrives after the fragment has left its activity is dropped,
                // since the Toast and getResources calls below need one.
                if (getActivity() == null) return;
                try {
                    JSONObject result = new JSONObject(response);
                    Iterator<String> iterator = result.keys();
                    Map<String, String> m_result = new HashMap<>();
                    // The top-level reply is flattened to strings the same way fillList does, so
                    // the publications array is parsed again from its text.
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = result.getString(key);
                        m_result.put(key, value);
                    }

                    // A response without a status field is handled as a failure.
                    if ("OK".equals(m_result.get("status"))) {
                        // Advances the offset for the next load, e.g. from 0 to 20 after the first
                        // page; it moves by limit even when fewer items arrived.
                        skip += limit;
                        JSONArray publications = new JSONArray(m_result.get("publications"));
                        List<Publication> items = fillList(publications);
                        // Cleared and refilled in place, keeping the same object that
                        // onViewCreated gave the adapter.
                        mItemList.clear();
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A page shorter than limit reports requestComplete; a full page, e.g.
                        // exactly 20 items, calls the base listener's requestMore. The count comes
                        // from the raw array, so it includes items fillList skipped.
                        if(publications.length() < limit) super.requestComplete();
                        else super.requestMore();

                    } else {
                        super.requestFailure();
                        // The toast text is the server's error field.
                        Toast.makeText(getActivity(), m_result.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Unparseable JSON is reported to the user as a connection error.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    // These are the fragment's field values at the moment Volley builds the body,
                    // not when the request object was created.
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };
            // The default timeout, no retries and no backoff, so each request goes out once.
            submitRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            rq.add(submitRequest);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, skip is not reset, so this asks for the page after those
            // already loaded, e.g. skip=20 after one full page.
            String url = host + "profile/"+user_id +"/anuncios";
            Log.e("URL", url);
            RequestQueue rq = HelperUtil.getRequestQueue(getContext());
            StringRequest submitRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject result = new JSONObject(response);
                    Iterator<String> iterator = result.keys();
                    Map<String, String> m_result = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = result.getString(key);
                        m_result.put(key, value);
                    }

                    if ("OK".equals(m_result.get("status"))) {
                        skip += limit;
                        JSONArray publications = new JSONArray(m_result.get("publications"));
                        List<Publication> items = fillList(publications);
                        // Appends, so earlier pages stay in place above the new items.
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        if(publications.length() < limit) super.requestComplete();
                        else super.requestMore();

                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), m_result.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };
            submitRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            rq.add(submitRequest);
        }
    }
}
