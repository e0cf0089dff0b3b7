/*
 * Lists video tutorials that are fetched page by page from the "help/negocios" endpoint, posting
 * the session token with limit and skip. Each response is a JSON object with a status and a
 * "videos" array, which fillList turns into VideoTutorial items held in mItemList and shown by
 * ItemViewHolder rows. A refresh resets skip and replaces the list, while loading more keeps skip
 * and appends. Tapping a row first posts the video id to "help/view", and only if that succeeds
 * does it open either FullscreenActivity or YouTube, depending on the item's tipo.
 */
package ec.unomas.app.video_tutoriales;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.User;
import ec.unomas.app.models.VideoTutorial;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.video.FullscreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessesFragment extends RecyclerFragment<VideoTutorial> {

    /**
     * The backing list for the rows, passed to the adapter in onViewCreated. A refresh clears and
     * refills this same instance instead of replacing it, and every change is followed by
     * notifyDataSetChanged.
     */
    private List<VideoTutorial> mItemList = new ArrayList<>();
    private FragmentManager fm;

    /**
     * Page size sent with each request, and the threshold that decides whether another page is
     * asked for.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 on refresh and grows by limit after each OK
     * response, so the pages ask for skip 0, 20, 40 and so on.
     */
    private int skip = 0;
    private String host;
    private User usuario = new User();
    /**
     * Base URL used to build thumbnail addresses in bind.
     */
    private String s3 = "";
    SessionManager session;

    public static BusinessesFragment newInstance() {
        return new BusinessesFragment();
    }

    /**
     * Reads the auth token and both base URLs. This must run before any request, since every
     * getParams and URL below reads these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        this.host = getString(R.string.api_url);
        this.s3 = getString(R.string.s3);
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

    /**
     * Builds one VideoTutorial per array element, reading every field with getString, so numeric
     * values arrive as text. A key that is absent leaves its field null. A JSONException ends the
     * loop and returns the items built up to that point.
     */
    private List<VideoTutorial> fillList(JSONArray videos) {
        List<VideoTutorial> list = new ArrayList<>();
        try {
            // bucle, para cada video en la respuesta
            for (int i = 0; i < videos.length(); i++) {
                JSONObject producto = videos.getJSONObject(i);
                Iterator<?> keysf = producto.keys();
                Map<String, String> map = new HashMap<>();
                while (keysf.hasNext()) {
                    String key = (String) keysf.next();
                    String value = producto.getString(key);
                    map.put(key, value);
                }
                VideoTutorial vt = new VideoTutorial();
                vt.setId(map.get("id"));
                vt.setTipo(map.get("tipo"));
                vt.setTitle(map.get("title"));
                vt.setDescription(map.get("description"));
                vt.setFilename(map.get("filename"));
                vt.setThumbnail(map.get("thumbnail"));
                vt.setDuration(map.get("duration"));
                vt.setYoutubeId(map.get("youtube_id"));

                list.add(vt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Hands the shared list to the adapter. The request callbacks later only change its
        // contents and notify.
        getOriginAdapter().setItemList(mItemList);

        getHeaderAdapter().notifyDataSetChanged();
        // Configurar el swipe del layout
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Registers ItemViewHolder as the holder for VideoTutorial items, so each row of that type
        // is inflated through its constructor.
        return new RecyclerListAdapter() {
            {
                // Configurar adaptador para crear los ViewHolder al ser necesarios
                addViewType(VideoTutorial.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a refresh through a new ItemInteractionListener instead of the one returned by
     * createInteraction, so the completion and failure calls the request makes go to that new
     * instance.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    // Listener de los eventos generados en los ViewHolders y de las peticiones de datos de RecyclerFragment
    private class ItemInteractionListener extends RecyclerFragment<VideoTutorial>.InteractionListener {
        /**
         * Fetches the first page again and replaces the whole list with it.
         */
        @Override
        public void requestRefresh() {
            // Resetting the offset here makes getParams send skip 0, because Volley reads the
            // parameters only when it builds the request body.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "help/negocios";
            Log.e("URL", url);
            // Request a string response from the provided URL.

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    (Response) -> {
                        // Skips all handling once the fragment is detached, because the Toast and
                        // resource lookups below need an activity.
                        if (getActivity() == null) return;
                        //Hacer algo con la respuesta en caso de éxito.
                        try {
                            // Flattens the top-level keys into strings, so "videos" is kept as
                            // array text and parsed again below.
                            JSONObject respuesta = new JSONObject(Response);
                            Iterator<?> keysf = respuesta.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keysf.hasNext()) {
                                String key = (String) keysf.next();
                                String value = respuesta.getString(key);
                                map.put(key, value);
                            }
                            if ("OK".equals(map.get("status"))) {
                                // si ha terminado, agregar el valor de skip para proxima consulta
                                skip += limit;

                                JSONArray list = new JSONArray(map.get("videos"));
                                List<VideoTutorial> aux = fillList(list);

                                // Clearing before adding makes a refresh replace the rows instead
                                // of appending to stale ones.
                                mItemList.clear();
                                mItemList.addAll(aux);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page marks the end: with limit 20, 12 items complete the
                                // list, while exactly 20 asks for more, even if the next page
                                // turns out to be empty. Inside this lambda super refers to the
                                // base InteractionListener, so this calls the base methods and not
                                // the overrides that send another request.
                                if (aux.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    // devolver los elementos al reciclador para presentarlos
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // The message shown is whatever the server put under "error".
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, (Error) -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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

            // No retries, so a timeout or HTTP error goes straight to the error listener and shows
            // a toast once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

        /**
         * Loads the page at the current skip and appends it to the rows already shown, without
         * resetting the offset.
         */
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "help/negocios";
            // Request a string response from the provided URL.

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    (Response) -> {
                        if (getActivity() == null) return;
                        //Hacer algo con la respuesta en caso de éxito.
                        try {
                            JSONObject respuesta = new JSONObject(Response);
                            Iterator<?> keysf = respuesta.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keysf.hasNext()) {
                                String key = (String) keysf.next();
                                String value = respuesta.getString(key);
                                map.put(key, value);
                            }
                            if ("OK".equals(map.get("status"))) {
                                // si ha terminado, agregar el valor de skip para proxima consulta
                                skip += limit;

                                JSONArray list = new JSONArray(map.get("videos"));
                                List<VideoTutorial> aux = fillList(list);
                                // Appends the new page after the existing rows. With limit 20 and
                                // skip at 20, these become items 21 to 40.
                                mItemList.addAll(aux);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (aux.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    // devolver los elementos al reciclador para presentarlos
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
                    }, (Error) -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }

    // Crear los objetos ViewHolder en base al layout escogido
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<VideoTutorial> {

        /**
         * Caches the row's views once per holder, so bind reuses them each time the row is
         * recycled.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_video_tutoriales, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.thumbnail = itemView.findViewById(R.id.thumbnail);
            holder.title = itemView.findViewById(R.id.title);
            holder.description = itemView.findViewById(R.id.description);
        }

        /**
         * The thumbnail source and tap action depend on tipo. "unomas" loads s3/videos/<thumbnail>
         * and plays the file in-app. Any other value loads s3/photos/<thumbnail>, or the bundled
         * YouTube image when the thumbnail is empty, and opens YouTube. Every branch sets a new
         * click listener, which replaces the one left by the item a recycled row showed before.
         */
        @Override
        public void bind(@NonNull final VideoTutorial item, int previousPosition) {
            holder.video = item;

            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());

            if (item.getTipo().equals("unomas")) {
                // RGB_565 uses 2 bytes per pixel instead of 4. A failed load falls back to the
                // default image.
                Picasso.get().load(s3 + "/videos/" + item.getThumbnail()).error(R.mipmap.default_image).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.thumbnail);
                holder.item.setOnClickListener(view -> {
                    setView(item);
                });
            } else {
                if (item.getThumbnail().isEmpty()) {
                    Picasso.get().load(R.mipmap.youtube_video).into(holder.thumbnail);
                    holder.item.setOnClickListener(view -> {
                        openYoutubeLink(item);
                    });
                } else {
                    Picasso.get().load(s3 + "/photos/" + item.getThumbnail()).error(R.mipmap.default_image).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.thumbnail);
                    holder.item.setOnClickListener(view -> {
                        openYoutubeLink(item);
                    });
                }
            }
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView thumbnail;
            TextView title;
            TextView description;
            VideoTutorial video;

            ViewHolder() {
            }
        }
    }

    /**
     * Posts the video id to "help/view" and opens the in-app player only from the success
     * callback. The error callback is empty, so a failed post opens nothing and shows nothing.
     */
    public void setView(VideoTutorial video) {
        String url = host + "help/view";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                (Response) -> {
                    if (getActivity() == null) return;
                    // Passes only the file name; FullscreenActivity builds the full address itself
                    // from the s3 resource.
                    Intent fullscreen_activity = new Intent(getActivity().getApplicationContext(), FullscreenActivity.class);
                    fullscreen_activity.putExtra("filename", video.getFilename());
                    startActivity(fullscreen_activity);
                }, (Error) -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", video.getId());
                return params;
            }
        };

        // Zero retries: the view post is tried once, and its error is dropped silently.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0.0F));
        queue.add(stringRequest);
    }

    /**
     * Records the view through the same "help/view" post, then opens the item's YouTube id.
     * Nothing opens unless the post succeeds.
     */
    private void openYoutubeLink(VideoTutorial vt) {
        String url = host + "help/view";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                (Response) -> {
                    if (getActivity() == null) return;
                    // Prefer the YouTube app, fall back to the browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vt.getYoutubeId()));
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vt.getYoutubeId()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(intent2);
                    }
                }, (Error) -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", vt.getId());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0.0F));
        queue.add(stringRequest);
    }
}
