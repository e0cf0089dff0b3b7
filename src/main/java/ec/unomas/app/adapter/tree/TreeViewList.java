package ec.unomas.app.adapter.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView of a tree: with setCollapsible(true), clicking a row passes the click to the
 * adapter's handleItemClick with the row's node id.
 */
public class TreeViewList extends ListView {

    private boolean collapsible;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            ListAdapter adapter = getAdapter();
            if (collapsible && adapter instanceof AbstractTreeViewAdapter) {
                AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
                treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position - getHeaderViewsCount()));
            }
        });
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
