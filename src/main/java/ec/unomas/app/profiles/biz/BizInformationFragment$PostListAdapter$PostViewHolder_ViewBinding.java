/*
 * Attaches a post row's photo and title views to its view holder and detaches them again: the
 * constructor assigns both fields from the row view, and unbind nulls them.
 */
package ec.unomas.app.profiles.biz;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class BizInformationFragment$PostListAdapter$PostViewHolder_ViewBinding implements Unbinder {
    private BizInformationFragment.PostListAdapter.PostViewHolder target;

    public BizInformationFragment$PostListAdapter$PostViewHolder_ViewBinding(BizInformationFragment.PostListAdapter.PostViewHolder target, View source) {
        this.target = target;

        // This lookup is required and type-checked. A missing R.id.photo view, or one of another
        // type than RoundedImageView, makes construction fail and cites mPhotoImageView.
        target.mPhotoImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhotoImageView'", RoundedImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        BizInformationFragment.PostListAdapter.PostViewHolder target = this.target;
        // Because this.target is set to null below, only the first unbind gets past this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPhotoImageView = null;
        target.mTitle = null;
    }
}
