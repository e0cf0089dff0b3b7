/*
 * Sends a text reply to a comment on a newsfeed entry as form fields. getParams combines the token
 * of the holder's fragment user, the entry id, the reply text and type "text" with the fragment's
 * _tipo and _reply_to.
 */
package ec.unomas.app.profiles.user;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class ReplyCommentRequest extends StringRequest {

    final Newsfeed newsfeed;
    final String comment;
    final UserNewsfeedFragment.ItemViewHolder holder;

    ReplyCommentRequest(UserNewsfeedFragment.ItemViewHolder holder, int method, String url,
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
        // _tipo and _reply_to are read from the fragment when Volley builds the body, so they
        // reflect the fragment's state at that moment, not when the request was constructed.
        params.put("tipo", holder.fragment._tipo);
        params.put("type", "text");
        params.put("text", comment);
        params.put("comment_id", holder.fragment._reply_to);
        return params;
    }
}
