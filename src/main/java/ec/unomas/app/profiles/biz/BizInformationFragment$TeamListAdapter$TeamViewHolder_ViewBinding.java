/*
 * Attaches a team row's photo and cargo text views to its view holder and detaches them again: the
 * constructor assigns both fields from the row view, and unbind nulls them.
 */
package ec.unomas.app.profiles.biz;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class BizInformationFragment$TeamListAdapter$TeamViewHolder_ViewBinding implements Unbinder {
    private BizInformationFragment.TeamListAdapter.TeamViewHolder target;

    public BizInformationFragment$TeamListAdapter$TeamViewHolder_ViewBinding(BizInformationFragment.TeamListAdapter.TeamViewHolder target, View source) {
        this.target = target;

        target.mPhotoImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhotoImageView'", RoundedImageView.class);
        // This lookup is required and type-checked. If R.id.cargo is missing or is not a TextView,
        // binding fails with an error naming mCargo.
        target.mCargo = Utils.findRequiredViewAsType(source, R.id.cargo, "field 'mCargo'", TextView.class);
    }

    @Override
    public void unbind() {
        BizInformationFragment.TeamListAdapter.TeamViewHolder target = this.target;
        // target is nulled on the first call, so unbinding twice raises this exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPhotoImageView = null;
        target.mCargo = null;
    }
}
