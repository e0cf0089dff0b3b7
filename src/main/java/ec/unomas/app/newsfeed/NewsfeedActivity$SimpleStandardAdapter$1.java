/*
 * Builds a request whose form body carries one comment's id as newsfeed_comment_id, plus the
 * session token reached through the adapter's newsfeedActivity. getParams runs when Volley builds
 * the body, so comment.getId() and the token are read at that time. Volley uses the map only for
 * POST, PUT or PATCH.
 */
package ec.unomas.app.newsfeed;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.NewsfeedComment;

import java.util.HashMap;
import java.util.Map;

class NewsfeedActivity$SimpleStandardAdapter$1 extends StringRequest {
    final NewsfeedActivity.SimpleStandardAdapter simpleStandardAdapter;

    final NewsfeedComment comment;


    NewsfeedActivity$SimpleStandardAdapter$1(NewsfeedActivity.SimpleStandardAdapter adapter, final int method, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final NewsfeedComment comment) {
        super(method, url, listener, errorListener);

        simpleStandardAdapter = adapter;
        this.comment = comment;
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> parametros = new HashMap<>();
        parametros.put("token", simpleStandardAdapter.newsfeedActivity.usuario.getAuthToken());
        parametros.put("newsfeed_comment_id", comment.getId());

        return parametros;
    }
}
