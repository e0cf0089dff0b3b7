/*
 * Attaches an item row's photo and title views to its view holder and detaches them again: the
 * constructor fills both holder fields from the row view, and unbind sets them back to null.
 */
package ec.unomas.app.profiles.biz;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class BizInformationFragment$ItemListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
    private BizInformationFragment.ItemListAdapter.ItemViewHolder target;

    public BizInformationFragment$ItemListAdapter$ItemViewHolder_ViewBinding(BizInformationFragment.ItemListAdapter.ItemViewHolder target, View source) {
        this.target = target;

        // This lookup is required and type-checked. If R.id.photo is absent or is not a
        // RoundedImageView, binding fails with a message naming mItemImageView.
        target.mItemImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mItemImageView'", RoundedImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        BizInformationFragment.ItemListAdapter.ItemViewHolder target = this.target;
        // target is cleared right after this check, which makes unbind single-use: a repeat call
        // throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mItemImageView = null;
        target.mTitle = null;
    }
}
