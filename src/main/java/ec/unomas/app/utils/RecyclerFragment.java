package ec.unomas.app.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ec.unomas.app.adapter.RecyclerListAdapter;

/**
 * A list screen: a RecyclerView inside a pull-to-refresh layout. The first page is requested as
 * the screen opens and on every pull; the next page is requested when the list is scrolled near
 * its end, for as long as the last page said there is more.
 */
public abstract class RecyclerFragment<T> extends Fragment {

    /** How many rows before the end the next page is requested. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    protected RecyclerView mRecyclerView;
    private RecyclerRefreshLayout mRecyclerRefreshLayout;
    private RecyclerListAdapter mOriginAdapter;
    private InteractionListener mInteractionListener;

    private boolean mIsLoading;
    private boolean mHasMore;

    public abstract RecyclerListAdapter createAdapter();

    protected abstract InteractionListener createInteraction();

    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerRefreshLayout = new RecyclerRefreshLayout(inflater.getContext());
        mRecyclerView = new RecyclerView(inflater.getContext());
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerRefreshLayout.addView(mRecyclerView);
        return mRecyclerRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOriginAdapter = createAdapter();
        mInteractionListener = createInteraction();
        mRecyclerView.setLayoutManager(onCreateLayoutManager());
        mRecyclerView.setAdapter(mOriginAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mIsLoading || !mHasMore || !isNearEnd()) {
                    return;
                }
                mIsLoading = true;
                mInteractionListener.requestMore();
            }
        });
        mRecyclerRefreshLayout.setOnRefreshListener(this::refresh);
        view.post(() -> {
            if (mRecyclerView != null) {
                mRecyclerRefreshLayout.setRefreshing(true);
                refresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        mRecyclerView = null;
        mRecyclerRefreshLayout = null;
        super.onDestroyView();
    }

    private void refresh() {
        mIsLoading = true;
        mInteractionListener.requestRefresh();
    }

    private boolean isNearEnd() {
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) {
            return false;
        }
        int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        return last >= manager.getItemCount() - 1 - LOAD_MORE_THRESHOLD;
    }

    public RecyclerListAdapter getOriginAdapter() {
        return mOriginAdapter;
    }

    /** The adapter the RecyclerView shows; notifying it redraws the list. */
    public RecyclerView.Adapter<?> getHeaderAdapter() {
        return mOriginAdapter;
    }

    public RecyclerRefreshLayout getRecyclerRefreshLayout() {
        return mRecyclerRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * The requests of a screen. requestRefresh loads the first page and requestMore the next one;
     * when a page has arrived, the base requestMore says more pages follow, requestComplete that
     * it was the last one, and requestFailure that it failed.
     */
    public class InteractionListener {

        public void requestRefresh() {
            requestComplete();
        }

        public void requestMore() {
            mHasMore = true;
            stopLoading();
        }

        public void requestComplete() {
            mHasMore = false;
            stopLoading();
        }

        public void requestFailure() {
            mHasMore = false;
            stopLoading();
        }
    }

    private void stopLoading() {
        mIsLoading = false;
        if (mRecyclerRefreshLayout != null) {
            mRecyclerRefreshLayout.setRefreshing(false);
        }
    }
}
