/*
 * Binds a friends-list row holder to its avatar and name views, and later clears them again. The
 * constructor looks up both required views in the row and stores them on the holder. unbind
 * releases them once.
 */
package ec.unomas.app.profiles.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class InformationFragment$FriendsListAdapter$TeamViewHolder_ViewBinding implements Unbinder {
  private InformationFragment.FriendsListAdapter.TeamViewHolder target;

  public InformationFragment$FriendsListAdapter$TeamViewHolder_ViewBinding(InformationFragment.FriendsListAdapter.TeamViewHolder target,
      View source) {
    this.target = target;

    target.mPhotoImageView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mPhotoImageView'", RoundedImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
  }

  @Override
  public void unbind() {
    InformationFragment.FriendsListAdapter.TeamViewHolder target = this.target;
    // A second unbind call finds the target already null and throws, so each binding can be
    // released only once and cannot be reused after that.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhotoImageView = null;
    target.mName = null;
  }
}
