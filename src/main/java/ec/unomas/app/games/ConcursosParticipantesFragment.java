/*
 * Shows the entries of the current contest as a paged, pull-to-refresh list. The signed-in user
 * can vote, share, view media, list voters, and accept or reject unverified entries. onCreate
 * reads the session into usuario and loads the media and API base URLs, and onViewCreated hands
 * mItemList to the adapter, which draws each Participante through ItemViewHolder.
 * ItemInteractionListener posts page requests with limit and skip, parses replies with fillList
 * and fills mItemList; successful vote, accept and reject posts call reload() to fetch the first
 * page again. Every request reads the contest id from the shared application object when it is
 * built, and the fragment registers itself on that object while it lives.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Participante;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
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
 * List fragment whose rows are Participante items; the generic base supplies the refresh layout,
 * the origin and header adapters and the interaction hooks overridden below.
 */
public class ConcursosParticipantesFragment extends RecyclerFragment<Participante> {

    /**
     * Application object shared across screens: it holds the current contest, the type value sent
     * with page requests, and a back-reference to this fragment.
     */
    private UNOMAS unomas;
    private FragmentManager fm;
    /**
     * baseUrl prefixes media paths such as "/photos/" and "/avatars/"; host prefixes API paths and
     * is joined to "concursos/" with no separator added, so it must carry its own trailing slash.
     */
    private String baseUrl, host;
    /**
     * Signed-in user filled from the session in onCreate; its token goes into every request body
     * and its id decides whether a card's vote icon is drawn as already voted.
     */
    private User usuario = new User();
    /**
     * A new dialog is stored here on each showProgress call, and the vote, accept and reject
     * callbacks dismiss whatever instance the field holds when they run.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Kept so the reject reply can close the reason dialog only after the server answers OK; the
     * dialog has auto-dismiss off, so on any other outcome it stays open with the typed reason.
     */
    private MaterialDialog rejectDialog;
    /**
     * Closed again by the accept reply when the status is OK.
     */
    private MaterialDialog acceptDialog;
    /**
     * Host activity captured in onCreate; dialogs, intents and toasts in callbacks go through it.
     */
    private FragmentActivity activity = null;
    /**
     * Backing list given to the adapter in onViewCreated; refresh and load-more change this list
     * in place and then notify, so the field is never reassigned.
     */
    private List<Participante> mItemList = new ArrayList<Participante>();
    /**
     * Page size and offset of the participants request: refresh resets skip to 0 and each OK page
     * adds limit, so offsets run 0, 20, 40 and so on. A page with fewer than 20 elements ends
     * paging.
     */
    private int limit = 20, skip = 0;
    /**
     * Sent unchanged as the search parameter of every page request; it starts empty.
     */
    public String _search = "";

    /**
     * Takes no arguments because the fragment gets all its state from the session and the
     * application object.
     */
    static public ConcursosParticipantesFragment newInstance() {
        return new ConcursosParticipantesFragment();
    }

    /**
     * Builds usuario from the session's stored token, id and group name and reads the base URLs
     * once; the listeners and request builders below rely on all of these being set before the
     * view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register on the application object so other code can reach this instance; onDestroy
        // clears the reference.
        unomas = ((UNOMAS) getActivity().getApplication());
        unomas.concursosParticipantesFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setId(user.get("_id"));
        usuario.getGroup().setName(user.get("group_name"));
        baseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);
        activity = getActivity();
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
     * Clears the application's reference only if it still points at this instance, so a newer
     * fragment that has already registered itself is not unhooked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.concursosParticipantesFragment == this) {
            unomas.concursosParticipantesFragment = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter receives mItemList itself; this is why later requests edit that list and
        // notify instead of handing over a new one.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                addViewType(
                    Participante.class,
                    group -> new ItemViewHolder(group)
                );
            }
        };
        return adapter;
    }

    /**
     * Binds one entry card: author, time, moderation buttons, media, share and votes. Holders are
     * recycled, so bind resets every visibility and color it may have changed for an earlier entry
     * before setting it again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Participante> {

        /**
         * Per-row cache of the card's views, filled once in the constructor so bind does no view
         * lookups.
         */
        private final ViewHolder holder = new ViewHolder();
        class ViewHolder {
            TextView name;
            TextView created;
            CircularImageView avatar;
            Participante participante;
            FloatingActionButton rejectBtn;
            FloatingActionButton acceptBtn;
            RelativeLayout imageWrapper;
            RelativeLayout sliderWrapper;
            ImageView image;
            ImageView youtube_play;
            ProgressBar loading_progress;
            ViewPager sliderViewPager;
            DotsIndicator dots_indicator;
            ImageView votar;
            ImageView share;
            TextView votos_txt;
        }

