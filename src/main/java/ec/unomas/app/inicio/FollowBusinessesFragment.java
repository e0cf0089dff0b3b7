/*
 * Shows a paged list of suggested businesses near the user and lets the user follow one. On
 * creation it reads the saved auth token, loads the API and image base URLs from resources, and
 * asks for coarse location; once that is granted, network and GPS listeners copy the first fix
 * into lastLocation and then unregister. The interaction listener posts the token, page size,
 * offset, search text and coordinates to the suggestions endpoint, parses the results into
 * Business rows in the shared mItemList, and advances skip after each page. Each row opens the
 * business profile from its logo and posts a follow request from its button.
 */
package ec.unomas.app.inicio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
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

public class FollowBusinessesFragment extends RecyclerFragment<Business> {

    /**
     * Minimum distance in meters between updates; zero means any movement qualifies, and
     * LOCATION_INTERVAL is the minimum time in milliseconds between updates.
     */
    private static final float LOCATION_DISTANCE = 0;
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when it sees
     * this same value back.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;

    private static final String TAG = "BUSINESS";
    private LocationManager mLocationManager = null;

    /**
     * Both instances write into the one shared lastLocation field. Each constructor replaces that
     * field, so after field initialization it holds the blank Location made for the network
     * provider, whose latitude and longitude are 0.0 until a real fix arrives.
     */
    private class LocationListener implements android.location.LocationListener
    {
        public LocationListener(String provider)
        {
            lastLocation = new Location(provider);
        }
        @Override
        public void onLocationChanged(Location location)
        {
            // Copies the fix into the existing object instead of replacing the reference, then
            // removes both listeners, so only the first fix from either provider is kept.
            lastLocation.set(location);
            stopLocationUpdates();
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Index 0 is GPS and index 1 is network; startLocationUpdates and stopLocationUpdates rely on
     * this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    public static FollowBusinessesFragment newInstance() {

        return new FollowBusinessesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = ((UNOMAS) getActivity().getApplication());
        // Stores this instance on the application object, so a later instance replaces the earlier
        // one there.
        unomas.followBusinessesFragment = this;
        // Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token comes from the session's stored user details under "auth_token" and is sent
        // with every suggestion and follow request.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // Endpoint paths are appended to host directly, so host must already end with any needed
        // separator.
        host = getString(R.string.api_url);

        // Runs before any view exists; if permission is already granted, location updates start
        // here.
        requestGPSPermission();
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
        stopLocationUpdates();
        super.onDestroy();
        if (unomas.followBusinessesFragment == this) unomas.followBusinessesFragment = null;
    }

    SessionManager session;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // Hands the shared mItemList to the adapter; the request handlers mutate this same list
        // and then call notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Business item in the list is rendered by ItemViewHolder.
                addViewType(Business.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Business> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_businesses, parent, false));

            holder.item = (RelativeLayout)itemView.findViewById(R.id.item);
            holder.name = (TextView)itemView.findViewById(R.id.name);
            holder.activity = (TextView)itemView.findViewById(R.id.activity);
            holder.follow_btn = (Button) itemView.findViewById(R.id.follow_btn);
            holder.logo = (RoundedImageView)itemView.findViewById(R.id.logo);
        }

        @Override
        public void bind(Business item, int position) {
            holder.biz = item;
            holder.name.setText(item.getName());
            holder.activity.setText(item.getActivity());
            // An empty logo name selects the bundled placeholder; any other value is fetched from
            // s3 + "/companies/" + logo. RGB_565 uses two bytes per pixel instead of four, and fit
            // with centerCrop scales to the view size.
            if (!item.getLogo().equals("")) {
                Picasso.get().load(s3+"/companies/"+item.getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.logo);
            } else {
                Picasso.get().load(R.drawable.placeholder)
                        .into(holder.logo);
            }
            // The click handlers read the business from the tag rather than from bind's
            // parameters, so they see whatever item the row holds when clicked.
            holder.logo.setTag(holder);
            holder.logo.setOnClickListener(v->{
                ViewHolder vh = (ViewHolder)v.getTag();
                Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                intent.putExtra("biz_id", vh.biz.getId());
                startActivity(intent);
            });
            holder.follow_btn.setTag(holder);
            holder.follow_btn.setOnClickListener(v->{
                ViewHolder vh = (ViewHolder)v.getTag();
                // Disabled before the request so repeated taps do not send extra follow posts;
                // followBusiness re-enables it on a network or parse error.
                vh.follow_btn.setEnabled(false);
                followBusiness(vh);
            });
        }

        class ViewHolder {

