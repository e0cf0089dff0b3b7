package ec.unomas.app.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ec.unomas.app.adapter.RecyclerGridAdapter;

/**
 * A list screen laid out as a grid of two columns.
 */
public abstract class RecyclerGridFragment<T> extends RecyclerFragment<T> {

    @Override
    public abstract RecyclerGridAdapter createAdapter();

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new GridLayoutManager(getActivity(), 2);
    }
}
