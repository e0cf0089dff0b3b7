package ec.unomas.app.adapter;

/**
 * The adapter of the grid screens: the same item classes and view holders as a list.
 */
public class RecyclerGridAdapter extends RecyclerListAdapter {
}