            Business biz;
            RelativeLayout item;
            ImageView logo;
            TextView name;
            TextView activity;
            Button follow_btn;

        }
    }

    /**
     * Shared with the adapter, so it is cleared or appended to in place and never reassigned.
     */
    private List<Business> mItemList = new ArrayList<>();
    private String s3 = "";
    /**
     * Sent as the "search" parameter on every page, so a new value takes effect on the next
     * refresh or page.
     */
    public String _search = "";
    private UNOMAS unomas;
    private int limit = 20;
    /**
     * Offset of the next page. Refresh resets it to 0; each successful page adds limit, so with
     * limit 20 the requests carry skip 0, then 20, then 40.
     */
    private int skip = 0;
    private User usuario = new User();
    private String host;

    private class ItemInteractionListener extends RecyclerFragment<Business>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is built, so the first page always asks for offset 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"business/suggestions";
            Log.e("URL", url);
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keys = obj.keys();
                    // Every top-level value is flattened to a string; the "results" array is later
                    // rebuilt from that string.
                    Map<String, String> mapped = new HashMap<String, String>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = obj.getString(key);
                        mapped.put(key, value);
                    }
                    if ("OK".equals(mapped.get("status"))) {
                        List<Business> tmp;
                        // Advanced in the response handler, after this request's parameters were
                        // already read, so the next requestMore asks for the following page.
                        skip = skip+limit;
                        JSONArray arr = new JSONArray(mapped.get("results"));
                        tmp = fillList(arr);
                        // Refresh replaces the whole list, while requestMore only appends.
                        mItemList.clear();
                        mItemList.addAll(tmp);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging: 12 results with limit 20 reaches
                        // requestComplete, while exactly 20 passes on to the base requestMore.
                        if (arr.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        // Shows the server's "error" text after reporting the failure to the base
                        // listener.
                        Toast.makeText(getActivity(), mapped.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    // Before any fix arrives, lastLocation still holds the blank Location, so 0.0
                    // is sent for both coordinates.
                    params.put("lat", String.valueOf(lastLocation.getLatitude()));
                    params.put("lng", String.valueOf(lastLocation.getLongitude()));
                    return params;
                }
            };
            // Zero retries and zero backoff, so a failed request is not resent.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(MyStringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"business/suggestions";
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keys = obj.keys();
                    Map<String, String> mapped = new HashMap<String, String>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = obj.getString(key);
                        mapped.put(key, value);
                    }
                    if ("OK".equals(mapped.get("status"))) {
                        List<Business> tmp;
                        skip = skip+limit;
                        JSONArray arr = new JSONArray(mapped.get("results"));
                        tmp = fillList(arr);
                        // Appends the new page below the rows already shown.
                        mItemList.addAll(tmp);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (arr.length() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), mapped.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    params.put("lat", String.valueOf(lastLocation.getLatitude()));
                    params.put("lng", String.valueOf(lastLocation.getLongitude()));
                    return params;
                }
            };
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(MyStringRequest);
        }
    }

    private FragmentManager fm;

    public void reload() {
        // Uses a new listener instance; it shares skip, mItemList and the other fragment fields,
        // but its base-class calls go to that new instance.
        new ItemInteractionListener().requestRefresh();
    }
    private ProgressDialog progressDialog;

    /**
     * Each array element must carry "_id" and a "_source" object; name, image and activity come
     * from "_source". A JSONException skips only that row; the rows after it are still
     * returned.
     */
    private List<Business> fillList(JSONArray arr) {
        List<Business> tmp = new ArrayList<>();
        for (int x = 0; x < arr.length(); x++) {
            try {
                JSONObject obj = arr.getJSONObject(x);
                Iterator<String> keys = obj.keys();
                Map<String, String> mapped = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = obj.getString(key);
                    mapped.put(key, value);
                }
                Business nb = new Business();
                // "_source" was flattened to a string in mapped, so it is parsed again here.
                obj = new JSONObject(mapped.get("_source"));
                keys = obj.keys();
                Map<String, String> data = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = obj.getString(key);
                    data.put(key, value);
                }
                nb.setId(mapped.get("_id"));
                nb.setName(data.get("name"));
                nb.setLogo(data.get("image"));
                nb.setActivity(data.get("activity"));
                tmp.add(nb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }

    public void showProgress(String message) {
        // Builds a new indeterminate dialog on every call and keeps only the newest one in
        // progressDialog.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // A color of 0 is fully transparent, so only the styled dialog content shows.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither the back button nor an outside touch can dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void followBusiness(ItemViewHolder.ViewHolder vh) {
        // Follow the business shown in the given row
        String url = host+"follow";
        Log.e("URL", url);
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getActivity());
        // Response and error handlers act on the row's own views held in vh, not on the list data.
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (getActivity() == null) return;
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> keys = obj.keys();
                Map<String, String> mapped = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = obj.getString(key);
                    mapped.put(key, value);
                }
                if ("OK".equals(mapped.get("status"))) {
                    // On success the button is hidden and the activity line shows the following
                    // text, but the Business object itself is left unchanged.
                    vh.follow_btn.setVisibility(View.GONE);
                    vh.activity.setText(getString(R.string.following_now));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), mapped.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Re-enabled so the user can try again after a parse or network error.
                vh.follow_btn.setEnabled(true);
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (getActivity() == null) return;
            vh.follow_btn.setEnabled(true);
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", vh.biz.getId());
                // The "biz" type together with ref_id tells the follow endpoint what kind of
                // entity the id refers to.
                params.put("type", "biz");
                return params;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        MyRequestQueue.add(MyStringRequest);
    }

    private Location lastLocation;
    private void initializeLocationManager() {
        // Created once; later calls reuse the same manager.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
    /**
     * Network updates are requested first; if that call throws, ready becomes false and GPS
     * updates are not requested at all. Updates come every 1000 ms with no distance threshold
     * until the first fix stops them.
     */
    private void startLocationUpdates() {
        boolean ready = true;
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER
                    , LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            ready = false;
        }
        if (ready) {
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
        // Warn the user when neither the GPS nor the network provider is enabled.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "gps active");
        }
    }
    private void requestGPSPermission() {
        // Only coarse location is requested.
        int response = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (response != PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously, and location updates start only from
            // onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            initializeLocationManager();
            startLocationUpdates();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes other than the location one are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: start listening for location updates.
                    initializeLocationManager();
                    startLocationUpdates();
                } else {
                    // Permission denied: tell the user that location is required.
                    Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
                }
                // When permission is denied no updates start, so requests keep sending the blank
                // 0.0 coordinates.
                return;
            }
        }
    }
    /*
  Stop the user location updates
*******************************************************************************/
    private void stopLocationUpdates()
    {
        // Does nothing if the manager was never created, which happens when permission was never
        // granted.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++)
            {
                try
                {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
                catch (Exception ex)
                {
                    // A failure to remove one listener is logged and the loop still tries the
                    // other.
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }
}
