/*
 * Connects an ItemViewHolder to its row views. The constructor finds the photo and title views in
 * the given row and assigns them to the holder's fields, failing if either view is missing or has
 * the wrong type. unbind clears both fields.
 */
package ec.unomas.app.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class TopicsFragment$ItemListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private TopicsFragment.ItemListAdapter.ItemViewHolder target;

  @UiThread
  public TopicsFragment$ItemListAdapter$ItemViewHolder_ViewBinding(TopicsFragment.ItemListAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.mItemImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mItemImageView'", RoundedImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopicsFragment.ItemListAdapter.ItemViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemImageView = null;
    target.mTitle = null;
  }
}
