/*
 * Volley string request that acts on one newsfeed comment. It carries only the adapter, to reach
 * its fragment's user token, and the comment, whose id it sends.
 */
package ec.unomas.app.profiles.biz;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.NewsfeedComment;

import java.util.HashMap;
import java.util.Map;

class BizNewsfeedFragment$SimpleStandardAdapter$1 extends StringRequest {
    final BizNewsfeedFragment.SimpleStandardAdapter adapter;
    final NewsfeedComment comment;

    BizNewsfeedFragment$SimpleStandardAdapter$1(BizNewsfeedFragment.SimpleStandardAdapter adapter, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, NewsfeedComment comment) {
        super(method, url, listener, errorListener);
        this.adapter = adapter;
        this.comment = comment;
    }

    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The token is fetched through adapter.fragment.usuario each time Volley asks for
        // parameters.
        params.put("token", this.adapter.fragment.usuario.getAuthToken());
        // The comment is identified only by getId(). No newsfeed id or other context is sent with
        // it.
        params.put("newsfeed_comment_id", this.comment.getId());

        return params;
    }
}
