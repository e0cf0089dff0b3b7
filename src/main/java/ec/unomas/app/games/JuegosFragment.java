/*
 * Shows a pageable list of game cards loaded from the backend with form-encoded POST requests, on
 * top of the list, refresh and paging machinery of RecyclerFragment. onCreate reads the session's
 * user id and auth token and the API and s3 base strings, and onViewCreated hands mItemList to the
 * adapter. ItemInteractionListener runs the network paths: requestRefresh resets skip and replaces
 * the list, while requestMore appends to it. Both parse the reply through string maps, advance
 * skip by limit on an OK status, and build Game objects with fillList. ItemViewHolder renders each
 * card and opens a game screen chosen by the game's exact name.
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
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Game;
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

public class JuegosFragment extends RecyclerFragment<Game> {
    /**
     * Handed to the adapter in onViewCreated and then changed in place by both request paths, each
     * change followed by notifyDataSetChanged on the header adapter.
     */
    private List<Game> mItemList = new ArrayList<>();

    private UNOMAS unomas;
    private HelperUtil util;
    private String host;
    private String s3;
    private FragmentManager fm;

    public static RetosFragment newInstance() {
        return new RetosFragment();
    }

    /**
     * limit is the page size sent with every request; skip is the offset of the next page. It
     * grows by limit on each OK reply, whatever the number of games that actually came back.
     */
    private int limit = 20;
    private int skip = 0;

    /**
     * Filled in onCreate from the stored session; its auth token goes out as the "token" parameter
     * of each request.
     */
    private User usuario = new User();
    SessionManager session;

    public JuegosFragment() {

    }

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Casting the host Activity's Application to UNOMAS requires the fragment to run inside
        // that application class.
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        util = new HelperUtil(getActivity());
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // From here on, the adapter draws the entries that the request callbacks put into
        // mItemList.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The anonymous subclass's instance initializer maps the Game class to ItemViewHolder, so
        // each Game entry in the list is bound by that holder.
        return new RecyclerListAdapter() {
            {
                addViewType(Game.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Game> {
        /**
         * Field initializers run after the super constructor, so itemView is already the inflated
         * card when these lookups happen.
         */
        private final TextView _title = itemView.findViewById(R.id.header_text);
        private final TextView _description = itemView.findViewById(R.id.description);
        private final ImageView _image = itemView.findViewById(R.id.image);

        ItemViewHolder(ViewGroup parent) {
            // Inflating with attach set to false leaves attaching the card to the RecyclerView
            // itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_juegos, parent, false));
        }

        @Override
        public void bind(@NonNull final Game item, int position) {
            _title.setText(item.getName());
            // Names are compared exactly and case-sensitively: "1+ GAME" opens BingoActivity,
            // "+BINGO" opens MasBingoActivity, and a tap on any other game does nothing. The image
            // listener below repeats the same choice.
            _title.setOnClickListener(view -> {
                if (item.getName().equals("1+ GAME")) {
                    startActivity(new Intent(getActivity().getApplicationContext(), BingoActivity.class));
                } else if (item.getName().equals("+BINGO")) {
                    startActivity(new Intent(getActivity().getApplicationContext(), MasBingoActivity.class));
                }
            });

            String description = item.getDescription();
            // Long descriptions are cut to 240 characters plus "...", so a 300-character text
            // shows as 243 characters.
            int max = 240;
            if (description.length() > max) {
                description = description.substring(0, max) + "...";
            }
            _description.setText(description);
            // An empty portada loads the local placeholder; otherwise the image comes from the s3
            // base plus "/images/" and the file name, and the placeholder also stands in if that
            // load fails.
            if (!item.getPortada().equals("")) {
                Glide.with(getContext())
                        .load(s3 + "/images/" + item.getPortada())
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

            _image.setOnClickListener(view -> {
                if (item.getName().equals("1+ GAME")) {
                    startActivity(new Intent(getActivity().getApplicationContext(), BingoActivity.class));
                } else if (item.getName().equals("+BINGO")) {
                    startActivity(new Intent(getActivity().getApplicationContext(), MasBingoActivity.class));
                }
            });

        }
    }

    public void reload() {
        // Builds a new listener instead of reusing the one from createInteraction; it still works
        // through the fragment's shared skip, limit and mItemList fields.
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting before the request is queued makes the first page go out with skip=0,
            // because Volley calls getParams only when it builds the body.
            skip = 0;

            String mURL = host + "games/juegos";
            Log.e("URL", mURL);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, mURL, response -> {
                // The reply can arrive after the fragment has been detached; returning early keeps
                // getActivity, getResources and the Toasts from running without a host.
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Map<String, Object> responseMap = new HashMap<String, Object>();

                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // getString turns every value into text, including the nested "games"
                        // array, which is parsed again from its JSON text a few lines below.
                        Object value = json.getString(key);
                        responseMap.put(key, value);
                    }

                    String resStatus = (String) responseMap.get("status");
                    // A missing status yields null, which fails this check and takes the failure
                    // branch like any non-OK value.
                    if ("OK".equals(resStatus)) {
                        skip += limit;
                        JSONArray games = new JSONArray((String) responseMap.get("games"));

                        List<Game> more_games = fillList(games);

                        // Clearing before adding replaces the whole list, so a refresh never keeps
                        // entries from earlier pages.
                        mItemList.clear();
                        mItemList.addAll(more_games);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Example with limit 20: the first page returns 20 games, skip becomes 20,
                        // and the base listener's requestMore is called; a later page of 7 games
                        // moves skip to 40 and ends paging with requestComplete.
                        if (games.length() < limit) {
                            // Inside the lambda, super refers to the listener's superclass, so
                            // this calls the base InteractionListener methods and not the
                            // overrides in this class.
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), (CharSequence) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e){
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
                }
            }, error -> super.requestFailure()){
                // Anonymous override of StringRequest.getParams, which supplies the form body of
                // the POST.
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };

            // Default timeout, zero retries and no backoff: a failed POST is not resent, which
            // keeps skip from being applied twice.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(request);
        }

        @Override
        public void requestMore() {

            String mURL = host + "games/juegos";
            Log.e("URL", mURL);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // Same parsing as requestRefresh; the difference is that new games are appended after
            // the ones already shown and the list is not cleared.
            StringRequest request = new StringRequest(Request.Method.POST, mURL, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Map<String, Object> responseMap = new HashMap<String, Object>();

                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = json.getString(key);
                        responseMap.put(key, value);
                    }

                    String resStatus = (String) responseMap.get("status");
                    if ("OK".equals(resStatus)) {
                        // skip is advanced only here, after an OK reply, so a failed page sends
                        // the same offset again on the next request.
                        skip += limit;
                        JSONArray games = new JSONArray((String) responseMap.get("games"));

                        List<Game> more_games = fillList(games);

                        mItemList.addAll(more_games);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (games.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), (CharSequence) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e){
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
                }
            }, error -> super.requestFailure()){
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            // Uses the same no-retry policy as the refresh request.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));

            queue.add(request);
        }
    }

    public void showProgress(String msg) {
        // Each call builds a new dialog and keeps it in progressDialog. It cannot be dismissed
        // with Back or by touching outside, so it stays on screen until code dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // The transparent window background lets only the content of the ProgressDialog style
        // show.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds Game objects from each array element, reading every field as a string. An element
     * that raises a JSON error is skipped and the rest are still parsed. A missing key leaves that
     * field null.
     */
    private List<Game> fillList(JSONArray array) {
        List<Game> games = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject data = array.getJSONObject(i);
                Iterator<String> iter = data.keys();
                Map<String, Object> valuesMap = new HashMap<String, Object>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = data.getString(key);
                    valuesMap.put(key, value);
                }
                // Only the six listed keys are used; any other keys read into valuesMap are
                // ignored.
                Game game = new Game();
                game.setId((String) valuesMap.get("id"));
                game.setType((String) valuesMap.get("type"));
                game.setPortada((String) valuesMap.get("portada"));
                game.setName((String) valuesMap.get("name"));
                game.setEstado((String) valuesMap.get("estado"));
                game.setDescription((String) valuesMap.get("description"));
                games.add(game);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return games;
    }

}
