/*
 * Form request carrying one newsfeed comment's id with the auth token of the user held by the
 * adapter's fragment. The caller picks the HTTP method, URL and listeners, and getParams reads the
 * token only when Volley builds the body.
 */
package ec.unomas.app.profiles.user;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.NewsfeedComment;

import java.util.HashMap;
import java.util.Map;

class NewsfeedCommentRequest extends StringRequest {

    final NewsfeedComment comment;
    final UserNewsfeedFragment.SimpleStandardAdapter adapter;

    NewsfeedCommentRequest(UserNewsfeedFragment.SimpleStandardAdapter adapter, int method, String url,
                           Response.Listener<String> listener, Response.ErrorListener errorListener, NewsfeedComment comment) {
        super(method, url, listener, errorListener);
        this.adapter = adapter;
        this.comment = comment;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", adapter.fragment.usuario.getAuthToken());
        params.put("newsfeed_comment_id", comment.getId());
        return params;
    }
}
