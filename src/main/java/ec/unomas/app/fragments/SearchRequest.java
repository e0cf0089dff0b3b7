/*
 * Volley string request whose form parameters are built from SearchFragment's state each time
 * Volley asks for them.
 */
package ec.unomas.app.fragments;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

// Request whose params carry the auth token, the position and the vehicle type.
class SearchRequest extends StringRequest {

    /**
     * Read only inside getParams, so the values sent are the fragment's values at that moment.
     */
    private final SearchFragment searchFragment;

    SearchRequest(SearchFragment searchFragment, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.searchFragment = searchFragment;
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> params = new HashMap<>();
        params.put("token", this.searchFragment.usuario.getAuthToken());
        // A live location takes priority; without one, the last position stored in the session is
        // sent.
        if(this.searchFragment.currentLocation!= null) {
            params.put("lat", String.valueOf(this.searchFragment.currentLocation.latitude()));
            params.put("lng", String.valueOf(this.searchFragment.currentLocation.longitude()));
        }else{
            params.put("lat", String.valueOf(this.searchFragment.session.getLat()));
            params.put("lng", String.valueOf(this.searchFragment.session.getLng()));

        }
        // "cab" when the session has taxis enabled, otherwise "moto".
        if(this.searchFragment.session.isTaxiEnable())
            params.put("tipo","cab");
        else
            params.put("tipo","moto");

        // The auth token is kept out of the log
        Map<String, String> logged = new HashMap<>(params);
        logged.remove("token");
        Log.e("PARAMS",logged.toString());


        return params;
    }

}
