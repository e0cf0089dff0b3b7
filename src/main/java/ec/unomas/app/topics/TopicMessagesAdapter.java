/*
 * Registers topic messages with the list adapter, so each is shown by a view holder belonging to
 * the given fragment.
 */
package ec.unomas.app.topics;

import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.TopicMessage;

class TopicMessagesAdapter extends RecyclerListAdapter {
    final TopicMessagesFragment fragment;

    TopicMessagesAdapter(final TopicMessagesFragment _fragment) {
        this.fragment = _fragment;
        addViewType(TopicMessage.class, parent -> fragment.new ItemViewHolder(parent));
    }
}
