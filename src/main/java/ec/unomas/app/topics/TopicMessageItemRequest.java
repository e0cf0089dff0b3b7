/*
 * A Volley string request that keeps a message item's view holder, so its POST parameters can be
 * built from that holder.
 */
package ec.unomas.app.topics;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class TopicMessageItemRequest extends StringRequest {
    final TopicMessagesFragment.ItemViewHolder holder;

    TopicMessageItemRequest(final TopicMessagesFragment.ItemViewHolder _holder, final int method, final String url, final Response.Listener<String> listener,
    final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        holder = _holder;
    }

    @Override
    protected Map<String, String> getParams() {
        // Read when Volley builds the body, so the token is the fragment user's value at send
        // time.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", holder.fragment.usuario.getAuthToken());
        return params;
    }
}
