/*
 * Volley string request that posts a text reply on a newsfeed entry. It holds the owning view
 * holder, the entry and the comment text, and builds its form parameters from these and from the
 * holder's fragment. Volley calls getParams when it builds the request body.
 */
package ec.unomas.app.profiles.biz;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class BizNewsfeedFragment$ItemViewHolder$7 extends StringRequest {
    final BizNewsfeedFragment.ItemViewHolder holder;
    final Newsfeed newsfeed;
    final String comment;

    BizNewsfeedFragment$ItemViewHolder$7(BizNewsfeedFragment.ItemViewHolder holder, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Newsfeed newsfeed, String comment) {
        super(method, url, listener, errorListener);
        this.holder = holder;
        this.newsfeed = newsfeed;
        this.comment = comment;
    }

    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The token is read from the fragment's user when Volley asks for the body, not when the
        // request is created.
        params.put("token", this.holder.fragment.usuario.getAuthToken());
        params.put("newsfeed_id", this.newsfeed.newsfeed_id);
        // _tipo and _reply_to are also read from the fragment at send time. If they change between
        // enqueueing and sending, the request carries the newer values.
        params.put("tipo", this.holder.fragment._tipo);
        // The content type is always "text" here, and the body of the comment goes under the
        // "text" key.
        params.put("type", "text");
        params.put("text", this.comment);
        params.put("comment_id", this.holder.fragment._reply_to);

        return params;
    }
}
