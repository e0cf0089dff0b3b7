/*
 * Adapter for the user newsfeed list with one view type: each Newsfeed item gets an ItemViewHolder
 * bound to the given fragment.
 */
package ec.unomas.app.profiles.user;

import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Newsfeed;

class NewsfeedAdapter extends RecyclerListAdapter {

    final UserNewsfeedFragment fragment;

    NewsfeedAdapter(final UserNewsfeedFragment fragment) {
        super();
        this.fragment = fragment;

        addViewType(Newsfeed.class, group -> fragment.new ItemViewHolder(group));
    }
}