        ItemViewHolder(ViewGroup group) {
            // Inflated against the parent for layout params but not attached; the RecyclerView
            // attaches it.
            super(
                LayoutInflater.from(getActivity())
                    .inflate(R.layout.card_concursos, group, false)
            );

            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.avatar = (CircularImageView) itemView.findViewById(R.id.picture);
            holder.rejectBtn = (FloatingActionButton) itemView.findViewById(R.id.rejectBtn);
            holder.acceptBtn = (FloatingActionButton) itemView.findViewById(R.id.acceptBtn);
            holder.imageWrapper = (RelativeLayout) itemView.findViewById(R.id.imageWrapper);
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.youtube_play = (ImageView) itemView.findViewById(R.id.youtube_play);
            holder.loading_progress = (ProgressBar) itemView.findViewById(R.id.loading_progress);
            holder.sliderWrapper = (RelativeLayout) itemView.findViewById(R.id.sliderWrapper);
            holder.sliderViewPager = (ViewPager) itemView.findViewById(R.id.sliderViewPager);
            holder.dots_indicator = (DotsIndicator) itemView.findViewById(R.id.dots_indicator);
            holder.votar = (ImageView) itemView.findViewById(R.id.votar);
            holder.votos_txt = (TextView) itemView.findViewById(R.id.votos_txt);
            holder.share = (ImageView) itemView.findViewById(R.id.share);

        }

        @Override
        public void bind(final Participante participante, int position) {

            // Kept on the holder for reference; the listeners below capture the parameter
            // directly.
            holder.participante = participante;

            // A non-null, non-empty avatar name loads from the avatars folder; otherwise a bundled
            // avatar is picked by gender, where only the value "m" gives the male picture and any
            // other value the female one.
            if(participante.getUser().getProfile().getAvatar() != null && !participante.getUser().getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(baseUrl + "/avatars/" +participante.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into((ImageView) holder.avatar);
            }else{
                if (participante.getUser().getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male)
                            .into((ImageView) holder.avatar);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female)
                            .into((ImageView) holder.avatar);
                }
            }

            // Both the avatar and the name open the author's profile with the author's user id
            // under user_id.
            holder.avatar.setOnClickListener((v)->{
                Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
                intent.putExtra("user_id", participante.getUser().getId());
                startActivity(intent);
            });

            holder.name.setText(participante.getUser().getFullname());
            holder.name.setTag(participante);
            holder.name.setOnClickListener((v)->{
                Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
                intent.putExtra("user_id", participante.getUser().getId());
                startActivity(intent);
            });

            holder.created.setText(Utils.timeAgo(participante.getCreated()));

            // Only unverified entries show accept and reject; verified ones hide both buttons, so
            // a listener left from an earlier binding cannot be reached.
            if(participante.isVerified()){
                holder.rejectBtn.setVisibility(View.GONE);
                holder.acceptBtn.setVisibility(View.GONE);
            }else{
                holder.rejectBtn.setVisibility(View.VISIBLE);
                holder.acceptBtn.setVisibility(View.VISIBLE);
                holder.rejectBtn.setOnClickListener((v)->{confirmRejectParticipation(participante);});
                holder.acceptBtn.setOnClickListener((v)->{confirmAcceptParticipation(participante);});
            }

            // Hide all media areas first; the branches below turn on one at most, so a recycled
            // card never keeps an earlier entry's media.
            holder.imageWrapper.setVisibility(View.GONE);
            holder.sliderWrapper.setVisibility(View.GONE);
            holder.youtube_play.setVisibility(View.GONE);

