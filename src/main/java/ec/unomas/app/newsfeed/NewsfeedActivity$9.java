/*
 * Builds a request that sends a text comment on a newsfeed item. The body carries the session
 * token, the item id, the activity's _tipo and _reply_to values, and a fixed type of "text". These
 * values are read from the activity when Volley builds the body. Changes made to _tipo or
 * _reply_to before that point go into this request.
 */
package ec.unomas.app.newsfeed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class NewsfeedActivity$9 extends StringRequest {
    final NewsfeedActivity newsfeedActivity;

    final Newsfeed newsfeed;

    final String comment;


    NewsfeedActivity$9(NewsfeedActivity activity, final int method, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final Newsfeed newsfeed, final String comment) {
        super(method, url, listener, errorListener);

        newsfeedActivity = activity;
        this.newsfeed = newsfeed;
        this.comment = comment;
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> parametros = new HashMap<>();
        parametros.put("token", newsfeedActivity.usuario.getAuthToken());
        parametros.put("newsfeed_id", newsfeed.newsfeed_id);
        parametros.put("tipo", newsfeedActivity._tipo);
        parametros.put("type", "text");
        parametros.put("text", comment);
        // _reply_to is sent as comment_id.
        parametros.put("comment_id", newsfeedActivity._reply_to);

        return parametros;
    }
}
