/*
 * Attaches an event row's photo and title views to its view holder and detaches them again: the
 * constructor fills the holder's two fields from the row view, and unbind clears them.
 */
package ec.unomas.app.profiles.biz;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class BizInformationFragment$EventListAdapter$EventViewHolder_ViewBinding implements Unbinder {
    private BizInformationFragment.EventListAdapter.EventViewHolder target;

    public BizInformationFragment$EventListAdapter$EventViewHolder_ViewBinding(BizInformationFragment.EventListAdapter.EventViewHolder target, View source) {
        this.target = target;

        // This lookup is required and type-checked. If the row has no R.id.photo view, or that
        // view is not a RoundedImageView, construction fails with a message naming
        // mEventImageView.
        target.mEventImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mEventImageView'", RoundedImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        BizInformationFragment.EventListAdapter.EventViewHolder target = this.target;
        // this.target is nulled before the fields are cleared, so unbind works only once and a
        // second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEventImageView = null;
        target.mTitle = null;
    }
}
