/*
 * Volley string request that posts a comment on a newsfeed entry. The constructor keeps the view
 * holder, the entry and the comment text, and getParams turns them into the form fields Volley
 * sends.
 */
package ec.unomas.app.profiles.biz;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class BizNewsfeedFragment$ItemViewHolder$8 extends StringRequest {
    final BizNewsfeedFragment.ItemViewHolder holder;
    final Newsfeed newsfeed;
    final String comentario;

    BizNewsfeedFragment$ItemViewHolder$8(BizNewsfeedFragment.ItemViewHolder holder, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Newsfeed newsfeed, String comentario) {
        super(method, url, listener, errorListener);
        this.holder = holder;
        this.newsfeed = newsfeed;
        this.comentario = comentario;
    }

    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The auth token comes from the fragment's user at the moment Volley builds the body.
        params.put("token", this.holder.fragment.usuario.getAuthToken());
        params.put("newsfeed_id", this.newsfeed.newsfeed_id);
        params.put("comment", this.comentario);
        // Unlike the reply request, which takes tipo from the fragment, this one always sends
        // "user".
        params.put("tipo", "user");

        return params;
    }
}
