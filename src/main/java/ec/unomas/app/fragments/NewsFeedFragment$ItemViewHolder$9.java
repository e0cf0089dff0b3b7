/*
 * Volley string request that posts a comment on one newsfeed entry: getParams sends the enclosing
 * fragment's auth token, the captured entry's newsfeed_id and the captured comment text, with tipo
 * fixed to "user".
 */
package ec.unomas.app.fragments;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class NewsFeedFragment$ItemViewHolder$9 extends StringRequest {
   final NewsFeedFragment.ItemViewHolder this$1;
   final Newsfeed val$newsfeed;
   final String val$comentario;

   NewsFeedFragment$ItemViewHolder$9(NewsFeedFragment.ItemViewHolder holder, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, Newsfeed newsfeed, String comentario) {
      super(method, url, listener, errorListener);
      this.this$1 = holder;
      this.val$newsfeed = newsfeed;
      this.val$comentario = comentario;
   }

   @Override
   protected Map<String, String> getParams() {
      HashMap<String, String> params = new HashMap<>();
      params.put("token", this.this$1.this$0.usuario.getAuthToken());
      params.put("newsfeed_id", this.val$newsfeed.newsfeed_id);
      params.put("comment", this.val$comentario);
      // Unlike the text-comment request, tipo here is a constant, and neither a reply target nor a
      // type field is sent.
      params.put("tipo", "user");
      return params;
   }
}
