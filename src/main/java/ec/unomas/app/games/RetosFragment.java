/*
 * Shows a paged, pull-to-refresh list of game cards, loaded by POST from the "games/reto" path of
 * the api_url host with the session user's auth token. ItemInteractionListener fetches the pages:
 * requestRefresh resets skip and replaces mItemList, and requestMore appends to it. On an "OK"
 * status both advance skip by limit and then tell the base class whether more pages remain.
 * fillList turns each JSON entry into a Game with its Business, and ItemViewHolder binds one Game
 * to a card whose views open GameActivity, load the business or share a link. onCreate must run
 * before any request or bind, because it sets host, s3, util and the user token they read.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Game;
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

public class RetosFragment extends RecyclerFragment<Game> {

    /**
     * Base URL from the api_url resource; "games/reto" is appended with no separator, so the
     * resource value must end with one.
     */
    private String host;
    /**
     * Base for image URLs; "/companies/" plus a logo name or "/photos/" plus a cover name is
     * appended to it when a card is bound.
     */
    private String s3;
    private HelperUtil util;
    private FragmentManager fm;
    private UNOMAS unomas;

    SessionManager session;
    private ProgressDialog progressDialog;

    /**
     * Backing list for the cards, shared by both request paths: a refresh clears and refills it,
     * requestMore appends to it, and each then notifies the header adapter.
     */
    private List<Game> mItemList = new ArrayList<>();

    /**
     * Page size, sent as "limit" and compared with each page's length to decide whether another
     * page may exist.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is reset to 0 on refresh and grows by limit after each OK page, so
     * successive requests send 0, 20, 40 and so on.
     */
    private int skip = 0;

    /**
     * Only the id and auth token from the session are copied into this user, in onCreate.
     */
    private User usuario = new User();

    public RetosFragment() {
        // Requires empty public constructor
    }

    public static RetosFragment newInstance() {
        RetosFragment fragment = new RetosFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        unomas = (UNOMAS)getActivity().getApplication();

        session = new SessionManager(getContext());
        // Session details are read once here, so a token that changes later is not picked up until
        // the fragment is created again.
        HashMap<String, String> user_s = session.getUserDetails();

        usuario.setId(user_s.get("_id"));
        usuario.setAuthToken(user_s.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        util = new HelperUtil(getActivity());
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Gives mItemList to the adapter; later changes to the list reach the screen only through
        // the notifyDataSetChanged calls made after each page.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces how the pull-to-refresh gesture maps finger travel to indicator distance.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        // The anonymous subclass registers its view type in an instance initializer, so every Game
        // item in the list is shown by an ItemViewHolder built from card_games.
        return new RecyclerListAdapter() {
            {
                // Polymorphic view types
                addViewType(Game.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @NonNull
    @Override
    protected InteractionListener createInteraction() {
        // The base fragment drives loading through this listener, which holds the paging requests
        // below.
        return new ItemInteractionListener();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Game> {

        /**
         * Field initializers run after the super constructor call, so itemView is already the
         * inflated card when these lookups run.
         */
        private final CircularImageView _picture = (CircularImageView) itemView.findViewById(R.id.picture);
        private final TextView _name = (TextView) itemView.findViewById(R.id.name);
        private final TextView _created = (TextView) itemView.findViewById(R.id.created);
        private final TextView _title = (TextView) itemView.findViewById(R.id.header_text);
        private final TextView _description = (TextView) itemView.findViewById(R.id.description);
        private final TextView _price = (TextView) itemView.findViewById(R.id.price);
        private final ImageView _image = (ImageView) itemView.findViewById(R.id.image);
        private final TextView _players_txt = (TextView) itemView.findViewById(R.id.players_txt);
        private final ImageView _share = (ImageView) itemView.findViewById(R.id.share);

        ItemViewHolder(ViewGroup parent) {
            // Inflated with attachToRoot false because the RecyclerView attaches the card itself.
            super( LayoutInflater.from(getActivity()).inflate(R.layout.card_games, parent, false) );
        }

        @Override
        public void bind(@NonNull final Game game, int position) {

            // Loads the business logo from s3 + "/companies/" + logo name, with a timelapse icon
            // while loading and an account icon if the load fails.
            Picasso.get().load(s3+"/companies/"+game.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_account_circle_black_36dp)
                    .into(_picture);

            _picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the logo hands the business id to util.loadBusiness.
                    util.loadBusiness(game.getBusiness().getId());
                }
            });

            _name.setText(game.getBusiness().getName());

            // The expiry time, not a creation time, is formatted by Utils.timeAgo and shown in the
            // view with id created.
            _created.setText(Utils.timeAgo(game.getExpiredAt()));

            _title.setText(game.getName());
            _title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The title and the cover image both open GameActivity and pass the game's id
                    // under the extra key "game_id".
                    Intent gameshow = new Intent(getActivity().getApplicationContext(), GameActivity.class);
                    gameshow.putExtra("game_id", game.getId());
                    startActivity(gameshow);
                }
            });

            final String description = game.getDescription();

            // Long descriptions are cut to 240 characters and "..." is added, so a 300-character
            // text is shown as 243 characters; text of 240 or fewer characters is shown whole.
            final String desc = description.length() > 240 ? description.substring(0, 240) + "..." : description;

            _description.setText(desc);

            // The price badge is shown only for a positive price. It is formatted with grouping
            // and two decimals in the default locale, so 1234.5 becomes "$ 1,234.50 USD"; a zero
            // price hides the badge.
            if(game.getPrice() > 0){
                _price.setText("$ "+ String.format("%,.2f", game.getPrice()) +" USD");
                _price.setBackgroundColor(Color.parseColor("#3A6CA9"));
                _price.setVisibility(View.VISIBLE);
            } else {
                _price.setVisibility(View.GONE);
            }

            // A non-empty cover name is loaded from s3 + "/photos/" and center-cropped. Otherwise
            // the local placeholder drawable is shown, so a recycled card never keeps another
            // game's image.
            if(!game.getPortada().equals("")) {
                Glide.with(getContext())
                        .load(s3 + "/photos/" + game.getPortada())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(_image);
            } else {
                Glide.with(getContext())
                        .load(R.drawable.placeholder)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .into(_image);
            }

            _image.setOnClickListener(v -> {
                Intent gameshow = new Intent(getActivity().getApplicationContext(), GameActivity.class);
                gameshow.putExtra("game_id", game.getId());
                startActivity(gameshow);
            });

            _players_txt.setText(String.valueOf(game.getPlayers()));

            _share.setOnClickListener(v -> {
                // The shared text is a fixed base address followed by the game id, with the game
                // name as the subject.
                String shareText = "https://games.example/"+game.getId();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, game.getName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                String title = getResources().getString(R.string.share_via);
                // Create and start the chooser
                Intent chooser = Intent.createChooser(sendIntent, title);
                startActivity(chooser);
            });
        }
    }

    public void reload(){
        // Uses a fresh listener instance; it works on the same fragment fields (skip, mItemList),
        // so it acts like a pull-to-refresh.
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends RecyclerFragment<Game>.InteractionListener {

        @Override
        public void requestRefresh() {
            // skip is reset before the request is built. Volley calls getParams when it sends the
            // request, so this first page goes out with skip 0.
            skip = 0;

            String url = host+"games/reto";
            Log.e("URL", url);

            // Nothing cancels an earlier request still in flight.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()

                    {
                        @Override
                        public void onResponse(String response) {
                            // Returns when the fragment is detached, since the list update and the
                            // Toasts below need a host activity.
                            if (getActivity() == null) return;

                            try {
                                JSONObject json = new JSONObject(response);

                                // Every top-level value is turned into a string, so "games"
                                // arrives as JSON text and is parsed again below. A response
                                // without "status" is handled as a failure.
                                Iterator<?> keys = json.keys();

                                Map<String,String> map = new HashMap<>();

                                while (keys.hasNext() ) {
                                    String key = (String) keys.next();
                                    String value = json.getString(key);
                                    map.put(key, value);
                                }

                                // Any status other than "OK", or a missing status, goes to the
                                // failure branch.
                                if("OK".equals(map.get("status"))) {

                                    skip += limit;

                                    // "games" was stored as a string by the loop above, so it is
                                    // parsed again into an array here.
                                    JSONArray jsonarr = new JSONArray(map.get("games"));
                                    List<Game> fill = fillList(jsonarr);
                                    // Clearing before adding makes a refresh replace the list
                                    // instead of growing it.
                                    mItemList.clear();
                                    mItemList.addAll(fill);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // A short page ends paging: with limit 20, a 7-item page calls
                                    // requestComplete and a 20-item page calls requestMore. If the
                                    // last page holds exactly 20 items, one more request returns 0
                                    // items and then completes.
                                    if(jsonarr.length() < limit) {
                                        // The super. calls run the base class's methods, not this
                                        // class's overrides, so they only report the paging state
                                        // and send no request here.
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    // Shows the server's "error" field as the message; when that
                                    // field is absent the value passed is null.
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            }catch (JSONException e) {

                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText( getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // The failure is reported first. The Toast sits in a try because
                            // getResources throws when the fragment is no longer attached.
                            ItemInteractionListener.super.requestFailure();

                            try {
                                Toast.makeText( getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();

                            } catch (Exception e) {}
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    // Form fields for the POST: the session token plus the current limit and skip.
                    // Only limit and skip are logged.
                    Map<String, String>  params = new HashMap<>();

                    params.put( "token", usuario.getAuthToken() );
                    params.put( "limit", String.valueOf(limit) );
                    params.put( "skip", String.valueOf(skip) );

                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);

                    return params;
                }
            };

            // Default timeout and zero retries: each page is sent exactly once, so a POST is never
            // repeated and skip cannot be advanced twice for one page.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            requestQueue.add(postRequest);
        }

        @Override
        public void requestMore() {

            // Same endpoint as requestRefresh, but skip is not reset, so the current offset
            // fetches the next page.
            String url = host+"games/reto";
            Log.e("URL", url);

            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()

                    {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;

                            try {
                                JSONObject json = new JSONObject(response);

                                Iterator<?> keys = json.keys();

                                Map<String,String> map = new HashMap<>();

                                while (keys.hasNext() ) {
                                    String key = (String) keys.next();
                                    String value = json.getString(key);
                                    map.put(key, value);
                                }

                                if("OK".equals(map.get("status"))) {

                                    // Advances the offset so that the following requestMore asks
                                    // for the page after this one, for example from skip 20 to 40.
                                    skip += limit;

                                    JSONArray jsonarr = new JSONArray(map.get("games"));
                                    List<Game> fill = fillList(jsonarr);
                                    // Appends to the loaded items instead of replacing them.
                                    mItemList.addAll(fill);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // Same rule as in requestRefresh: a page shorter than limit
                                    // marks the list as complete.
                                    if(jsonarr.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText( getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();                                }

                            }catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText( getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();

                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ItemInteractionListener.super.requestFailure();
                            try {
                                Toast.makeText( getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                            } catch (Exception e) {}
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();

                    params.put( "token", usuario.getAuthToken() );
                    params.put( "limit", String.valueOf(limit) );
                    params.put( "skip", String.valueOf(skip) );

                    return params;
                }
            };

            // Same single-attempt policy as in requestRefresh, so a page request is never resent.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            requestQueue.add(postRequest);
        }
    }

    public void showProgress(String message) {
        // Builds a new dialog on each call and keeps only the latest one in progressDialog, so a
        // caller must dismiss it through that field.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);

        // A transparent window background leaves only the styled spinner and message visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither the back button nor a touch outside can close the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the "games" array into Game objects. An entry that raises a JSONException is skipped
     * and the rest are still parsed.
     */
    private List<Game> fillList(JSONArray jArr) {

        // Starts empty and gains one Game per entry that parses, so an empty array yields an empty
        // list.
        List<Game> games = new ArrayList<>();



        for (int i = 0; i < jArr.length(); i++) {
            try {
                JSONObject json = jArr.getJSONObject(i);

                Iterator<?> keys = json.keys();

                Map<String,String> map = new HashMap<>();

                while (keys.hasNext() ) {
                    String key = (String) keys.next();
                    // Every field value is stored as text, so nested objects and numbers are
                    // turned into strings and parsed again below.
                    String value = json.getString(key);
                    map.put(key, value);
                }

                Game game = new Game();
                game.setId(map.get("id"));

                Business business = new Business();
                // The nested "business" object arrives as a string and is parsed again into a
                // JSONObject; only its id, logo and name are kept.
                JSONObject business_json = new JSONObject(map.get("business"));

                Iterator<?> business_keys = business_json.keys();

                Map<String,String> business_map = new HashMap<>();

                while (business_keys.hasNext() ) {
                    String key = (String) business_keys.next();
                    String value = business_json.getString(key);
                    business_map.put(key, value);
                }

                business.setId(business_map.get("id"));
                business.setLogo(business_map.get("logo"));
                business.setName(business_map.get("name"));

                game.setBusiness(business);

                game.setType(map.get("type"));
                game.setPortada(map.get("portada"));

                game.setName(map.get("name"));

                game.setEstado(map.get("estado"));
                game.setDescription(map.get("description"));
                // Price and cost arrive as strings and are parsed as doubles.
                game.setPrice(Double.parseDouble(map.get("price")));
                game.setCost(Double.parseDouble(map.get("cost")));

                game.setExpiredAt(map.get("expired_at"));

                games.add(game);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Entries come back in the same order as in the array, minus those skipped by the catch
        // above.
        return games;
    }
}
