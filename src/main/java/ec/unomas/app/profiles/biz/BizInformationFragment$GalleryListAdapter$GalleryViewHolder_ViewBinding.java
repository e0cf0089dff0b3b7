/*
 * Attaches a gallery row's single image view to its view holder and detaches it again: the
 * constructor sets mPictureImageView from the row view, and unbind clears it.
 */
package ec.unomas.app.profiles.biz;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class BizInformationFragment$GalleryListAdapter$GalleryViewHolder_ViewBinding implements Unbinder {
    private BizInformationFragment.GalleryListAdapter.GalleryViewHolder target;

    public BizInformationFragment$GalleryListAdapter$GalleryViewHolder_ViewBinding(BizInformationFragment.GalleryListAdapter.GalleryViewHolder target, View source) {
        this.target = target;

        // This lookup is required and type-checked. A missing R.id.image view, or one that is not
        // a RoundedImageView, stops construction with an error citing mPictureImageView.
        target.mPictureImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mPictureImageView'", RoundedImageView.class);
    }

    @Override
    public void unbind() {
        BizInformationFragment.GalleryListAdapter.GalleryViewHolder target = this.target;
        // The first unbind nulls target, so any later call on this binding ends here with an
        // exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPictureImageView = null;
    }
}
