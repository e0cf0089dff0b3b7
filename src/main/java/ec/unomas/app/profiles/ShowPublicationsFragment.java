/*
 * Shows one user's publications as a paged card list. init stores the user id and type and
 * reloads; ItemInteractionListener then POSTs to the profile endpoint with the session token,
 * limit and skip, parses the reply with fillList and fills mItemList, the list the adapter reads.
 * ItemViewHolder binds each card, and its buttons open the profile dialog, image slider, chat, PDF
 * viewer, map or share sheet, or toggle the wishlist through addToWishlist. Several of these
 * actions hand the chosen publication over through the application object's currentPub field. The
 * fragment also registers itself on that object between onCreate and onDestroy.
 */
package ec.unomas.app.profiles;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.ViewProfileFragment;
import ec.unomas.app.fragments.NewsFeedFragment;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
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

public class ShowPublicationsFragment extends RecyclerFragment<Publication> {

    /**
     * The same list instance is given to the origin adapter in onViewCreated. A refresh clears and
     * refills it, and a next-page load appends to it. It must be changed in place, not reassigned,
     * or the adapter would keep showing the old list.
     */
    private List<Publication> mItemList = new ArrayList<>();

    private String host;
    /**
     * Page size sent to the server. A page shorter than this is taken as the last one.
     */
    private int limit = 20;
    /**
     * Offset of the next page. A refresh resets it to 0 and each OK page adds limit, so requests
     * go out with skip 0, 20, 40 and so on. getParams reads it when Volley builds the body, so the
     * value sent is whatever skip holds at that moment.
     */
    private int skip = 0;
    /**
     * Set in onViewCreated; bind's avatar click uses it to show the profile dialog.
     */
    private FragmentManager fm;

    /**
     * Only the session id and auth token are filled in. The token goes with every request, and the
     * id hides the chat button on the user's own cards.
     */
    private User usuario = new User();
    /**
     * Empty until init is called; while either fetch method sees an empty id it sends nothing.
     */
    private String _user_id;
    private String _type;

    SessionManager session;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    private String s3Url;

    public static NewsFeedFragment newInstance() {
        return new NewsFeedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registers this instance on the application object so other code can reach it; onDestroy
        // undoes this.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.showPublicationsFragment = this;

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);

