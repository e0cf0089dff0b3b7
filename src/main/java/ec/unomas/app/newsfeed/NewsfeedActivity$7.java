/*
 * Builds a request whose form body names one newsfeed item by its newsfeed_id, together with the
 * session token from the activity's usuario. Volley sends getParams as a body only for POST, PUT
 * or PATCH. The token is looked up when the body is built, not when the request is created.
 */
package ec.unomas.app.newsfeed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class NewsfeedActivity$7 extends StringRequest {
    final NewsfeedActivity newsfeedActivity;

    final Newsfeed newsfeed;


    NewsfeedActivity$7(NewsfeedActivity activity, final int method, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final Newsfeed newsfeed) {
        super(method, url, listener, errorListener);

        newsfeedActivity = activity;
        this.newsfeed = newsfeed;
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> parametros = new HashMap<>();
        parametros.put("token", newsfeedActivity.usuario.getAuthToken());
        parametros.put("newsfeed_id", newsfeed.newsfeed_id);

        return parametros;
    }
}
