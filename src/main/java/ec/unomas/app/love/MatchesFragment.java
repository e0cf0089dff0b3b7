/*
 * Shows the signed-in user's love matches as a paged list and lets the user touch a match, open
 * its profile or start a chat with it. onCreate reads the auth token and the api and s3 base
 * strings, and ItemInteractionListener posts token, limit and skip to the love endpoint. fillList
 * turns each returned match into a LoveMatch, and the results replace or extend mItemList before
 * the header adapter is notified. ItemViewHolder renders each match and routes button taps either
 * to sendTouch, which posts to love/touch and redraws the changed row, or to ChatActivity. While
 * alive, the fragment stores itself in the UNOMAS application object's matchesFragment field.
 */
package ec.unomas.app.love;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.LoveMatch;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profession;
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

public class MatchesFragment extends RecyclerFragment<LoveMatch> {

    /**
     * Matches currently shown. Refresh clears and refills it, paging appends to it, and sendTouch
     * searches it by user id to find the row to redraw.
     */
    private List<LoveMatch> mItemList = new ArrayList<LoveMatch>();
    private FragmentActivity activity;

    SessionManager session;
    private String host;
    /**
     * Base for avatar urls, set from the s3 string resource in onCreate.
     */
    private String s3 = "";
    /**
     * Paging window: limit is the page size sent on every list request and skip is the offset.
     * skip is reset to 0 on refresh and advanced by limit after each OK page, so successive
     * requests use offsets 0, 20, 40 and so on.
     */
    private int limit = 20, skip = 0;
    /**
     * Only its auth token is set here; it is sent as the token parameter on every request this
     * fragment makes.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    private FragmentManager fm;

    public static MatchesFragment newInstance() {
        return new MatchesFragment();
    }

    /**
     * Must run before any request, because host, s3 and the token read here are used later by the
     * listener, sendTouch and the holders. The token is read once from the stored session details,
     * so a later session change is not seen by this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        unomas.matchesFragment = this;
        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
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

    /**
     * Clears the application's reference only when it still points at this instance, so a newer
     * MatchesFragment that has already registered itself is left in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.matchesFragment == this) unomas.matchesFragment = null;
    }

    /**
     * The item list is handed to the origin adapter here. Responses later change mItemList in
     * place and then notify the header adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Get the ItemAdapter from the super class and add data to it
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Creates the adapter that shows each LoveMatch with an ItemViewHolder.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {{
            addViewType(LoveMatch.class, ItemViewHolder::new);
        }};
    }

    @Override
    protected RecyclerFragment<LoveMatch>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a fresh load from offset 0 through a new ItemInteractionListener rather than the one
     * returned by createInteraction; the request and its result handling are the same as a pull to
     * refresh.
     */
    public void reload(){
        (new ItemInteractionListener()).requestRefresh();
    }

