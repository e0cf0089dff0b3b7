/*
 * Shows the photos of the application object's current album as a vertical list, opens a photo
 * full screen on tap, and deletes it after a confirmation on long press. In onCreate the fragment
 * registers itself on the application object's photosFragment field, and in onDestroy it clears
 * that field. A refresh copies currentAlbum's photo list into mItemList, the list the adapter
 * receives in onViewCreated, so no request is made. deletePhoto posts the file name to the server.
 * On an OK status it removes the photo from the album, refreshes the list and, when a gallery
 * fragment is registered, asks it to reload its albums.
 */
package ec.unomas.app.gallery;

import android.app.ProgressDialog;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photos page of GalleryActivity: the photos of the application's current album. A tap shows
 * the photo full screen; a long press offers to delete it.
 */
public class PhotosFragment extends RecyclerFragment<Photo> {

    /**
     * Base for image URLs, read from resources in onCreate; bind builds s3 + "/photos/" +
     * filename, so base B and file a.jpg give B/photos/a.jpg.
     */
    private String s3 = "";
    /**
     * API base from resources; deletePhoto appends "albums/..." with no separator, so the value
     * has to end with a slash.
     */
    private String host;
    private UNOMAS unomas;
    /**
     * Holds only the session's auth token, which each delete sends as the token parameter.
     */
    private User usuario = new User();
    /**
     * Kept as one instance: requestRefresh clears and refills it in place instead of replacing it.
     */
    private List<Photo> mItemList = new ArrayList<>();
    /**
     * Replaced on each showProgress call; both delete callbacks dismiss the latest one.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the Activity's Application to be a UNOMAS instance, or it throws
        // ClassCastException.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.photosFragment = this;
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the field only when it still points here, so an instance that registered later
        // stays registered.
        if (unomas.photosFragment == this) unomas.photosFragment = null;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands mItemList to the adapter, so later refreshes only change the list and notify.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Photo items to ItemViewHolder, which inflates the card_picture layout.
                addViewType(Photo.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs a refresh through a fresh listener; its requestRefresh reads only the album and the
     * fragment's fields before calling the base requestComplete.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Photo> {
        private final ImageView image;
        private final TextView description;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_picture, parent, false));
            image = itemView.findViewById(R.id.image);
            description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(final Photo picture, int position) {
            String text = picture.getDescription();
            // A null or empty description hides the text view; a description of only spaces is
            // still shown.
            description.setVisibility(text == null || text.equals("") ? View.GONE : View.VISIBLE);
            description.setText(text);
            String url = s3 + "/photos/" + picture.getFilename();
            // The placeholder shows while the image loads and stays if loading fails.
            Glide.with(getActivity()).load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);
            // The viewer gets a one-element array, so it opens at index 0 on this photo alone.
            image.setOnClickListener(v -> new ImageViewer.Builder<>(getActivity(), new String[]{url}).setStartPosition(0).show());
            image.setOnLongClickListener(v -> {
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.confirm_delete_photo)
                        .positiveText(R.string.delete)
                        .onPositive((dialog, which) -> deletePhoto(picture))
                        .negativeText(R.string.cancel)
                        .show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            });
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        /**
         * The photos come with the album the application holds; no request is made.
         */
        @Override
        public void requestRefresh() {
            // Clearing before adding keeps a second refresh from duplicating photos; an album with
            // no photos leaves the list empty.
            mItemList.clear();
            mItemList.addAll(unomas.currentAlbum.getPhotos());
            getHeaderAdapter().notifyDataSetChanged();
            // Tells the base listener at once that the refresh is done, since nothing is loaded
            // from the network.
            super.requestComplete();
        }

        @Override
        public void requestMore() {
            // All photos come with the album at once, so there is no further page and the request
            // completes immediately.
            super.requestComplete();
        }
    }

    /**
     * Shows an indeterminate dialog with a transparent window background that neither back nor an
     * outside touch can close, so only the delete callbacks dismiss it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void deletePhoto(Photo picture) {
        showProgress(getString(R.string.deleting));
        // With album id 7 the URL becomes host + "albums/7/media/destroy".
        String url = host + "albums/" + unomas.currentAlbum.getId() + "/media/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                // optString gives "" for a missing status, so a reply without one goes to the
                // error branch.
                if (json.optString("status").equals("OK")) {
                    // Removes the photo from the album's own list, which reload then copies into
                    // mItemList.
                    unomas.currentAlbum.getPhotos().remove(picture);
                    reload();
                    if (unomas.myGalleryFragment != null) unomas.myGalleryFragment.loadAlbums();
                    // The album is updated even when the fragment has left its Activity; only the
                    // toast needs the Activity.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    if (getActivity() == null) return;
                    // Shows the server's error text, or an empty toast when the reply has no error
                    // key.
                    Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "photos");
                params.put("filename", picture.getFilename());
                return params;
            }
        };
        // Sends the POST once: zero retries and zero backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