            // Images win over videos: exactly one image shows a single picture, two or more show a
            // paged slider with dots, and only with no images is the first video entry shown as a
            // thumbnail with a play overlay. With neither, the card has no media.
            if(participante.getImages().size() == 1){

                holder.imageWrapper.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(baseUrl + "/photos/" + participante.getImages().get(0))
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.image);

            } else if(participante.getImages().size() > 1){

                holder.sliderWrapper.setVisibility(View.VISIBLE);
                // A new pager adapter per bind ties the slider to this entry's image list; its
                // pages handle their own taps.
                CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getActivity(), participante.getImages());
                holder.sliderViewPager.setAdapter(mCustomPagerAdapter);
                holder.dots_indicator.setViewPager(holder.sliderViewPager);

            } else if(participante.getVideos().size() > 0){

                holder.imageWrapper.setVisibility(View.VISIBLE);
                holder.youtube_play.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(baseUrl +"/photos/" +participante.getVideos().get(0))
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.image);

            }

            // With videos present a tap goes to openYoutubeLink; otherwise a single image opens in
            // a full-screen viewer at its only photo. Other cases do nothing here, since
            // multi-image cards take taps on their slider pages.
            holder.image.setOnClickListener((v)->{

                if(participante.getVideos().size() > 0){
                    openYoutubeLink(participante.getVideos().get(1));
                }else if(participante.getImages().size() == 1){
                    String[] imgs = {baseUrl + "/photos/" + participante.getImages().get(0)};
                    new ImageViewer.Builder<>(activity, imgs)
                            .setStartPosition(0)
                            .show();
                }

            });

            // Shares a text link built from the contest id and this entry's id, with the author's
            // full name as subject, through the system chooser.
            holder.share.setOnClickListener((v)->{

                String link = "https://contest-share.example/concursos/" +unomas.concurso.getId() +"/" +participante.getId();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, participante.getUser().getFullname());
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));

            });

            // The count is the number of voter ids stored on the entry; tapping it fetches the
            // voter details from the server.
            holder.votos_txt.setText(String.valueOf(participante.getVotes().size()));
            holder.votos_txt.setOnClickListener((v)->showVotos(participante));
            holder.votar.setOnClickListener((v)-> votar(participante));

            // Reset to white on each bind, then turn red if the signed-in user's id is among the
            // voter ids. For votes [a, b] and user b, the icon ends red; for user c it stays
            // white.
            holder.votar.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            for(String user_id:participante.getVotes()){
                if(usuario.getId().equals(user_id)){
                    holder.votar.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                }
            }

        }

    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts again from the first page through requestRefresh, which sets skip to 0 and replaces
     * mItemList. Successful vote, accept and reject replies call this.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the participants array into Participante objects. Each element's top-level values are
     * first flattened to strings, so the nested images, videos and votes arrays and the user
     * object are read back by parsing that text again. An element that throws JSONException is
     * logged and left out while the others are still returned, so the result can be shorter than
     * the input.
     */
    private List<Participante> fillList(JSONArray response) {

        List<Participante> list = new ArrayList<Participante>();


        for (int i = 0; i < response.length(); i++) {
            try {

                JSONObject list_json = response.getJSONObject(i);
                Iterator<String> list_keys= list_json.keys();
                Map<String, String> list_item = new HashMap<>();
                while (list_keys.hasNext()) {
                    String keyValue = list_keys.next();
                    list_item.put(keyValue, list_json.getString(keyValue));
                }

                Participante item = new Participante();
                item.setId(list_item.get("id"));
                item.setCreated(list_item.get("created"));
                // parseBoolean is true only for the text "true" in any case; a missing key gives
                // null from the map, which parses as false.
                item.setVerified(Boolean.parseBoolean(list_item.get("is_verified")));
                item.setVoted(Boolean.parseBoolean(list_item.get("voted")));

                List<String> images = new ArrayList<>();
                JSONArray imgs = new JSONArray(list_item.get("images"));
                for (int v = 0; v < imgs.length(); v++) {
                    images.add(imgs.getString(v));
                }
                item.setImages(images);

                List<String> videos = new ArrayList<>();
                JSONArray vids = new JSONArray(list_item.get("videos"));
                for (int v = 0; v < vids.length(); v++) {
                    videos.add(vids.getString(v));
                }
                item.setVideos(videos);

                List<String> votes = new ArrayList<>();
                JSONArray vts = new JSONArray(list_item.get("votes"));
                for (int v = 0; v < vts.length(); v++) {
                    votes.add(vts.getString(v));
                }
                item.setVotes(votes);

                // Only id, names, gender and avatar are taken from the nested user; other keys are
                // ignored.
                JSONObject user_json = new JSONObject(list_item.get("user"));
                Iterator<String> user_keys= user_json.keys();
                Map<String, String> user_item = new HashMap<>();
                while (user_keys.hasNext()) {
                    String keyValue = user_keys.next();
                    user_item.put(keyValue, user_json.getString(keyValue));
                }

                User user = new User();
                user.setId(user_item.get("id"));
                user.setFirstName(user_item.get("first_name"));
                user.setLastName(user_item.get("last_name"));
                user.getProfile().setGender(user_item.get("gender"));
                user.getProfile().setAvatar(user_item.get("avatar"));

                item.setUser(user);

                list.add(item);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Pager for an entry with several images, one page per photo name, each loaded from baseUrl
     * plus "/photos/". The page view itself is the key object, so isViewFromObject compares by
     * identity and destroyItem removes that same view.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        class ViewHolder{
            ImageView image;
        }

        private List<String> itemList;
        private Context mContext;

        public CustomPagerAdapter(Context context, List<String> items) {
            mContext = context;
            itemList = items;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ViewHolder holder = new ViewHolder();

            // Inflated without attaching; the page is added to the container by hand below.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_photo, container, false);
            holder.image = (ImageView) layout.findViewById(R.id.photo);
            String url = baseUrl + "/photos/" + itemList.get(position);

            Picasso.get()
                    .load(url)
                    .into(holder.image);

            // Any page tap opens the gallery with all photo names joined by commas and the first
            // photo as main, whichever page was tapped. For [a.jpg, b.jpg] the builder holds
            // "a.jpg,b.jpg," and the substring drops the last comma to give "a.jpg,b.jpg".
            holder.image.setOnClickListener((v)->{
                Intent intent = new Intent(activity.getApplicationContext(), SliderActivity.class);
                intent.putExtra("type", "gallery");
                StringBuilder sb = new StringBuilder();
                for (String s : itemList){
                    sb.append(s).append(",");
                }
                // The list here has at least two names, since bind builds this adapter only for
                // more than one image, so the builder always ends with a comma to drop.
                String pics=sb.substring(0,sb.length()-1);
                intent.putExtra("pics", new StringBuilder(pics).toString());
                intent.putExtra("main", itemList.get(0));
                startActivity(intent);
            });

            // PagerAdapter expects instantiateItem to add the page to the container itself; the
            // returned view then serves as the key.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The photo name doubles as the page title.
            return itemList.get(position);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Tries the YouTube app through its vnd.youtube scheme first and falls back to the watch URL
     * when no activity handles it; the same value serves as the video id in both URIs.
     */
    private void openYoutubeLink(String videoUrl){
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoUrl));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoUrl));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    /**
     * Asks for a reason before rejecting. Auto-dismiss is off, so pressing reject keeps the dialog
     * open: an empty reason only shows a hint toast, and a real one starts the request, whose OK
     * reply closes the dialog.
     */
    private void confirmRejectParticipation(Participante participante){

        rejectDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.reject_participation))
                .content(R.string.input_motivo)
                .autoDismiss(false)
                .negativeText(R.string.cancel)
                .positiveText(R.string.reject)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.motivo, R.string.empty, (dialog, input) -> {
                    // A reason made only of spaces counts as empty.
                    if (!input.toString().trim().isEmpty()) {
                        rejectParticipation(participante, input.toString().trim());
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_motivo), Toast.LENGTH_SHORT).show();
                    }
                }).show();

    }

    /**
     * Posts token, participante_id and the trimmed reason as motivo to the reject endpoint, with a
     * blocking progress dialog up until a reply or error arrives.
     */
    private void rejectParticipation(Participante participante, String input){

        showProgress(getResources().getString(R.string.rejecting));

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host +"concursos/" +unomas.concurso.getId() +"/participants/reject";
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

            // Closed first so the progress dialog goes away on every outcome, including a reply
            // that fails to parse.
            progressDialog.dismiss();

                try {

                    // Top-level values are flattened to strings; status "OK" means success and
                    // anything else shows the server's error text. Calling equals on the literal
                    // also handles a missing status key.
                    JSONObject _response = new JSONObject(response);
                    Iterator<String> _keys = _response.keys();
                    Map<String, String> __response = new HashMap<>();

                    while (_keys.hasNext()) {
                        String key = _keys.next();
                        __response.put(key, _response.getString(key));
                    }

                    if ("OK".equals(__response.get("status"))) {

                        // On success the reason dialog closes and the list reloads from the first
                        // page so the entry's new state shows.
                        rejectDialog.dismiss();
                        Toast.makeText(activity.getApplicationContext(),  activity.getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                        reload();

                    } else {
                        Toast.makeText(activity.getApplicationContext(), __response.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(),  activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

        }, error -> {
            progressDialog.dismiss();
            // When the fragment is no longer attached no toast is shown; the progress dialog is
            // still dismissed above.
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("participante_id", participante.getId());
                params.put("motivo", input);
                // Only the parameter names are logged, not the token or the values.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Zero retries and no backoff, so Volley never sends the post a second time.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Plain confirm dialog; only the positive button starts the accept request.
     */
    private void confirmAcceptParticipation(Participante participante){

        acceptDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.accept_participation))
                .content(R.string.confirm_participation)
                .negativeText(R.string.cancel)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> acceptParticipation(participante)).show();

    }

    /**
     * Same flow as rejectParticipation without a reason: posts token and participante_id, and on
     * status OK closes the confirm dialog, shows a toast and reloads the list.
     */
    private void acceptParticipation(Participante participante){

        showProgress(getResources().getString(R.string.accepting));

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host +"concursos/" +unomas.concurso.getId() +"/participants/accept";
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

            progressDialog.dismiss();

                try {

                    JSONObject _response = new JSONObject(response);
                    Iterator<String> _keys = _response.keys();
                    Map<String, String> __response = new HashMap<>();

                    while (_keys.hasNext()) {
                        String key = _keys.next();
                        __response.put(key, _response.getString(key));
                    }

                    if ("OK".equals(__response.get("status"))) {

                        acceptDialog.dismiss();
                        Toast.makeText(activity.getApplicationContext(),  activity.getString(R.string.accepted), Toast.LENGTH_SHORT).show();
                        reload();

                    } else {
                        Toast.makeText(activity.getApplicationContext(), __response.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(),  activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("participante_id", participante.getId());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Builds and shows a new indeterminate dialog that neither back presses nor outside taps can
     * close, so only the request callbacks end it.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Fetches the voters of one entry and shows them in a dialog. No progress dialog is used, and
     * both callbacks return early or skip the toast when the fragment is detached.
     */
    public void showVotos(Participante participante){

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host +"concursos/" +unomas.concurso.getId() +"/participants/votes";
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (getActivity() == null) return;

            try {

                JSONObject _response = new JSONObject(response);
                Iterator<String> _keys = _response.keys();
                Map<String, String> __response = new HashMap<>();

                while (_keys.hasNext()) {
                    String key = _keys.next();
                    __response.put(key, _response.getString(key));
                }

                if ("OK".equals(__response.get("status"))) {

                    // After flattening, votes arrives as JSON text and is parsed again. Unlike
                    // fillList, one bad element raises JSONException for the whole reply, so no
                    // dialog opens and the connection-error toast shows.
                    JSONArray votantes = new JSONArray(__response.get("votes"));

                    List<User> votantesList = new ArrayList<>();

                    for (int i = 0; i < votantes.length(); i++) {

                        JSONObject item_json = votantes.getJSONObject(i);
                        Iterator<String> item_keys= item_json.keys();
                        Map<String, String> item = new HashMap<>();
                        while (item_keys.hasNext()) {
                            String keyValue = item_keys.next();
                            item.put(keyValue, item_json.getString(keyValue));
                        }

                        User user = new User();
                        user.setId(item.get("id"));
                        user.setFirstName(item.get("first_name"));
                        user.setLastName(item.get("last_name"));
                        user.getProfile().setAvatar(item.get("avatar"));
                        user.getProfile().setGender(item.get("gender"));

                        votantesList.add(user);

                    }

                    showVotersBox(votantesList);

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), __response.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> { if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show(); }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("participante_id", participante.getId());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * The dialog is built before it is shown so the list inside its custom view can be found and
     * given its adapter.
     */
    private void showVotersBox(List<User> voters){

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.voters))
                .customView(R.layout.content_simple_list, true)
                .negativeText(R.string.close)
                .build();
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        listView.setAdapter(new VotersListAdapter(activity, voters));
        dialog.show();

    }

    /**
     * List adapter over the voters; each row shows a name and an avatar picked with the same rule
     * as the cards, but with black placeholder and error icons.
     */
    private class VotersListAdapter extends BaseAdapter {

        class ViewHolder {
            User user;
            TextView name;
            CircularImageView avatar;
        }

        private List<User> listData;
        private LayoutInflater layoutInflater;

        private VotersListAdapter(Context contex, List<User> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(contex);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered; its view lookups are cached
            // in the tag and reused after that.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.user = listData.get(position);
            holder.name.setText(listData.get(position).getFullname());

            if(listData.get(position).getProfile().getAvatar() != null && !listData.get(position).getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(baseUrl + "/avatars/" + listData.get(position).getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into((ImageView) holder.avatar);
            }else{
                if (listData.get(position).getProfile().getGender().equals("m")){
                    Picasso.get().load(R.mipmap.avatar_male).into((ImageView) holder.avatar);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female).into((ImageView) holder.avatar);
                }
            }

            return convertView;
        }

    }

    /**
     * Posts a vote for the entry and reloads the whole list on OK, so the count and the red icon
     * come from the server's new data; nothing is changed locally.
     */
    private void votar(Participante participante){

        showProgress(getResources().getString(R.string.saving));

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host +"concursos/" +unomas.concurso.getId() +"/vote";

        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

            // Dismissed before the attachment check so the progress dialog never stays open after
            // the fragment detaches.
            progressDialog.dismiss();
            if (getActivity() == null) return;

            try {

                JSONObject _response = new JSONObject(response);
                Iterator<String> _keys = _response.keys();
                Map<String, String> __response = new HashMap<>();

                while (_keys.hasNext()) {
                    String key = _keys.next();
                    __response.put(key, _response.getString(key));
                }

                if ("OK".equals(__response.get("status"))) {

                    reload();

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), __response.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("participante_id", participante.getId());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Runs the paging requests for the base class: requestRefresh replaces the list from offset 0
     * and requestMore appends the next page. Both add limit to skip only on an OK reply, and both
     * tell the base class whether another page may exist.
     */
    private class ItemInteractionListener extends RecyclerFragment<Participante>.InteractionListener {

        @Override
        public void requestRefresh() {

            // Reset before the request is queued; Volley calls getParams when it builds the body,
            // so this request goes out with skip 0.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            // Refresh and load-more post to the same endpoint and differ only in the skip they
            // send.
            String url = host +"concursos/" +unomas.concurso.getId() +"/participants";
            Log.e("URL", url);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;

                try {

                    JSONObject _response = new JSONObject(response);
                    Iterator<String> _keys = _response.keys();
                    Map<String, String> __response = new HashMap<>();

                    while (_keys.hasNext()) {
                        String key = _keys.next();
                        __response.put(key, _response.getString(key));
                    }

                    if ("OK".equals(__response.get("status"))) {

                        // After an OK first page skip becomes 20, which the next requestMore
                        // sends.
                        skip += limit;
                        JSONArray response_array = new JSONArray(__response.get("participants"));

                        List<Participante> list = fillList(response_array);

                        // Clear then add in place so the adapter keeps the same list.
                        mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // The test uses the raw array length, before fillList drops any bad
                        // element. A reply of 7 calls requestComplete; a full 20 calls the base
                        // class's requestMore so another page can load.
                        if(response_array.length() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }

                    } else {
                        // A non-OK status reports failure to the base class, as does a
                        // JSONException in the catch below.
                        super.requestFailure();
                        Toast.makeText(getActivity(), __response.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // The type value comes from the application object at send time.
                    params.put("type", unomas._type);
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };

            // Default timeout with zero retries, so a page request is sent once.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);

        }

        /**
         * Loads the page at the current skip and appends it; unlike refresh it leaves skip as it
         * is before sending.
         */
        @Override
        public void requestMore() {

            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host +"concursos/" +unomas.concurso.getId() +"/participants";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;

                try {

                    JSONObject _response = new JSONObject(response);
                    Iterator<String> _keys = _response.keys();
                    Map<String, String> __response = new HashMap<>();

                    while (_keys.hasNext()) {
                        String key = _keys.next();
                        __response.put(key, _response.getString(key));
                    }

                    if ("OK".equals(__response.get("status"))) {

                        // For the second page skip goes from 20 to 40 once the reply is OK.
                        skip += limit;

                        JSONArray response_array = new JSONArray(__response.get("participants"));

                        List<Participante> list = fillList(response_array);

                        // Appended to the same list, so earlier pages stay in place.
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        if(response_array.length() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }

                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), __response.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(),  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", unomas._type);
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            DefaultRetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);

        }

    }

}
