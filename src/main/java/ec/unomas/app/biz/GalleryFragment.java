/*
 * Shows the photos of the business gallery in a three-column grid and pages through them from the
 * server. The base RecyclerFragment drives paging through the interaction listener. A refresh
 * resets skip and replaces the list, a request for more appends the next page of up to limit
 * photos, and a page shorter than limit marks the end. The fragment registers itself on the
 * application object so reload can be called from outside, and owns one Volley queue that it stops
 * on destroy. Each cell loads its image with Glide and opens it full screen on tap.
 */
package ec.unomas.app.biz;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.BizGallery;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photos of the gallery of the business in unomas.myBiz, shown by GalleryActivity; a tap shows
 * the photo full screen.
 */
public class GalleryFragment extends RecyclerFragment<BizGallery> {

    /**
     * The list handed to the adapter in onViewCreated. Loads change it in place and then notify
     * the header adapter.
     */
    private List<BizGallery> mItemList = new ArrayList<BizGallery>();
    private UNOMAS unomas;
    SessionManager session;
    private User usuario = new User();
    private String host;
    private String s3 = "";

    /**
     * Page size and offset of the next request. After each OK page skip grows by limit: 0, then
     * 20, then 40.
     */
    private int limit = 20;
    private int skip = 0;
    private RequestQueue queue;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.unomas = ((UNOMAS) getActivity().getApplication());
        // GalleryActivity reloads the list through this field after an upload.
        this.unomas.galleryFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance that already registered itself
        // is not unset.
        if (this.unomas.galleryFragment == this) {
            this.unomas.galleryFragment = null;
        }
        if (queue != null) {
            queue.stop();
            // Set to null so a later load builds a new queue instead of adding to a stopped one.
            queue = null;
        }
        super.onDestroy();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Three photos per row.
        return new GridLayoutManager(getActivity(), 3);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(BizGallery.class, ItemViewHolder::new);
            }
        };
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<BizGallery> {
        private final ImageView image;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_gallery_photo, parent, false));
            image = (ImageView) itemView.findViewById(R.id.image);
        }

        @Override
        public void bind(final BizGallery foto, int position) {
            // Photo URL is the s3 base, then /photos/, then the stored file name.
            String img_url = s3 + "/photos/" + foto.getFilename();
            Glide.with(getActivity())
                    .load(img_url)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(image);
            // The viewer gets only this one URL, so it opens at position 0.
            image.setOnClickListener(v -> new ImageViewer.Builder<>(getActivity(), new String[] {img_url})
                    .setStartPosition(0)
                    .show());
        }
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before loading, so the request asks for the first page and the answer replaces
            // the list.
            skip = 0;
            load(true);
        }

        @Override
        public void requestMore() {
            load(false);
        }

        private void load(boolean refresh) {
            if (queue == null) {
                queue = Volley.newRequestQueue(getContext());
            }
            String url = host + "business/" + unomas.myBiz.getId() + "/gallery";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        try {
                            JSONObject rootobj = new JSONObject(response);
                            if (rootobj.optString("status").equals("OK")) {
                                // Advanced as soon as a page arrives. After a refresh it goes from
                                // 0 to limit, so the next request for more starts at 20.
                                skip += limit;
                                // A missing gallery array throws here and takes the JSONException
                                // branch.
                                List<BizGallery> lista = fillList(rootobj.getJSONArray("gallery"));
                                if (refresh) {
                                    mItemList.clear();
                                }
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page, such as 7 of 20, means there are no more photos. A
                                // full page of 20 hands back to the base listener's requestMore.
                                if (lista.size() < limit) {
                                    requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // Shows the toast only while attached, since getActivity and
                                // getResources need the host.
                                if (GalleryFragment.this.isAdded()) {
                                    Toast.makeText(getActivity(), rootobj.optString("error"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            super.requestFailure();
                            if (GalleryFragment.this.isAdded()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    error -> {
                        super.requestFailure();
                        if (GalleryFragment.this.isAdded()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    // The business id goes in the URL; paging goes as limit and skip in the body.
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Volley's default timeout but no retries.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(postRequest);
        }
    }

    /**
     * Loads the first page again, for example after GalleryActivity uploads a photo.
     */
    public void reload() {
        // A fresh listener instance works on the shared fields, so skip returns to 0 and the
        // answer replaces mItemList.
        new ItemInteractionListener().requestRefresh();
    }

    private List<BizGallery> fillList(JSONArray jGallery) throws JSONException {
        List<BizGallery> lista = new ArrayList<BizGallery>();
        for (int i = 0; i < jGallery.length(); i++) {
            JSONObject o = jGallery.getJSONObject(i);
            BizGallery foto = new BizGallery();
            // Missing fields become empty strings through optString.
            foto.setId(o.optString("id"));
            foto.setFilename(o.optString("filename"));
            lista.add(foto);
        }
        return lista;
    }
}
