/*
 * Volley string request aimed at a single newsfeed comment. The caller supplies the method, URL
 * and both listeners through the constructor, and getParams sends only the enclosing fragment's
 * auth token and the captured comment's id.
 */
package ec.unomas.app.fragments;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.NewsfeedComment;

import java.util.HashMap;
import java.util.Map;

class NewsFeedFragment$SimpleStandardAdapter$1 extends StringRequest {
   final NewsFeedFragment.SimpleStandardAdapter this$1;
   final NewsfeedComment val$comment;

   NewsFeedFragment$SimpleStandardAdapter$1(NewsFeedFragment.SimpleStandardAdapter adapter, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, NewsfeedComment comment) {
      super(method, url, listener, errorListener);
      this.this$1 = adapter;
      this.val$comment = comment;
   }

   @Override
   protected Map<String, String> getParams() {
      HashMap<String, String> params = new HashMap<>();
      params.put("token", this.this$1.this$0.usuario.getAuthToken());
      // The id goes out under the key newsfeed_comment_id.
      params.put("newsfeed_comment_id", this.val$comment.getId());
      return params;
   }
}
