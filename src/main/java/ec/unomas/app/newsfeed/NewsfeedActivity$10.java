/*
 * Builds a request that sends a comment on a newsfeed item. Its form body carries the session
 * token, the item's newsfeed_id, the comment text and a fixed tipo of "user". Volley uses
 * getParams as a body only for POST, PUT or PATCH. The token is read from the activity when the
 * body is built.
 */
package ec.unomas.app.newsfeed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class NewsfeedActivity$10 extends StringRequest {
    final NewsfeedActivity newsfeedActivity;

    final Newsfeed newsfeed;

    final String comentario;


    NewsfeedActivity$10(NewsfeedActivity activity, final int method, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final Newsfeed newsfeed, final String comentario) {
        super(method, url, listener, errorListener);

        newsfeedActivity = activity;
        this.newsfeed   = newsfeed;
        this.comentario = comentario;
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> parametros = new HashMap<>();
        parametros.put("token", newsfeedActivity.usuario.getAuthToken());
        parametros.put("newsfeed_id", newsfeed.newsfeed_id);
        parametros.put("comment", comentario);
        // tipo is fixed to "user" here, whereas NewsfeedActivity$9 reads it from the activity.
        parametros.put("tipo", "user");

        return parametros;
    }
}
