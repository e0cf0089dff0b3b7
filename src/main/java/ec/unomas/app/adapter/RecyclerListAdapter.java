/*
 * Chooses a view holder for each item by the item's runtime class. addViewType appends a class and
 * its factory at the same index in two parallel lists; that index is the view type.
 * getItemViewType returns the first registered class that accepts the item, onCreateViewHolder
 * asks the factory at that index, and onBindViewHolder passes the item to the holder without a
 * type check. Classes have to be registered before a list containing those items is shown.
 */
package ec.unomas.app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items of several classes: each class registered with addViewType gets
 * its own view type and the view holders its factory makes.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> {

    /**
     * Parallel lists: the class and the factory at a given index belong to the same view type.
     */
    private final List<Class<?>> mItemClasses = new ArrayList<>();
    private final List<ViewHolderFactory<? extends ViewHolder>> mFactories = new ArrayList<>();
    /**
     * The list passed in is kept as is, not copied, so later changes to it show only after
     * setItemList or a notify call.
     */
    private List<?> mItemList = new ArrayList<>();

    public interface ViewHolderFactory<VH extends ViewHolder> {
        VH onCreateViewHolder(ViewGroup parent);
    }

    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(T item, int position);
    }

    public void addViewType(Class<?> itemClass, ViewHolderFactory<? extends ViewHolder> factory) {
        mItemClasses.add(itemClass);
        mFactories.add(factory);
    }

    public void setItemList(List<?> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> itemClass = mItemList.get(position).getClass();
        for (int i = 0; i < mItemClasses.size(); i++) {
            // The first match in registration order wins, so a superclass registered before a
            // subclass takes the subclass's items; for example, Object registered first would
            // match every item.
            if (mItemClasses.get(i).isAssignableFrom(itemClass)) {
                return i;
            }
        }
        // An item whose class matches no registration fails here, while the list is being laid
        // out.
        throw new IllegalStateException("Sin tipo de vista para " + itemClass.getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mFactories.get(viewType).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast is unchecked: if a holder's bind expects another class than the one registered
        // with its factory, the ClassCastException happens inside bind.
        holder.bind(mItemList.get(position), position);
    }
}
