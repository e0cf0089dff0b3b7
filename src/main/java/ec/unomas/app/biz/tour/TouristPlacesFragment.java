/*
 * Fetches the places list with a POST carrying only the session token. Each JSON entry becomes a
 * Place with its country, province, city and images. An inner BaseAdapter shows the shared places
 * list. From onCreate until onDestroy, unomas.touristPlacesFragment points at this instance. Each
 * row shows the place's name and first image, and a tap stores the place in unomas.currentPlace
 * before starting EditTouristPlaceActivity.
 */
package ec.unomas.app.biz.tour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Place;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the tourist places of the business in unomas.myBiz from tourism/{id}/places. A tap keeps
 * the place in unomas.currentPlace and opens EditTouristPlaceActivity; AddTouristPlaceActivity
 * and EditTouristPlaceActivity call reload through unomas.touristPlacesFragment after saving.
 */
public class TouristPlacesFragment extends Fragment {

    private UNOMAS unomas;
    private String host, s3;
    private User usuario = new User();
    private ListView list;
    /**
     * Shared by reload, which rewrites it, and the adapter, which reads it; notifyDataSetChanged
     * must follow each rewrite.
     */
    private final ArrayList<Place> places = new ArrayList<>();
    private PlacesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after the fragment is attached, so getActivity returns the host here.
        unomas = (UNOMAS) getActivity().getApplication();
        // Registered here and cleared in onDestroy, so the field points at this instance from
        // creation to destruction.
        unomas.touristPlacesFragment = this;
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biz_list, container, false);
        list = view.findViewById(R.id.list);
        adapter = new PlacesAdapter(getActivity());
        list.setAdapter(adapter);
        // Each new view triggers a fresh load, and rows appear only when the reply arrives.
        reload();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance that has already registered
        // itself is not unset.
        if (unomas.touristPlacesFragment == this) unomas.touristPlacesFragment = null;
    }

    public void reload() {
        // The business id goes in the path; the body carries only the token.
        String url = host + "tourism/" + unomas.myBiz.getId() + "/places";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // The reply can arrive after the fragment is detached, when getActivity is null and
            // getString would throw, so such replies are dropped.
            if (!isAdded()) return;
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    places.clear();
                    JSONArray array = res.optJSONArray("places");
                    // A missing places array leaves the list empty instead of failing.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        // getJSONObject throws if an entry is not an object; the catch then shows
                        // the connection error.
                        JSONObject obj = array.getJSONObject(i);
                        Place place = new Place();
                        // Takes "id" and falls back to "_id" when "id" is absent.
                        place.setId(obj.optString("id", obj.optString("_id")));
                        place.setName(obj.optString("name"));
                        place.setDescription(obj.optString("description"));
                        // Missing or non-numeric coordinates become 0.
                        place.setLat(obj.optDouble("lat", 0));
                        place.setLng(obj.optDouble("lng", 0));
                        JSONObject o = obj.optJSONObject("country");
                        Country country = new Country();
                        // A missing country object leaves an empty Country, so a place never holds
                        // a null country; province and city below work the same way.
                        if (o != null) { country.setId(o.optString("id")); country.setName(o.optString("name")); }
                        place.setCountry(country);
                        o = obj.optJSONObject("province");
                        Province province = new Province();
                        if (o != null) { province.setId(o.optString("id")); province.setName(o.optString("name")); }
                        place.setProvince(province);
                        o = obj.optJSONObject("city");
                        City city = new City();
                        if (o != null) { city.setId(o.optString("id")); city.setName(o.optString("name")); }
                        place.setCity(city);
                        ArrayList<Image> images = new ArrayList<>();
                        JSONArray imgs = obj.optJSONArray("images");
                        for (int j = 0; imgs != null && j < imgs.length(); j++) {
                            Image image = new Image();
                            JSONObject io = imgs.optJSONObject(j);
                            // Entries may be objects or plain strings; {"filename":"a.jpg"} and
                            // "a.jpg" both give filename a.jpg.
                            image.setFilename(io != null ? io.optString("filename") : imgs.optString(j));
                            images.add(image);
                        }
                        place.setImages(images);
                        places.add(place);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A non-OK status shows the server's error text, and the previous rows stay.
                    Toast.makeText(getActivity(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Same guard as the success path, since the error can also arrive after detach.
            if (isAdded()) Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries, so a failure is reported once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private class PlacesAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        PlacesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public Object getItem(int position) {
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each bind, including the photo in
            // the no-image case, to avoid showing a previous place's data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_posts, parent, false);
            }
            Place place = places.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(place.getName());
            ImageView photo = convertView.findViewById(R.id.photo);
            if (place.getImages().size() > 0) {
                // Only the first image is shown, from the photos folder under the s3 base.
                Picasso.get().load(s3 + "/photos/" + place.getImages().get(0).getFilename())
                        .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                        .fit().centerCrop().into(photo);
            } else {
                photo.setImageResource(R.drawable.placeholder);
            }
            // The listener is replaced on every bind, so a recycled row opens the place it now
            // shows.
            convertView.setOnClickListener(v -> {
                unomas.currentPlace = place;
                startActivity(new Intent(getActivity().getApplicationContext(), EditTouristPlaceActivity.class));
            });
            return convertView;
        }
    }
}
