/*
 * Posts a comment on a newsfeed entry as form fields. The caller supplies the Volley method, URL
 * and listeners. getParams builds the body from the auth token of the holder's fragment user, the
 * entry's newsfeed_id, the comment text and tipo "user", reading the token only when Volley builds
 * the body.
 */
package ec.unomas.app.profiles.user;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class CommentRequest extends StringRequest {

    final Newsfeed newsfeed;
    final String comment;
    final UserNewsfeedFragment.ItemViewHolder holder;

    CommentRequest(UserNewsfeedFragment.ItemViewHolder holder, int method, String url,
                   Response.Listener<String> listener, Response.ErrorListener errorListener, Newsfeed newsfeed, String comment) {
        super(method, url, listener, errorListener);
        this.holder = holder;
        this.newsfeed = newsfeed;
        this.comment = comment;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", holder.fragment.usuario.getAuthToken());
        params.put("newsfeed_id", newsfeed.newsfeed_id);
        params.put("comment", comment);
        params.put("tipo", "user");
        return params;
    }
}
