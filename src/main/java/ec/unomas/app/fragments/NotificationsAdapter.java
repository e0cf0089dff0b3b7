/*
 * Recycler adapter that renders Notification items with NotificationsFragment's inner
 * ItemViewHolder, which needs the fragment as its enclosing instance.
 */
package ec.unomas.app.fragments;

import android.view.ViewGroup;

import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Notification;

class NotificationsAdapter extends RecyclerListAdapter {
    final NotificationsFragment fragment;
    {
        addViewType(Notification.class, new Creator<Notification, NotificationsFragment.ItemViewHolder>() {
            @Override
            public NotificationsFragment.ItemViewHolder createViewHolder(ViewGroup parent) {
                // The initializer runs before the constructor assigns fragment, but this field is
                // read only later, when a holder is created.
                return fragment.new ItemViewHolder(parent);
            }
        });
    }
    NotificationsAdapter(NotificationsFragment fragment) {super(); this.fragment = fragment; }
}
