/*
 * Adapter for Newsfeed items: it registers a single view type whose factory builds one of the
 * given fragment's ItemViewHolder rows for each parent ViewGroup.
 */
package ec.unomas.app.fragments;

import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Newsfeed;

class NewsFeedFragment$1 extends RecyclerListAdapter {
   final NewsFeedFragment this$0;

   NewsFeedFragment$1(NewsFeedFragment fragment) {
      this.this$0 = fragment;
      Class itemClass = Newsfeed.class;
      this.addViewType(itemClass, (viewGroup) -> {
         return fragment.new ItemViewHolder(viewGroup);
      });
   }
}
