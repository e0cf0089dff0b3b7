/*
 * Binds a photo-gallery row holder to its single image view. unbind drops that reference and
 * refuses a second call by throwing when the target is already gone.
 */
package ec.unomas.app.profiles.user;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class InformationFragment$GalleryListAdapter$GalleryViewHolder_ViewBinding implements Unbinder {
  private InformationFragment.GalleryListAdapter.GalleryViewHolder target;

  public InformationFragment$GalleryListAdapter$GalleryViewHolder_ViewBinding(InformationFragment.GalleryListAdapter.GalleryViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails when the row has no view with this id of the RoundedImageView
    // type, so the row layout and the holder field must stay in step.
    target.mPictureImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mPictureImageView'", RoundedImageView.class);
  }

  @Override
  public void unbind() {
    InformationFragment.GalleryListAdapter.GalleryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPictureImageView = null;
  }
}
