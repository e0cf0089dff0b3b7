/*
 * Volley string request that posts a text comment on one newsfeed entry. getParams builds the form
 * body from the enclosing fragment's auth token, _tipo and _reply_to fields plus the captured
 * Newsfeed and comment text, with type fixed to "text".
 */
package ec.unomas.app.fragments;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Newsfeed;

import java.util.HashMap;
import java.util.Map;

class NewsFeedFragment$ItemViewHolder$8 extends StringRequest {
   final NewsFeedFragment.ItemViewHolder this$1;
   final Newsfeed val$newsfeed;
   final String val$comment;

   NewsFeedFragment$ItemViewHolder$8(NewsFeedFragment.ItemViewHolder holder, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, Newsfeed newsfeed, String comment) {
      super(method, url, listener, errorListener);
      this.this$1 = holder;
      this.val$newsfeed = newsfeed;
      this.val$comment = comment;
   }

   @Override
   protected Map<String, String> getParams() {
      HashMap<String, String> params = new HashMap<>();
      params.put("token", this.this$1.this$0.usuario.getAuthToken());
      params.put("newsfeed_id", this.val$newsfeed.newsfeed_id);
      params.put("tipo", this.this$1.this$0._tipo);
      params.put("type", "text");
      params.put("text", this.val$comment);
      // Volley calls getParams when it builds the body, so the value _reply_to holds at send time
      // is what goes out as comment_id.
      params.put("comment_id", this.this$1.this$0._reply_to);
      return params;
   }
}