    /**
     * Each match's top-level values are first copied into a string map, so nested arrays such as
     * photos and album arrive as JSON text and are parsed again. A JSONException at any point ends
     * the loop and returns the matches built so far, so the failing entry and every later entry
     * are left out.
     */
    private List<LoveMatch> fillList(JSONArray rawData) {
        List<LoveMatch> list = new ArrayList<LoveMatch>();

        try {
            for (int i = 0; i < rawData.length(); i++) {

                JSONObject object = rawData.getJSONObject(i);
                Iterator<?> keys = object.keys();
                // A key missing from the response gives null from this map, and that null is what
                // the setters below receive.
                Map<String, String> params = new HashMap<String, String>();

                while (keys.hasNext() ) {
                    String key = (String) keys.next();
                    params.put(key, object.getString(key));
                }

                LoveMatch loveMatch = new LoveMatch();

                User user = new User();
                user.setId(params.get("user_id"));
                user.setFirstName(params.get("first_name"));
                user.setLastName(params.get("last_name"));

                user.getProfile().setAvatar(params.get("avatar"));
                user.getProfile().setGender(params.get("gender"));
                user.getProfile().setEdad(params.get("age"));
                user.getProfile().setAboutMe(params.get("bio"));

                Country country = new Country();
                country.setName(params.get("country"));
                user.getProfile().setCountry(country);

                City city = new City();
                city.setName(params.get("city"));
                user.getProfile().setCity(city);

                Profession profession = new Profession();
                profession.setName(params.get("profession"));
                user.getProfile().setProfession(profession);

                loveMatch.setUser(user);

                // bind treats distance as metres and compatibility as a percentage from 0 to 100.
                loveMatch.setDistance(Double.parseDouble(params.get("distance")));
                loveMatch.setCompatibility(Double.parseDouble(params.get("compatibility")));

                // Photo source choice: a non-empty photos array of plain filenames wins, each
                // photo captioned with the user's full name; only when it is empty is the album
                // array read, whose objects carry their own description and filename. Example:
                // photos ["a.jpg"] gives one photo captioned with the name even when album also
                // has entries.
                ArrayList<Photo> photos = new ArrayList<>();
                JSONArray photos_array = new JSONArray(params.get("photos"));
                for (int h = 0; h < photos_array.length(); h++) {
                    Photo photo = new Photo();
                    photo.setDescription(user.getFullname());
                    photo.setFilename(photos_array.get(h).toString());
                    photos.add(photo);
                }
                if(photos.size() > 0) {
                    loveMatch.setPhotos(photos);
                }else{
                    JSONArray album_array = new JSONArray(params.get("album"));

                    for (int h = 0; h < album_array.length(); h++) {

                        JSONObject oAlbum = album_array.getJSONObject(h);
                        Iterator<?> keysAlbum = oAlbum.keys();
                        Map<String, String> albumParams = new HashMap<String, String>();

                        while( keysAlbum.hasNext() ) {
                            String key = (String) keysAlbum.next();
                            albumParams.put(key, oAlbum.getString(key));
                        }

                        Photo photo = new Photo();
                        photo.setDescription(albumParams.get("description"));
                        photo.setFilename(albumParams.get("filename"));
                        photos.add(photo);
                    }
                    loveMatch.setPhotos(photos);
                }

                // parseBoolean gives true only for the text true in any letter case; null or any
                // other text gives false.
                loveMatch.setTouched(Boolean.parseBoolean(params.get("touched")));
                loveMatch.setEnable(Boolean.parseBoolean(params.get("enabled")));

                list.add(loveMatch);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Error", e.getMessage().toString());
        }

        return list;
    }

    /**
     * Posts token and posible_id to love/touch for one match. On an OK status the match object is
     * marked touched and the first row whose user id equals the match's is redrawn, so bind
     * switches that row's button. Any other status toasts the server's error text; unparsable
     * responses and network errors toast the connection error.
     */
    private void sendTouch(final LoveMatch match){
        String url = host + "love/touch";
        Log.e("URL", url);
        RequestQueue mRequestQueue = HelperUtil.getRequestQueue(activity.getApplicationContext());

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject object = new JSONObject(response);
                Iterator<?> keys = object.keys();
                Map<String, String> params = new HashMap<String, String>();

                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    params.put(key, object.getString(key));
                }
                if("OK".equals(params.get("status"))){
                    match.setTouched(true);
                    // Rows are found by user id, not by object identity, and only the first row
                    // with that id is notified.
                    for(int i=0; i<MatchesFragment.this.mItemList.size(); i++){
                        if(mItemList.get(i).getUser().getId().equals(match.getUser().getId())){
                            final int position = i;
                            this.activity.runOnUiThread(() -> {
                                MatchesFragment.this.getOriginAdapter().notifyItemChanged(position);
                            });
                            break;
                        }
                    }
                }else{
                    Toast.makeText(this.activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Volley calls getParams when it builds the request body, so the token and id are
                // read at that moment.
                params.put("token", MatchesFragment.this.usuario.getAuthToken());
                params.put("posible_id", match.getUser().getId());

                Log.e("PARAMS", "posible_id=" + match.getUser().getId());
                return params;
            }
        };
        // Timeout 0, zero retries and backoff 0: the touch is attempted once and Volley never
        // resends it.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        mStringRequest.setRetryPolicy(policy);
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Binds one LoveMatch to a list_matches row. The nested ViewHolder caches the row's views once
     * in the constructor so bind does not look them up again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<LoveMatch> {
        private final ItemViewHolder.ViewHolder holder = new ItemViewHolder.ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_matches, parent, false));
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.compatibility = (TextView) itemView.findViewById(R.id.compatibility);
            holder.distance = (TextView) itemView.findViewById(R.id.distance);
            holder.send_btn = (ImageButton) itemView.findViewById(R.id.send_btn);
        }

        @Override
        public void bind(final LoveMatch item, int position) {
            holder.loveMatch = item;

            holder.name.setText(item.getUser().getFullname());
            holder.description.setText(item.getUser().getProfile().getCity().getName());

            // Distances from 1000 up are divided by 1000 and shown in km, smaller ones in mts,
            // both with two decimals and the locale's grouping separator. Example: 1500 shows 1.50
            // km and 850 shows 850.00 mts.
            if(item.getDistance() >= 1000){
                Double d = item.getDistance()/1000;
                holder.distance.setText(MatchesFragment.this.getResources().getString(R.string.to) + " " + String.format("%,.2f",d) + " km");
            }else {
                holder.distance.setText(MatchesFragment.this.getResources().getString(R.string.to) + " " + String.format("%,.2f",item.getDistance()) + " mts");
            }
            // The text is the Double's toString plus a percent sign, so 65 shows as 65.0%.
            holder.compatibility.setText(item.getCompatibility().toString()+"%");
            // The badge colour is chosen by overwriting: success first, then warning below 80,
            // then danger below 40. Example: 65 ends as warning, 30 passes both checks and ends as
            // danger, 80 stays success.
            holder.compatibility.setBackground(getResources().getDrawable(R.drawable.label_success));
            if(item.getCompatibility() < 80){
                holder.compatibility.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            if(item.getCompatibility() < 40){
                holder.compatibility.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }

            // An empty url means no avatar file, which falls back to a gender default: "m" picks
            // the male image and any other gender picks the female one.
            String url = "";
            if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                url = s3 + "/avatars/" + item.getUser().getProfile().getAvatar();
            }
            if(!url.equals("")) {
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }else{
                if(item.getUser().getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            // The chosen match is passed to LoveProfileActivity through unomas.currentMatch, not
            // through the Intent.
            holder.avatar.setOnClickListener(view -> {
                unomas.currentMatch = item;
                MatchesFragment.this.startActivity(new Intent(MatchesFragment.this.activity.getApplicationContext(), LoveProfileActivity.class));
            });
            // Button look comes from touched and enable: an untouched match shows a dark heart,
            // touched but not enabled a red heart, and touched and enabled a chat bubble in the
            // primary dark colour.
            if(item.getTouched()){
                if(item.getEnable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.send_btn.setImageResource(R.drawable.baseline_chat_bubble_black_36);
                    } else {
                        holder.send_btn.setImageDrawable(MatchesFragment.this.getResources().getDrawable(R.drawable.baseline_chat_bubble_black_36));
                    }
                    holder.send_btn.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                }else{
                    holder.send_btn.setImageDrawable(MatchesFragment.this.getResources().getDrawable(R.drawable.baseline_favorite_black_36));
                    holder.send_btn.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                }
            }else {
                holder.send_btn.setImageDrawable(MatchesFragment.this.getResources().getDrawable(R.drawable.baseline_favorite_black_36));
                holder.send_btn.setColorFilter(getResources().getColor(R.color.colorDark), PorterDuff.Mode.SRC_ATOP);
            }
            // The action is decided from the item's state at tap time: untouched sends a touch,
            // touched and enabled opens a friend chat with the user's id and empty biz_id and
            // ref_id, and touched but not enabled only shows the already_touched message.
            holder.send_btn.setOnClickListener(view -> {
                if(item.getTouched()) {
                    if(item.getEnable()) {
                        Intent intent = new Intent(MatchesFragment.this.getActivity().getApplicationContext(), ChatActivity.class);
                        intent.putExtra("type", "friend");
                        intent.putExtra("biz_id", "");
                        intent.putExtra("ref_id", "");
                        intent.putExtra("usuario_id", item.getUser().getId());
                        MatchesFragment.this.startActivity(intent);
                    }else{
                        Toast.makeText(MatchesFragment.this.activity.getApplicationContext(), MatchesFragment.this.getResources().getString(R.string.already_touched), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    MatchesFragment.this.sendTouch(item);
                }
            });
        }

        class ViewHolder {
            LoveMatch loveMatch;
            ImageView avatar;
            TextView name, description, compatibility, distance;
            ImageButton send_btn;
        }
    }

    /**
     * A InteractionListener implementation, add data to adapter here.
     */
    private class ItemInteractionListener extends InteractionListener {

        /**
         * Loads the first page. skip is set to 0 before the request, so getParams sends offset 0.
         * On OK, skip advances by limit and mItemList is replaced with the parsed page; a page
         * shorter than limit reports the list complete, while a full page reports that more can be
         * loaded.
         */
        @Override
        public void requestRefresh() {
            MatchesFragment.this.skip = 0;

            RequestQueue mRequestQueue = HelperUtil.getRequestQueue(MatchesFragment.this.getContext());

            String url = MatchesFragment.this.host + "love";
            Log.e("URL", url);
            StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                // Responses that arrive after the fragment has left its activity are dropped, so
                // no toast or adapter call runs without a context.
                if (getActivity() == null) return;
                try {
                    JSONObject object = new JSONObject(response);
                    // Every top-level value is read as a string, so matches comes back as JSON
                    // text and is parsed again below.
                    Iterator<?> keys = object.keys();
                    Map<String, String> params = new HashMap<String, String>();

                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        params.put(key, object.getString(key));
                    }
                    if("OK".equals(params.get("status"))) {
                        MatchesFragment.this.skip = MatchesFragment.this.skip + MatchesFragment.this.limit;

                        JSONArray rawData = new JSONArray(params.get("matches"));
                        List<LoveMatch> list = fillList(rawData);
                        MatchesFragment.this.mItemList.clear();
                        MatchesFragment.this.mItemList.addAll(list);
                        MatchesFragment.this.getHeaderAdapter().notifyDataSetChanged();
                        if(list.size() < MatchesFragment.this.limit){
                            // Inside the lambda, super refers to InteractionListener, so these
                            // calls reach the base class's requestComplete and requestMore rather
                            // than the overrides in this class.
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    }else{
                        // A non-OK status and unparsable JSON both report failure and show a
                        // toast, while a network error only reports failure.
                        super.requestFailure();
                        Toast.makeText(MatchesFragment.this.getActivity(), params.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(MatchesFragment.this.getActivity(), MatchesFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", MatchesFragment.this.usuario.getAuthToken());
                    params.put("limit", String.valueOf(MatchesFragment.this.limit));
                    params.put("skip", String.valueOf(MatchesFragment.this.skip));

                    return params;
                }
            };

            // One attempt with Volley's default timeout and no retries.
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            mStringRequest.setRetryPolicy(policy);

            mRequestQueue.add(mStringRequest);
        }

        /**
         * Loads the next page at the current skip. The flow matches requestRefresh, except that
         * the parsed page is appended to mItemList instead of replacing it. Example: after a first
         * page of 20, skip is 20; this posts skip=20, and a reply of 7 matches leaves skip at 40,
         * 27 rows in the list and the list reported complete.
         */
        @Override
        public void requestMore() {
            RequestQueue mRequestQueue = HelperUtil.getRequestQueue(MatchesFragment.this.getContext());

            String url = MatchesFragment.this.host + "love";

            StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject object = new JSONObject(response);
                    Iterator<?> keys = object.keys();
                    Map<String, String> params = new HashMap<String, String>();

                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        params.put(key, object.getString(key));
                    }
                    if("OK".equals(params.get("status"))) {
                        MatchesFragment.this.skip = MatchesFragment.this.skip + MatchesFragment.this.limit;

                        JSONArray rawData = new JSONArray(params.get("matches"));
                        List<LoveMatch> list = fillList(rawData);

                        MatchesFragment.this.mItemList.addAll(list);
                        MatchesFragment.this.getHeaderAdapter().notifyDataSetChanged();
                        if(list.size() < MatchesFragment.this.limit){
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast.makeText(MatchesFragment.this.getActivity(), params.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(MatchesFragment.this.getActivity(), MatchesFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", MatchesFragment.this.usuario.getAuthToken());
                    params.put("limit", String.valueOf(MatchesFragment.this.limit));
                    params.put("skip", String.valueOf(MatchesFragment.this.skip));

                    return params;
                }
            };

            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            mStringRequest.setRetryPolicy(policy);

            mRequestQueue.add(mStringRequest);
        }
    }

}
