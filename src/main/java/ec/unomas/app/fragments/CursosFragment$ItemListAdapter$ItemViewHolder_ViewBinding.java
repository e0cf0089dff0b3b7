/*
 * Attaches the course row holder's image and title views from an inflated row and later detaches
 * them. The constructor looks up both views by id into the holder's fields, and unbind sets those
 * fields back to null.
 */
package ec.unomas.app.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class CursosFragment$ItemListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private CursosFragment.ItemListAdapter.ItemViewHolder target;

  public CursosFragment$ItemListAdapter$ItemViewHolder_ViewBinding(CursosFragment.ItemListAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.mItemImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mItemImageView'", RoundedImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    CursosFragment.ItemListAdapter.ItemViewHolder target = this.target;
    // A second unbind call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemImageView = null;
    target.mTitle = null;
  }
}
