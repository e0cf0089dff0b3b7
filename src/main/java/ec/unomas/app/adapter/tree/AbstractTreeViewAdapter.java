package ec.unomas.app.adapter.tree;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the visible nodes of a tree: each row is indented by its level, and a click on a
 * node with children folds or unfolds them.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final int indentWidth;
    private List<T> visibleList;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        this.indentWidth = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        this.visibleList = treeStateManager.getVisibleList();
    }

    /** Makes the view of a row. */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Fills a row's view (new or reused) for the given node. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    public T getTreeId(int position) {
        return visibleList.get(position);
    }

    /** Reads the tree again and redraws the rows. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        visibleList = treeStateManager.getVisibleList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleList.size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        return Math.min(treeStateManager.getNodeInfo(getTreeId(position)).getLevel(), numberOfLevels - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        View view = convertView == null ? getNewChildView(info) : updateView(convertView, info);
        view.setPadding(info.getLevel() * indentWidth, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    /** Folds or unfolds the children of the clicked node. */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
        if (!info.isWithChildren()) {
            return;
        }
        if (info.isExpanded()) {
            treeStateManager.collapseChildren(treeId);
        } else {
            treeStateManager.expandDirectChildren(treeId);
        }
        refresh();
    }
}
