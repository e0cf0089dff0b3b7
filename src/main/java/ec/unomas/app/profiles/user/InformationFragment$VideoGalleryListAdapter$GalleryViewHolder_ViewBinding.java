/*
 * Connects the video-gallery row holder to the image view that shows a video thumbnail. unbind
 * clears that field once and rejects any repeat call with IllegalStateException.
 */
package ec.unomas.app.profiles.user;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class InformationFragment$VideoGalleryListAdapter$GalleryViewHolder_ViewBinding implements Unbinder {
  private InformationFragment.VideoGalleryListAdapter.GalleryViewHolder target;

  public InformationFragment$VideoGalleryListAdapter$GalleryViewHolder_ViewBinding(
      InformationFragment.VideoGalleryListAdapter.GalleryViewHolder target, View source) {
    this.target = target;

    // Both gallery holders look up the same image id because both gallery adapters inflate the
    // same list_picture row layout.
    target.mPictureImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mPictureImageView'", RoundedImageView.class);
  }

  @Override
  public void unbind() {
    InformationFragment.VideoGalleryListAdapter.GalleryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPictureImageView = null;
  }
}