        // Starting empty means a reload before init does nothing.
        _user_id = "";
        _type = "";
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
        // Cleared only if the slot still points here, so a newer instance that has already
        // registered itself is not unset.
        if (unomas.showPublicationsFragment == this) unomas.showPublicationsFragment = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Binds the adapter to mItemList before any response arrives; later responses only change
        // the list and notify.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    /**
     * Must be called before anything loads. It sets the id and type that form the request path
     * host + "profile/" + id + "/" + type, then starts a first-page load.
     */
    public void init(String user_id, String type) {
        _user_id = user_id;
        _type = type;
        reload();
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Maps Publication items to ItemViewHolder, which inflates card_publication for each row.
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                addViewType(Publication.class, (ViewGroup parent) -> new ItemViewHolder(parent));
            }
        };
        return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Uses a new listener, not the one from createInteraction, so the base-class calls made in
        // its response go to this new object.
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {

        private final CircularImageView _avatar;
        private final TextView _name;
        private final TextView _created;
        private final TextView _title;
        private final TextView _description;
        private final TextView _price;

        private final ImageView _image;
        private final ImageView _wishlist;
        private final ImageView _comments;
        private final ImageView _download;
        private final ImageView _location;
        private final ImageView _share;

        private final LinearLayout _wrapper;
        private final RelativeLayout _imageWrapper;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_publication, parent, false));
            _avatar = itemView.findViewById(R.id.avatar);
            _name = itemView.findViewById(R.id.name);
            _created = itemView.findViewById(R.id.created);
            _title = itemView.findViewById(R.id.header_text);
            _description = itemView.findViewById(R.id.description);
            _price = itemView.findViewById(R.id.price);

            _image= itemView.findViewById(R.id.image);
            _wishlist = itemView.findViewById(R.id.wishlist);
            _comments = itemView.findViewById(R.id.comments);
            _download = itemView.findViewById(R.id.download);
            _location = itemView.findViewById(R.id.location);
            _share = itemView.findViewById(R.id.share);

            _wrapper = itemView.findViewById(R.id.wrapper);
            _imageWrapper = itemView.findViewById(R.id.imageWrapper);
        }

        @Override
        public void bind(Publication entry, int index) {
            // A null or empty avatar falls to the else branch instead of building a URL that ends
            // in "/avatars/".
            if (entry.getUser().getProfile().getAvatar() != null && !entry.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3Url + "/avatars/" + entry.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_account_circle_black_36dp)
                        .into(_avatar);
            } else {
                // Rows are recycled, so a pending load for the previous entry is cancelled and the
                // old picture cleared; otherwise it could land on this card.
                Picasso.get().cancelRequest(_avatar);
                _avatar.setImageDrawable(null);
            }

            // Each click handler reads the publication from the view's tag at click time, so a
            // recycled row always acts on the entry it currently shows.
            _avatar.setTag(entry);
            _avatar.setOnClickListener(view -> {
                Publication pub = (Publication) view.getTag();
                unomas.currentPub = pub;
                ViewProfileFragment dialogProfile = new ViewProfileFragment();
                dialogProfile.show(fm, "view_profile");
            });

            _name.setText(entry.getUser().getFirstName() +" "+ entry.getUser().getLastName());
            _created.setText(Utils.timeAgo(entry.getCreated()));
            // Type code V, A, O or N picks the verb; any other code leaves it empty, so the title
            // starts with a bare space.
            String verb = "";
            if(entry.getType().equals("V")) {
                verb = "Vende";
            } else if(entry.getType().equals("A")) {
                verb = "Arrienda";
            } else if(entry.getType().equals("O")) {
                verb = "Ofrece";
            } else if(entry.getType().equals("N")) {
                verb = "Necesita";
            }
            _title.setText(verb +" "+ entry.getTitle().toLowerCase());
            _description.setText(entry.getDescription());

            // A value of 0 or less hides the price. Otherwise it is rounded half-up to two places,
            // for example 12.5 shows as "12.50" and 3.005 as "3.01", followed by the currency.
            // Blue means active and red means inactive.
            if (entry.getValue() > 0) {
                _price.setVisibility(View.VISIBLE);
                BigDecimal value = BigDecimal.valueOf(entry.getValue());
                value = value.setScale(2, RoundingMode.HALF_UP);
                _price.setText(value.toString() +" "+ entry.getMoneda());
                if (entry.is_active()) {
                    _price.setBackgroundColor(Color.parseColor("#3A6CA9"));
                } else {
                    _price.setBackgroundColor(Color.parseColor("#CC3300"));
                }
            } else {
                _price.setVisibility(View.GONE);
            }

            // The image is resized to the wrapper's current width and the image area's fixed
            // layout height.
            int width = _wrapper.getWidth();
            int height = _imageWrapper.getLayoutParams().height;

            // Only the first image is shown on the card; the slider opened on click gets the whole
            // publication through currentPub.
            if (entry.getImages().size() > 0) {
                Picasso.get()
                        .load(s3Url + "/images/" + entry.getImages().get(0).getFilename())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .resize(width, height)
                        .centerCrop()
                        .into(_image);

                _image.setTag(entry);
                _image.setOnClickListener(view -> {
                    Publication pub = (Publication) view.getTag();
                    unomas.currentPub = pub;
                    Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                    intent.putExtra("type", "pub");
                    startActivity(intent);
                });
            } else {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .resize(width, height)
                        .into(_image);
                // The empty listener replaces any click handler left from a recycled row that had
                // images.
                _image.setOnClickListener(view -> {});
            }

            // The chat button is hidden on the user's own publications; for others, the chat opens
            // with the publication id and its owner id.
            if (entry.getUserId().equals(usuario.getId())) {
                _comments.setVisibility(View.GONE);
            } else {
                _comments.setVisibility(View.VISIBLE);
                _comments.setTag(entry);
                _comments.setOnClickListener(view -> {
                    Publication pub = (Publication) view.getTag();
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                    intent.putExtra("type", "pub");
                    intent.putExtra("biz_id", "");
                    intent.putExtra("ref_id", pub.getId());
                    intent.putExtra("usuario_id", pub.getUserId());
                    startActivity(intent);
                });
            }

            // getString turns a JSON null into the text "null", so both that and an empty string
            // mean there is no PDF.
            if (entry.getPdf().equals("") || entry.getPdf().equals("null")) {
                _download.setVisibility(View.GONE);
            } else {
                _download.setVisibility(View.VISIBLE);
                // The PDF value is used directly as the URL for the view intent.
                _download.setTag(entry.getPdf());
                _download.setOnClickListener(view -> {
                    String pdf = (String) view.getTag();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
                    startActivity(browserIntent);
                });
            }

            // The map screen receives the title, description, first image URL (or an empty string)
            // and the coordinates parsed in fillList.
            _location.setTag(entry);
            _location.setOnClickListener(view -> {
                Publication pub = (Publication) view.getTag();
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", "pub");
                intent.putExtra("ref_id", pub.getId());
                intent.putExtra("_title", getResources().getString(R.string.action_location));
                intent.putExtra("title", pub.getTitle());
                intent.putExtra("description", pub.getDescription());
                if (pub.getImages().size() > 0) {
                    intent.putExtra("image", s3Url + "/images/" + pub.getImages().get(0).getFilename());
                } else {
                    intent.putExtra("image", "");
                }
                intent.putExtra("lat", pub.getLat());
                intent.putExtra("lng", pub.getLng());
                startActivity(intent);
            });

            // The tint must be set or cleared on every bind, because a recycled view keeps the
            // filter from its last entry.
            if (entry.getFab()) {
                _wishlist.setColorFilter(Color.parseColor("#e708de"));
            } else {
                _wishlist.clearColorFilter();
            }
            _wishlist.setTag(entry);
            // currentPub must be set before addToWishlist, whose getParams reads it. The ImageView
            // itself is passed so the response can recolor it.
            _wishlist.setOnClickListener(view -> {
                Publication pub = (Publication) view.getTag();
                unomas.currentPub = pub;
                addToWishlist(_wishlist);
            });

            _share.setTag(entry);
            _share.setOnClickListener(view -> {
                Publication pub = (Publication) view.getTag();
                // The shared text is a fixed web link plus the publication id.
                String shareBody = "https://ads.example/pub/" + pub.getId();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, pub.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            });
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        public void requestRefresh() {
            // A refresh restarts at offset 0 and replaces the list instead of adding to it.
            if (!_user_id.equals("")){
                skip = 0;
                String url = host +"profile/"+ _user_id +"/"+ _type;
                Log.e("URL", url);

                RequestQueue queue = HelperUtil.getRequestQueue(getContext());
                StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                    // A response that arrives after the fragment left its activity is dropped
                    // before it touches views or resources.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The top level is flattened to strings: nested arrays and objects become
                        // their JSON text, which is parsed again below.
                        Iterator<String> keysItr = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");

                        // Only status "OK" counts as success; anything else, including a missing
                        // status, shows the server's error text.
                        if ("OK".equals(status)){
                            skip = skip + limit;
                            JSONArray jsonarray = new JSONArray(map.get("publications"));
                            List<Publication> items = fillList(jsonarray);
                            mItemList.clear();
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();

                            // Passes the page result to the base InteractionListener:
                            // requestComplete when fewer than limit items came back (7 < 20),
                            // otherwise its requestMore.
                            if (items.size() < limit) {
                                super.requestComplete();
                            } else {
                                super.requestMore();
                            }
                        } else {
                            super.requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is treated the same as a failed request.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    // The toast is wrapped because getResources throws once the fragment is
                    // detached; the failure is still reported first.
                    super.requestFailure();
                    try {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }catch (Exception exception){}
                }) {
                    // The body is sent form-encoded: token, page size and current offset.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));
                        return params;
                    }
                };
                // Zero retries keep Volley from re-sending this POST. The default timeout lets a
                // stalled request fail.
                request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
                queue.add(request);
            }
        }

        public void requestMore() {
            // Unlike requestRefresh this keeps skip, so it asks for the page after those already
            // loaded and appends it.
            if (!_user_id.equals("")){
                String url = host + "profile/" + _user_id + "/" + _type;
                Log.e("URL", url);

                RequestQueue queue = HelperUtil.getRequestQueue(getContext());
                StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keysItr = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");

                        if ("OK".equals(status)) {
                            skip = skip + limit;
                            JSONArray jsonarray = new JSONArray(map.get("publications"));
                            List<Publication> items = fillList(jsonarray);
                            // Appends without dropping duplicates; if the server's items shift
                            // between pages, an entry can show twice.
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();

                            if (items.size() < limit) {
                                super.requestComplete();
                            } else {
                                super.requestMore();
                            }
                        } else {
                            super.requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    super.requestFailure();
                    try {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }catch (Exception exception){}
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));
                        return params;
                    }
                };
                // Sent once, with Volley's default timeout, as in requestRefresh.
                request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
                queue.add(request);
            }
        }
    }

    public void showProgress(String message) {
        // The dialog cannot be cancelled by back or by touch, so the caller must dismiss it in
        // every path; addToWishlist does this in both callbacks.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the publications array into models. A JSONException stops the loop and returns the
     * publications built so far. Other runtime errors from the parse calls are not caught here and
     * leave this method.
     */
    private List<Publication> fillList(JSONArray jsonArray) {
        List<Publication> rdo = new ArrayList<>();
        try {
            for (int v = 0; v < jsonArray.length(); v++) {
                JSONObject jsonObject = jsonArray.getJSONObject(v);
                Iterator<String> keysItr = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
                Publication publication = new Publication();

                publication.setId(map.get("_id"));

                // user arrives as JSON text from the flattening above and is flattened again into
                // a string map.
                JSONObject jsonUser = new JSONObject(map.get("user"));
                Iterator<String> keysIt = jsonUser.keys();
                Map<String, String> user = new HashMap<>();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    String value = jsonUser.getString(key);
                    user.put(key, value);
                }

                User usr = new User();
                Profile profile = new Profile();

                usr.setFirstName(user.get("first_name"));
                usr.setLastName(user.get("last_name"));
                usr.setEmail(user.get("email"));

                // Avatar, phone, rank and profession sit on the user object, so they are copied
                // from the same nested map.
                profile.setAvatar(user.get("avatar"));
                profile.setPhone(user.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place. value, views, downloads, users and fabs must
                // be present and numeric. A missing key gives null, and the parse methods then
                // throw.
                profile.setRank(Utils.toDouble(user.get("rank")));

                Profession profession = new Profession();
                profession.setName(user.get("profession"));
                profile.setProfession(profession);
                usr.setProfile(profile);

                publication.setUser(usr);

                // user_id is read from the publication itself, not from the nested user; bind
                // compares it to the session id.
                publication.setUserId(map.get("user_id"));
                publication.setCountryId(map.get("country_id"));
                publication.setCityId(map.get("city_id"));
                publication.setCityName(map.get("city_name"));
                publication.setType(map.get("type"));
                Category category = new Category();
                category.setId(map.get("category_id"));
                // The category reuses the publication's type code, since the response has no
                // separate category type.
                category.setType(map.get("type"));
                category.setName(map.get("category_name"));
                category.setSlug(map.get("category_slug"));
                publication.setCategory(category);
                publication.setTitle(map.get("title"));
                publication.setSlug(map.get("slug"));
                publication.setDescription(map.get("description"));
                publication.setValue(Double.parseDouble(map.get("value")));
                publication.setMoneda(map.get("moneda"));
                publication.setPdf(map.get("pdf"));
                publication.setViews(Integer.parseInt(map.get("views")));
                publication.setDownloads(Integer.parseInt(map.get("downloads")));
                publication.setUsers(Integer.parseInt(map.get("users")));
                publication.setFabs(Integer.parseInt(map.get("fabs")));
                publication.setCreated(map.get("created"));
                publication.setIsActive(Boolean.parseBoolean(map.get("is_active")));

                // location is stored as [lng, lat]
                JSONArray location = new JSONArray(map.get("location"));
                // getDouble also reads a whole-number coordinate. The order [lng, lat] means index
                // 1 is latitude and index 0 is longitude.
                double lat = location.getDouble(1);
                double lng = location.getDouble(0);
                publication.setLat(lat);
                publication.setLng(lng);

                // Each tag records the publication id and its position in the array, starting at
                // 0.
                JSONArray jsonTags = new JSONArray(map.get("tags"));
                List<Tag> tags = new ArrayList<>();
                for (int a = 0; a < jsonTags.length(); a++){
                    Tag tag = new Tag();
                    tag.setPub_id(map.get("_id"));
                    tag.setValue(jsonTags.getString(a));
                    tag.setIndex(a);
                    tags.add(tag);
                }
                publication.setTags(tags);

                // Images arrive as plain filename strings; bind and the map intent prefix them
                // with the s3 images path.
                JSONArray jsonImages = new JSONArray(map.get("images"));
                List<Image> images = new ArrayList<>();
                for (int b = 0; b < jsonImages.length(); b++){
                    Image image = new Image();
                    image.setFilename(jsonImages.getString(b));
                    images.add(image);
                }
                // fab is the wishlist flag, parsed as a boolean; any text other than "true",
                // ignoring case, gives false.
                publication.setFab(Boolean.parseBoolean(map.get("fab")));
                publication.setImages(images);
                rdo.add(publication);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rdo;
    }

    /**
     * Toggles the publication in currentPub on the wishlist and recolors the given button from the
     * server's answer. A progress dialog blocks the screen until a reply or error comes back.
     */
    public void addToWishlist(ImageView fab) {
        showProgress(getResources().getString(R.string.wait));
        String url = host +"wishlist/store";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog never stays up after a late
            // response.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> keysItr = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
                String status = map.get("status");

                if ("OK".equals(status)) {
                    // The new wishlist state comes back under the key "foo": true tints the button
                    // the same color bind uses, anything else clears the tint.
                    boolean fab_isload = Boolean.parseBoolean(map.get("foo"));
                    if (fab_isload) {
                        fab.setColorFilter(Color.parseColor("#e708de"));
                    } else {
                        fab.clearColorFilter();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentPub.getId());
                params.put("type", "pub");
                return params;
            }
        };
        // A retry count of 0 means the wishlist POST is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request);
    }
}
